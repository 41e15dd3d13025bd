/*
 * Loads the "database_bridge" library once, then exposes native open and parameterized query
 * returning DatabaseResult.
 */
package com.jallatix.markers

class NativeBridge {
    companion object {
        init {
            System.loadLibrary("database_bridge")
        }
    }

    external fun open(name: String, path: String): Unit
    external fun query(query: String, params: Array<Any>): DatabaseResult
}
