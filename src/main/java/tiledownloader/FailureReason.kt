package tiledownloader

/**
 * Why a download stopped; value is the string sent to JavaScript.
 */
enum class FailureReason(val value: String) {
    /**
     * Renaming a value changes the string JavaScript receives.
     */
    DISK_SPACE("diskSpace"),
    FAILED_TILES("failedTiles"),
}
