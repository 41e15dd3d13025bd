package com.jallatix.markers

/**
 * CLASSE MARKERDATA.kt
 * --------------------------------
 * A classe `MarkerData` define um marcador e informa suas propriedades
 *
 * @property id Corresponde ao identificador do marcador
 * @property latitude Define a latitude do marcador
 * @property longitude Define a longitude do marcador
 * @property icon Define o ícone utilizado para a configuração das propriedades do marcador
 * @property type Define o tipo do marcador a partir da classe `MarkerType`
 *
 */

data class MarkerData(
    val id: Int,
    val latitude: Double,
    val longitude: Double,
    val icon: String,
    val type: MarkerType,
)
