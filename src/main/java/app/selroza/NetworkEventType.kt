package app.selroza

/**
 * The connection states sent to JavaScript; value is the string the event carries.
 */
enum class NetworkEventType(val value: String) {
  /**
   * Tests and JavaScript compare these strings, so renaming one breaks both.
   */
  CONNECTED("connected"),
  BAD_CONNECTION("bad_connection"),
  OFFLINE("offline"),
}
