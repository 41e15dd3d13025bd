/*
 * The NMEA transport, chosen by exact name in ArgoNmeaManager.connect.
 */
package unnamed

enum class ConnectionType {
    TCP,
    UDP,
}
