package app.ais

/**
 * @property mmsi Maritime Mobile Service Identifier
 * @property latitude Latitude in decimal degrees
 * @property longitude Longitude in decimal degrees
 * @property shipname Name of the ship (if available)
 * @property imo International Maritime Organization number (if available)
 * @property callsign Radio callsign (if available)
 * @property vesselClass The VesselClass of the ship (transponder type)
 * @property hdg Heading in degrees
 * @property sog Speed over ground in knots
 * @property cog Course over ground in degrees
 * @property rot Rate of turn
 * @property status Navigation status
 * @property destination Destination
 * @property draught Draught (if available)
 * @property shiptype A code describing the type of ship
 * @property length Length of the ship in metres (if available)
 * @property width Width of the ship in metres (if available)
 * @property lastTransmission When the last message was sent (if available)
 * @property diffSeconds Age of the information in seconds
 * @property cpa Closest point of approach (if available)
 * @property tcpa Time to closest point of approach (if available)
 * @property maneuver Indicates whether the ship is performing special maneuvers
 * @property aidType The type of navigation aid or object
 */
data class AisVessel(
    val mmsi: Int,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val shipname: String? = null,
    val name: String? = null,
    val imo: String? = null,
    val callsign: String? = null,
    val vesselClass: VesselClass? = null,
    val hdg: Int? = null,
    val sog: Double? = null,
    val cog: Double? = null,
    val rot: Int? = null,
    val status: String? = null,
    val destination: String? = null,
    val draught: Double? = null,
    val shiptype: Int? = null,
    val length: Double? = null,
    val width: Double? = null,
    val lastTransmission: Double? = null,
    val diffSeconds: Int,
    val cpa: Double? = null,
    val tcpa: Double? = null,
    val maneuver: Boolean? = null,
    val aidType: String? = null,
)
