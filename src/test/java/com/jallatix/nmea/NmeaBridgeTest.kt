/*
 * Parses NMEA sentences, each completed by withChecksum and a CRLF, through fresh NmeaBridge
 * instances and compares the typed results in order. Latitudes and longitudes come from
 * degree-minute fields, with south and west made negative. Speeds convert from knots to metres per
 * second, invalid fixes give None, and a valid but unhandled type gives Unknown.
 */
package com.jallatix.nmea

import com.jallatix.withChecksum
import org.junit.Assert.assertEquals
import org.junit.Test

class NmeaBridgeTest {
  @Test
  fun parsesEachTypeAndRejectsBadOrVoidSentences() {
    // Metres per second in one knot: 1852 m per 3600 s.
    val knots = 1852.0 / 3600
    val parsed = listOf(
      "\$GPGLL,5907.200,N,01030.000,W,123519,A,A", "\$GNGGA,123519,5900.000,S,01000.000,E,1,08,0.9,12.5,M,,,,",
      "\$GPRMC,123519,A,5900.000,N,01000.000,E,10.0,84.4,230394,,,A", "\$GPRMC,123519,A,5900.000,N,01000.000,E,,,230394,,,A",
      "\$HEHDT,123.4,T", "\$HCHDG,100.0,2.0,W,5.0,E", "\$HCHDG,100.0,,,5.0,W", "\$GPVTG,84.4,T,,M,20.0,N,37.0,K",
      "\$SDDPT,4.2,0.5", "\$GPRMC,123519,V,5900.000,N,01000.000,E,10.0,84.4,230394,,,N",
      "\$GPGGA,123519,5900.000,N,01000.000,E,0,00,,,M,,,,", "\$GPZDA,123519,23,03,1994,00,00",
    ).map { NmeaBridge().parse(withChecksum(it) + "\r\n") } +
      NmeaBridge().parse(withChecksum("\$HEHDT,123.4,T").replace("*", "0*")) + NmeaBridge().parse("")
    // 5907.200 N is 59 + 7.2/60 = 59.12. HDG 100 with deviation 2 W is 98 and, with variation 5 E,
    // 103. With only 5 W it is 100 and 95. Next come RMC status V and GGA quality 0 as None, ZDA
    // as Unknown, the checksum shifted by an inserted 0 as None, and the empty string as None.
    assertEquals(listOf(
      NmeaParseResult.GLL(59.12, -10.5), NmeaParseResult.GGA(-59.0, 10.0, 12.5),
      NmeaParseResult.RMC(59.0, 10.0, 84.4, 10.0 * knots), NmeaParseResult.RMC(59.0, 10.0, 0.0, 0.0),
      NmeaParseResult.HDT(123.4), NmeaParseResult.HDG(103.0, 98.0), NmeaParseResult.HDG(95.0, 100.0),
      NmeaParseResult.VTG(20.0 * knots), NmeaParseResult.DPT(4.2), NmeaParseResult.None,
      NmeaParseResult.None, NmeaParseResult.Unknown, NmeaParseResult.None, NmeaParseResult.None,
    ), parsed)
  }
}
