/*
 * Loads the native-features library once and declares its GPX lookup.
 */
package com.jallatix.native_features

class NativeFeatures {

    companion object {
        init {
            System.loadLibrary("native-features")
        }
    }

    external fun findGpxFeatures(path: String): IntArray?
}
