/*
 * The NMEA connection's states, sent to JavaScript by name.
 */
package unnamed

enum class ConnectionState {
    CONNECTING,
    WAITING,
    ERROR,
}
