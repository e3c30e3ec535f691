/*
 * Holds one province, city and district location with string coordinates and a time zone id.
 */
package com.zalvato.threeendapp.core

data class ThreeEndLocationEntry(
    val provinceCode: String,
    val provinceName: String,
    val cityCode: String,
    val cityName: String,
    val districtCode: String,
    val districtName: String,
    val latitude: String,
    val longitude: String,
    val timeZoneId: String,
) {
    /**
     * For province P, city C and district D this yields P·C·D.
     */
    val fullName: String
        get() = "$provinceName\u00B7$cityName\u00B7$districtName"
}
