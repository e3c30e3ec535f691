@file:JvmName("ThreeEndNavigationKt")

package com.zalvato.threeendapp.ui.navigation

/**
 * For example, ("0.1.96-controlled", "12-01 03:04") gives "测试版 v0.1.96-controlled 12-01 03:04 打包".
 */
fun buildStampLine(versionName: String, buildTime: String): String =
    "${buildStampVersionLine(versionName)} ${buildStampTimeLine(buildTime)}"

fun buildStampVersionLine(versionName: String): String = "测试版 v$versionName"

fun buildStampTimeLine(buildTime: String): String = "$buildTime 打包"

// Shows only the part of the version before the first '-', falling back to the full name when that part is blank.
fun statusFooterLine(beijingTime: String, versionName: String, testBuild: Boolean): String {
    val version = versionName.substringBefore('-').ifBlank { versionName }
    // For example, "0.1.96-controlled" is shown as "版本 0.1.96". A name starting with '-' is shown
    // in full.
    return "北京时间 $beijingTime · 版本 $version" + if (testBuild) " · 测试版" else ""
}

const val THREE_END_BOTTOM_NAV_HEIGHT_DP = 44
