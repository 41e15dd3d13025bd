/*
 * Builds NMEA and AIS input for tests. withChecksum XORs every character after the leading $ or !
 * and appends the result as *XX in upper-case hex. Ais packs message fields into a bit string,
 * most significant bit first, then armours it as six-bit characters split into sentences. Each
 * companion factory fixes one message layout and returns its sentences, ready for a parser.
 */
package com.jallatix

/** "$..." or "!..." with its NMEA checksum appended. */
fun withChecksum(body: String) = body + "*%02X".format(body.drop(1).fold(0) { x, c -> x xor c.code })

/** AIS messages (ITU-R M.1371 layouts, ETA 06-24 13:45), as !AIVDM sentences of at most 60 payload characters. */
class Ais {
  // The message so far, one '0' or '1' character per bit.
  private val bits = StringBuilder()

  // Appends the lowest len bits of value, highest first; higher bits are dropped, so a negative
  // value gives its two's-complement low bits. Example: u(5, 3) appends 101.
  private fun u(value: Int, len: Int) = apply { for (i in len - 1 downTo 0) bits.append(value shr i and 1) }

  // Each character becomes code and 63 in 6 bits, and missing positions are padded with '@', which
  // gives 0. Example: 'A', code 65, gives 1.
  private fun text(s: String, chars: Int) = apply { for (i in 0 until chars) u(s.getOrElse(i) { '@' }.code and 63, 6) }

  // Needs at least four entries, written as 9, 9, 6 and 6 bits.
  private fun dims(d: List<Int>) = u(d[0], 9).u(d[1], 9).u(d[2], 6).u(d[3], 6)

  private fun sentences(): List<String> {
    // Zero bits that round the length up to a multiple of 6. Example: type 5 is 424 bits, 424 % 6
    // = 4, so 2 fill bits are added.
    val fill = (6 - bits.length % 6) % 6
    // Each 6-bit value v becomes character v + 48 below 40, otherwise v + 56, so 1 gives '1' and
    // 40 gives '`'; characters are then cut into 60-character parts.
    val parts = (bits.toString() + "0".repeat(fill)).chunked(6)
      .map { it.toInt(2).let { v -> (if (v < 40) v + 48 else v + 56).toChar() } }.joinToString("").chunked(60)
    // Multi-part messages share sequence id 7, and only the last part carries the fill count. Type
    // 5's 426 bits make 71 characters, so it comes out as parts of 60 and 11.
    return parts.mapIndexed { i, p ->
      withChecksum("!AIVDM,${parts.size},${i + 1},${if (parts.size > 1) "7" else ""},A,$p,${if (i == parts.lastIndex) fill else 0}")
    }
  }

  companion object {
    /**
     * 168 bits, 28 characters, one sentence.
     */
    fun type1(mmsi: Int, status: Int, rot: Int, sog: Int, lon: Int, lat: Int, cog: Int, hdg: Int) =
      Ais().u(1, 6).u(0, 2).u(mmsi, 30).u(status, 4).u(rot, 8).u(sog, 10).u(1, 1)
        .u(lon, 28).u(lat, 27).u(cog, 12).u(hdg, 9).u(0, 31).sentences()

    /**
     * 168 bits, one sentence.
     */
    fun type18(mmsi: Int, sog: Int, lon: Int, lat: Int, cog: Int, hdg: Int) =
      Ais().u(18, 6).u(0, 2).u(mmsi, 30).u(0, 8).u(sog, 10).u(0, 1)
        .u(lon, 28).u(lat, 27).u(cog, 12).u(hdg, 9).u(0, 35).sentences()

    fun type5(mmsi: Int, imo: Int, callsign: String, name: String, shipType: Int, dims: List<Int>, draught: Int, dest: String) =
      Ais().u(5, 6).u(0, 2).u(mmsi, 30).u(0, 2).u(imo, 30).text(callsign, 7).text(name, 20).u(shipType, 8)
        .dims(dims).u(1, 4).u(6, 4).u(24, 5).u(13, 5).u(45, 6).u(draught, 8).text(dest, 20).u(0, 2).sentences()

    /**
     * 160 bits plus 2 fill bits, 27 characters.
     */
    fun type24A(mmsi: Int, name: String) = Ais().u(24, 6).u(0, 2).u(mmsi, 30).u(0, 2).text(name, 20).sentences()

    fun type24B(mmsi: Int, shipType: Int, callsign: String, dims: List<Int>) =
      Ais().u(24, 6).u(0, 2).u(mmsi, 30).u(1, 2).u(shipType, 8).u(0, 42).text(callsign, 7)
        .dims(dims).u(0, 6).sentences()
  }
}
