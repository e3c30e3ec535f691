/*
 * Classifies stem and branch glyphs into five element colour ints; colorOf yields null for any
 * other character, and needsOutline is true only for METAL.
 */
package com.zalvato.threeendapp.core

import kotlin.jvm.JvmStatic

object ThreeEndElementPalette {
    const val WOOD: Int = -0xe170be
    const val FIRE: Int = -0x39d7d8
    const val EARTH: Int = -0x4779f5
    const val METAL: Int = -0x80809
    const val WATER: Int = -0xeeeeef

    @JvmStatic
    fun colorOf(glyph: Char): Int? {
        // Earth covers six glyphs and each other element four, 22 glyphs in all.
        return when (glyph) {
            '甲', '乙', '寅', '卯' -> WOOD
            '丙', '丁', '巳', '午' -> FIRE
            '戊', '己', '辰', '戌', '丑', '未' -> EARTH
            '庚', '辛', '申', '酉' -> METAL
            '壬', '癸', '亥', '子' -> WATER
            else -> null
        }
    }

    @JvmStatic
    fun needsOutline(color: Int): Boolean = color == METAL
}
