package com.jallatix.markers

import com.google.android.gms.maps.model.LatLng

/**
 * CLASSE COORDINATEREGION.kt
 * --------------------------------
 * Define uma região
 *
 * @property center Armazena as coordenadas centrais
 * @property span Armazena o comprimento latitude longitude
 *
 */

data class CoordinateRegion(
    val center: LatLng,
    val span: LatLngSpan,
)
