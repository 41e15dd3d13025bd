package logging

import android.content.Context
import com.jallatix.SingletonHolder
import java.io.File

/**
 * Appends the received NMEA text to nmea.log in the app's files folder.
 */
class NmeaLogger private constructor(context: Context) {
    companion object : SingletonHolder<NmeaLogger, Context>(::NmeaLogger)

    private val file = File(context.filesDir, "nmea.log")

    /**
     * Synchronized so appends from different threads never interleave in the file.
     */
    @Synchronized
    fun write(text: String) {
        file.appendText(text)
    }
}
