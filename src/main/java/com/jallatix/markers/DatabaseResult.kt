package com.jallatix.markers

/**
 * CLASSE DATABASERESULT.kt
 * --------------------------------
 * A classe `DatabaseResult` retorna o resultado da query
 *
 * @property message  Explicação da resposta recebida pelo banco
 * @property affectedRows Linhas afetadas
 * @property insertId Identificador do registro inserido
 * @property rows Dados retornados
 */

data class DatabaseResult(
    val message: String?,
    val affectedRows: Int,
    val insertId: Double,
    val rows: List<List<Any?>>,
)
