package app.ais

/**
 * The AIS transponder class: A for positions from message types 1 to 3 and 5, B for 18 and 24.
 */
enum class VesselClass {
    A,
    B,
}
