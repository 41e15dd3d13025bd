package unnamed

/**
 * Told of the NMEA connection's state and of when its position fix starts and goes stale.
 */
interface NmeaListener {
    /**
     * ArgoNmeaManager forwards each of these to JavaScript as a device event.
     */
    fun updateNmeaState(state: ConnectionState)
    fun nmeaGotLocation()
    fun nmeaLocationGotOld()
}
