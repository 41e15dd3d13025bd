package com.jallatix.native_features

import android.net.Uri
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableNativeArray
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class ArgoNativeFeatures(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  private val nativeFeaturesBridge = NativeFeatures()

    override fun getName(): String = "ArgoNativeFeatures"

  @ReactMethod
  fun detectGpxFeatures(uri: String, callback: Callback) {
      try {
          val filePath = if (uri.startsWith("file://")) {
              uri.substring(7)
          } else {
              // Content URIs are copied to a cache file so native code can read them by path
              val inputStream: InputStream? = reactContext.contentResolver.openInputStream(Uri.parse(uri))
              // The same cache file name is used on every call, so each copy overwrites the
              // previous one.
              val tempFile = File(reactContext.cacheDir, "temp_gpx_file.gpx")
              // If the resolver returns null, the copy is skipped but an empty file is still
              // created and its path passed on.
              inputStream.use { input ->
                  FileOutputStream(tempFile).use { outputStream ->
                      input?.copyTo(outputStream)
                  }
              }
              tempFile.absolutePath
          }

          // A null array from the native side is reported as an empty list rather than as an
          // error.
          val features: IntArray = nativeFeaturesBridge.findGpxFeatures(filePath) ?: intArrayOf()
          val result: WritableArray = WritableNativeArray()
          for (feature in features) {
              result.pushInt(feature)
          }
          callback.invoke(null, result)
      } catch (e: Exception) {
          // Any exception, including a failed open, reaches JavaScript as its message in the first
          // argument, with null results.
          callback.invoke(e.message, null)
      }
  }
}
