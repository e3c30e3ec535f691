package com.zalvato.threeendapp.core

/**
 * One fragment as delivered packed: the gzip bytes of its canonical JSON text.
 */
class ThreeEndGanzhiFramePackedFragment(
    val index: Int,
    val packed: ByteArray,
)
