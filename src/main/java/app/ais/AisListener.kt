package app.ais

/**
 * Receives the vessels inside the watched bounds.
 */
interface AisListener {
    /**
     * Each call carries a list, which may be empty.
     */
    fun sendAisVesselsUpdate(vessels: List<AisVessel>)
}
