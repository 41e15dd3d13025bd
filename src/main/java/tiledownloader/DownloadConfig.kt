package tiledownloader

/**
 * Where tiles come from, the file extension they are saved with, and the zoom levels to fetch.
 */
data class DownloadConfig(
    val downloadURL: String,
    val extension: String,
    val maximumZoomLevel: Int,
    val minimumZoomLevel: Int,
)
