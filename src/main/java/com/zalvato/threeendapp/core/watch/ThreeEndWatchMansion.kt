/*
 * Maps a date to one step of a fixed 28-step daily cycle and renders that step's direction, full
 * name and fortune label. mansionIndex counts whole days from a fixed reference date. That date
 * sits at the position of a named entry in the cycle. mansionText looks the resulting index up in
 * a parallel list of details.
 */
package com.zalvato.threeendapp.core.watch

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

object ThreeEndWatchMansion {
    private data class Info(val directionShort: String, val fullName: String, val fortune: String)

    private val mansionNames = listOf(
        "角", "亢", "氐", "房", "心", "尾", "箕",
        "斗", "牛", "女", "虚", "危", "室", "壁",
        "奎", "娄", "胃", "昴", "毕", "觜", "参",
        "井", "鬼", "柳", "星", "张", "翼", "轸",
    )
    private val mansionReferenceDate: LocalDate = LocalDate.of(2019, 1, 27)
    private val mansionReferenceIndex: Int = mansionNames.indexOf("虚")

    /**
     * Must keep the same order and length as mansionNames, because both lists are read with the
     * same index.
     */
    private val mansionInfos = listOf(
        Info("东", "角木蛟", "半吉凶"),
        Info("东", "亢金龙", "凶"),
        Info("东", "氐土貉", "凶"),
        Info("东", "房日兔", "大吉"),
        Info("东", "心月狐", "凶"),
        Info("东", "尾火虎", "大吉"),
        Info("东", "箕水豹", "大吉"),
        Info("北", "斗木獬", "大吉"),
        Info("北", "牛金牛", "凶"),
        Info("北", "女土蝠", "凶"),
        Info("北", "虚日鼠", "凶"),
        Info("北", "危月燕", "凶"),
        Info("北", "室火猪", "大吉"),
        Info("北", "壁水貐", "大吉"),
        Info("西", "奎木狼", "半吉凶"),
        Info("西", "娄金狗", "大吉"),
        Info("西", "胃土雉", "大吉"),
        Info("西", "昴日鸡", "吉小凶多"),
        Info("西", "毕月乌", "大吉"),
        Info("西", "觜火猴", "凶"),
        Info("西", "参水猿", "半吉凶"),
        Info("南", "井木犴", "吉多凶小"),
        Info("南", "鬼金羊", "吉小凶多"),
        Info("南", "柳土獐", "凶"),
        Info("南", "星日马", "半吉凶"),
        Info("南", "张月鹿", "大吉"),
        Info("南", "翼火蛇", "凶"),
        Info("南", "轸水蚓", "大吉"),
    )

    fun mansionIndex(dateTime: LocalDateTime): Int {
        val days = ChronoUnit.DAYS.between(mansionReferenceDate, dateTime.toLocalDate()).toInt()
        /**
         * floorMod keeps the result in 0..27 even for dates before the reference: the reference
         * index is 10, so 20 days later gives (10+20) mod 28 = 2 and one day earlier gives 9.
         */
        return Math.floorMod(mansionReferenceIndex + days, mansionNames.size)
    }

    fun mansionText(moment: LocalDateTime): String {
        val info = mansionInfos[mansionIndex(moment).coerceIn(0, mansionInfos.lastIndex)]
        return "${info.directionShort}·${info.fullName} ${info.fortune}"
    }
}
