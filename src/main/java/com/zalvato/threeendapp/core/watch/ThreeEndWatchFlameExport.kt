/*
 * Builds watch JSON from Flame 2 display state and packs frame trains for sending. flame2At
 * gathers one snapshot from AwakeFlame2DataBridge together with the chong glyph, the next entry
 * boundary, the location coordinate text and a corrected true-solar clock. Each source is wrapped
 * in runCatching, so a failing source falls back to a default instead of throwing. flame2Json
 * flattens the result. minuteFrames plans sample times with frameTimes and loads the account once
 * for all of them. flameRequestBody gzips the frames and encodes them with the hand-written
 * base64NoWrap; the object holds no mutable state.
 */
package com.zalvato.threeendapp.core.watch

import android.content.Context
import com.zalvato.threeendapp.core.ThreeEndChongGlyphContract
import com.zalvato.threeendapp.core.ThreeEndChongGlyphDisplay
import com.zalvato.threeendapp.core.ThreeEndSessionStore
import com.zalvato.threeendapp.ui.flame2.AwakeFlame2DataBridge
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the watch-facing JSON projection of the Flame 2 display state: single snapshots for
 * live display and minute/boundary frame trains packed as a gzip+base64 `payload` envelope
 * ([flameRequestBody]).
 */
object ThreeEndWatchFlameExport {
    /**
     * userId keys the coordinate lookup and userName goes into every frame; both are empty strings
     * when no session loads.
     */
    data class Account(val userId: String, val userName: String)

    /** One Flame 2 state, or null if unreadable. */
    fun flame2At(context: Context, epochMillis: Long): JSONObject? =
        flame2At(context, epochMillis, account(context))

    /**
     * Taking the account as a parameter lets a frame train load the session once. The result is
     * null only if the snapshot read fails or JSON building throws; the glyph falls back to "",
     * the end to 0L, the coordinate to "" and the clock to null.
     */
    private fun flame2At(context: Context, epochMillis: Long, account: Account): JSONObject? {
        val snapshot = runCatching {
            AwakeFlame2DataBridge.readAt(context, epochMillis)
        }.getOrNull() ?: return null
        val chongGlyph = runCatching {
            ThreeEndChongGlyphDisplay.glyphAt(context, epochMillis)
        }.getOrDefault("")
        /**
         * The end is the first boundary the bridge returns for this instant, or 0L when there is
         * none or the call fails.
         */
        val end = runCatching {
            AwakeFlame2DataBridge.entryBoundariesAfter(epochMillis, 1).firstOrNull()
        }.getOrNull() ?: 0L
        /**
         * A coordinate is looked up only when the snapshot carries a confirmed location clock with
         * a hash.
         */
        val coordinate = runCatching {
            snapshot.confirmedLocationClock?.locationHash?.let { hash ->
                ThreeEndWatchLocationCoordinate.text(context, account.userId, hash)
            }
        }.getOrNull() ?: ""
        /**
         * When the clock is null, flame2Json falls back to the snapshot's own trueSolarTimeText.
         */
        val clock = runCatching {
            trueSolarClockAt(snapshot, epochMillis, snapshot.confirmedLocationClock?.timeZoneId)
        }.getOrNull()
        return runCatching {
            flame2Json(snapshot, epochMillis, chongGlyph, end, account.userName, coordinate, clock)
        }.getOrNull()
    }

    /**
     * The result always has generatedAtEpochMillis; the flame2 key is simply absent when the state
     * is unreadable.
     */
    fun displaySnapshot(context: Context, nowMillis: Long): JSONObject =
        displaySnapshotJson(nowMillis, flame2At(context, nowMillis))

    /**
     * Samples the frame at [fromMillis] followed by frames one second after each upcoming entry
     * boundary (or each following minute when no boundary is known).
     */
    fun minuteFrames(context: Context, fromMillis: Long, count: Int): List<JSONObject> {
        val account = account(context)
        val first = flame2At(context, fromMillis, account)
        // Up to MAX_FRAMES boundaries are requested whatever count is; frameTimes trims them to
        // the frame count.
        val boundaries = runCatching {
            AwakeFlame2DataBridge.entryBoundariesAfter(fromMillis, MAX_FRAMES)
        }.getOrDefault(emptyList())
        // drop(1) skips fromMillis, which is always the first planned time and is already sampled
        // as first. Unreadable frames are dropped, so the list can be shorter than count.
        val rest = frameTimes(fromMillis, count, boundaries).drop(1).mapNotNull { at ->
            flame2At(context, at, account)
        }
        return listOfNotNull(first) + rest
    }

    /**
     * A receiver must Base64-decode the payload and gunzip it to get the UTF-8 text
     * {"frames":[...]}; frameCount equals the number of frames given.
     */
    fun flameRequestBody(frames: List<JSONObject>, generatedAtMillis: Long): String {
        val array = org.json.JSONArray().also { array -> frames.forEach { frame -> array.put(frame) } }
        val payload = gzipBase64(org.json.JSONObject().put("frames", array).toString())
        return org.json.JSONObject().apply {
            put("schemaVersion", 1)
            put("generatedAtEpochMillis", generatedAtMillis)
            put("frameCount", array.length())
            put("payload", payload)
        }.toString()
    }

    /**
     * Minute schedule: count is clamped to 0..60 and count 1 gives just [fromMillis]. Example:
     * fromMillis 125_000 and count 3 give a first minute of 120_000 + 60_000 + 1_000 = 181_000, so
     * the result is [125_000, 181_000, 241_000]. floorDiv rounds negative times down too.
     */
    internal fun frameTimes(fromMillis: Long, count: Int): List<Long> {
        val frameCount = count.coerceIn(0, MAX_FRAMES)
        if (frameCount == 0) return emptyList()
        val firstMinute = Math.floorDiv(fromMillis, MINUTE_MILLIS) * MINUTE_MILLIS + MINUTE_MILLIS + FRAME_OFFSET_MILLIS
        return listOf(fromMillis) + List(frameCount - 1) { index ->
            firstMinute + index * MINUTE_MILLIS
        }
    }

    /**
     * Boundary schedule: only boundaries after [fromMillis] count; without any, falls back to the
     * minute schedule.
     */
    internal fun frameTimes(
        fromMillis: Long,
        count: Int,
        boundaries: List<Long>
    ): List<Long> {
        val frameCount = count.coerceIn(0, MAX_FRAMES)
        if (frameCount == 0) return emptyList()
        // Boundaries are kept only when strictly after fromMillis, deduplicated and sorted.
        // Example: from 90_000, boundaries [300_000, 100_000, 100_000, 50_000], count 3 give
        // [90_000, 101_000, 301_000]. With fewer usable boundaries than count - 1 the list is
        // shorter and is not padded with minutes.
        val usable = boundaries.filter { it > fromMillis }.distinct().sorted()
        // The original count is passed on, so the clamping happens again there.
        if (usable.isEmpty()) return frameTimes(fromMillis, count)
        return listOf(fromMillis) + usable.take(frameCount - 1).map {
            it + FRAME_OFFSET_MILLIS
        }
    }

    internal fun displaySnapshotJson(nowMillis: Long, flame2: org.json.JSONObject?): org.json.JSONObject =
        org.json.JSONObject()
            .put("generatedAtEpochMillis", nowMillis)
            .apply { if (flame2 != null) put("flame2", flame2) }

    internal fun flame2Json(
        snapshot: AwakeFlame2DataBridge.Flame2Snapshot,
        sampledAtEpochMillis: Long,
        chongGlyph: String = "",
        flameEndEpochMillis: Long = 0L,
        userName: String = "",
        locationCoordinateText: String = "",
        trueSolarClockText: String? = null
    ): org.json.JSONObject {
        // userName is trimmed, and the chong glyph survives only if the contract accepts it.
        // flameEndEpochMillis is clamped to at least 0. selectedLabel joins the pillar label and
        // the axis label, and flameDriverLabel repeats the pillar label. birthLocationText,
        // stemRingValues and branchRingValues are always empty. Nullable glyph characters become
        // "" and nullable doubles go through asJsonNumberOrNull.
        return org.json.JSONObject()
            .put("userName", userName.trim())
            .put("mansionText", mansionTextOf(snapshot))
            .put("chongGlyph", chongGlyphOrEmpty(chongGlyph))
            .put("ready", snapshot.ready)
            .put("statusText", snapshot.statusText)
            .put("trueSolarTimeText", trueSolarClockText ?: snapshot.trueSolarTimeText)
            .put("sampledAtEpochMillis", sampledAtEpochMillis)
            .put("flameActive", flameActive(snapshot))
            .put("flameEndEpochMillis", flameEndEpochMillis.coerceAtLeast(0L))
            .put("timeDifferenceText", snapshot.timeDifferenceText)
            .put("locationText", snapshot.locationText)
            .put("locationCoordinateText", locationCoordinateText)
            .put("birthLocationText", "")
            .put("selectedPillarCode", snapshot.selectedPillarCode)
            .put("selectedPillarLabel", snapshot.selectedPillarLabel)
            .put("stateModeCode", snapshot.stateModeCode)
            .put("selectedLabel", snapshot.selectedPillarLabel + snapshot.axisLabel)
            .put("stateModeLabel", snapshot.stateModeLabel)
            .put("axisCode", snapshot.axisCode)
            .put("axisLabel", snapshot.axisLabel)
            .put("mainGlyph", snapshot.mainGlyph?.toString() ?: "")
            .put("mainOriginalValue", snapshot.mainOriginalValue.asJsonNumberOrNull())
            .put("mainStateValue", snapshot.mainStateValue.asJsonNumberOrNull())
            .put("keStateGlyph", snapshot.keStateGlyph?.toString() ?: "")
            .put("keStateValue", snapshot.keStateValue.asJsonNumberOrNull())
            .put("changshengState", snapshot.changshengState)
            .put("changshengPercent", snapshot.changshengPercent.asJsonNumberOrNull())
            .put("flameDriverLabel", snapshot.selectedPillarLabel)
            .put("flameDrivingValue", snapshot.flameDrivingValue.asJsonNumberOrNull())
            .put("flameEnergy", snapshot.flameEnergy)
            .put("calculationDetails", snapshot.calculationDetails)
            .put("focusZone", snapshot.focusZone)
            .put("pillars", org.json.JSONArray().also { pillars -> snapshot.pillars.forEach { pillars.put(it) } })
            .put("ringValues", ringArray(snapshot.ringValues))
            .put("stemRingValues", org.json.JSONArray())
            .put("branchRingValues", org.json.JSONArray())
            .put("zones", org.json.JSONArray().also { zones ->
                snapshot.zones.forEach { zone ->
                    zones.put(org.json.JSONObject()
                        .put("code", zone.code)
                        .put("label", zone.label)
                        .put("glyph", zone.glyph?.toString() ?: "")
                        .put("ganzhi", zone.ganzhi)
                        .put("element", zone.element)
                        .put("lowerElement", zone.lowerElement)
                        .put("originalValue", zone.originalValue.asJsonNumberOrNull())
                        .put("originalRatio", zone.originalRatio)
                        .put("lowerValue", zone.lowerValue.asJsonNumberOrNull())
                        .put("lowerRatio", zone.lowerRatio)
                        .put("direction", zone.lowerDirection)
                        .put("leftGreen", zone.leftGreen)
                        .put("rightGreen", zone.rightGreen)
                        .put("definitionReady", zone.definitionReady)
                        .put("relativeIcon", zone.relativeIcon)
                        .put("relativeLabel", zone.relativeLabel)
                        .put("lowerKeRelativeIcon", zone.lowerKeRelativeIcon)
                        .put("evidence", zone.evidence)
                    )
                }
            })
    }

    /**
     * Shifts the snapshot's true solar time by the distance between the sampled instant and the
     * snapshot's standard time, in whole minutes.
     */
    internal fun trueSolarClockAt(
        snapshot: AwakeFlame2DataBridge.Flame2Snapshot,
        sampledAtEpochMillis: Long,
        zoneId: String?
    ): String? {
        // A null or blank zone gives null. ZoneId.of or parse can throw on a bad zone or text, and
        // the caller catches that. Example: displayed standard 12:00:00 and sampled 12:03:20 give
        // -200_000 ms, about -3.33 minutes, rounded to -3. minusMinutes(-3) then turns a
        // true-solar 11:50:10 into 11:53:10.
        val zone = zoneId?.takeIf { it.isNotBlank() }?.let(ZoneId::of) ?: return null
        val displayedStandard = LocalDateTime.parse(snapshot.standardTimeText, STANDARD_TIME_FORMAT)
        val displayedTrueSolar = LocalDateTime.parse(snapshot.trueSolarDateTimeText, STANDARD_TIME_FORMAT)
        val sampledStandard = LocalDateTime.ofInstant(Instant.ofEpochMilli(sampledAtEpochMillis), zone)
        val offsetMinutes = Math.round(Duration.between(sampledStandard, displayedStandard).toMillis() / 60_000.0)
        return displayedTrueSolar.minusMinutes(offsetMinutes).format(CLOCK_FORMAT)
    }

    /**
     * Null input and strings the contract does not accept as a glyph both become "".
     */
    internal fun chongGlyphOrEmpty(value: String?): String = value?.takeIf(ThreeEndChongGlyphContract::isGlyph).orEmpty()

    /** Flame existence is the readiness reported by the snapshot. */
    internal fun flameActive(snapshot: AwakeFlame2DataBridge.Flame2Snapshot): Boolean =
        snapshot.ready

    /**
     * The mansion comes from the snapshot's standard time; unparsable text or a failure in the
     * mansion lookup gives "".
     */
    internal fun mansionTextOf(snapshot: AwakeFlame2DataBridge.Flame2Snapshot): String =
        runCatching {
            val standardTime = LocalDateTime.parse(snapshot.standardTimeText, STANDARD_TIME_FORMAT)
            ThreeEndWatchMansion.mansionText(standardTime)
        }.getOrDefault("")

    private fun ringArray(values: List<AwakeFlame2DataBridge.RingValue>) =
        org.json.JSONArray().also { array ->
            values.forEach { ring ->
                array.put(org.json.JSONObject()
                    .put("code", ring.code)
                    .put("label", ring.label)
                    .put("ganzhi", ring.ganzhi)
                    .put("glyph", ring.glyph?.toString() ?: "")
                    .put("value", ring.value.asJsonNumberOrNull())
                    .put("frameSelected", ring.frameSelected)
                    .put("polarity", ring.polarity)
                    .put("element", ring.element)
                )
            }
        }

    /**
     * Null, NaN and the infinities become JSON null, because non-finite values are not valid JSON
     * numbers.
     */
    private fun Double?.asJsonNumberOrNull(): Any = this?.takeIf { it.isFinite() } ?: org.json.JSONObject.NULL

    /**
     * use closes the gzip stream, which finishes the compressed data and writes the gzip trailer;
     * reading the buffer before the close would give truncated gzip.
     */
    private fun gzipBase64(text: String): String {
        val output = ByteArrayOutputStream()
        GZIPOutputStream(output).use { stream ->
            stream.write(text.toByteArray(Charsets.UTF_8))
        }
        return base64NoWrap(output.toByteArray())
    }

    /**
     * A session load that throws or returns null both give the empty account.
     */
    private fun account(context: Context): Account = runCatching {
        ThreeEndSessionStore(context).load()
    }.getOrNull()?.let { session ->
        Account(
            userId = session.userId,
            userName = ThreeEndWatchDisplayName.text(
                context,
                session.userId,
                session.loginId
            )
        )
    } ?: Account(userId = "", userName = "")

    private const val MINUTE_MILLIS = 60_000L
    /**
     * MAX_FRAMES caps the frame count and the number of boundaries requested; it is public.
     */
    const val MAX_FRAMES = 60
    // Frames after the first are sampled one second past each minute or boundary.
    private const val FRAME_OFFSET_MILLIS = 1_000L
    /**
     * This is the standard Base64 alphabet, with index 62 as '+' and 63 as '/'.
     */
    private const val BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    /**
     * Snapshot standard and true-solar date-time texts must match this pattern exactly or parsing
     * throws.
     */
    private val STANDARD_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val CLOCK_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss")

    /** Standard Base64 with padding and without line wrapping. */
    internal fun base64NoWrap(bytes: ByteArray): String {
        // The capacity equals the exact output length, ceil(n / 3) * 4; for example 5 bytes give 8
        // characters.
        val output = StringBuilder(((bytes.size + 2) / 3) * 4)
        var index = 0
        // Each full 3-byte group becomes a 24-bit value split into four 6-bit indices. "and 0xFF"
        // undoes sign extension of Kotlin's signed bytes.
        while (index + 2 < bytes.size) {
            val value = ((bytes[index].toInt() and 0xFF) shl 16) or
                ((bytes[index + 1].toInt() and 0xFF) shl 8) or
                (bytes[index + 2].toInt() and 0xFF)
            output.append(BASE64_ALPHABET[(value ushr 18) and 0x3F])
                .append(BASE64_ALPHABET[(value ushr 12) and 0x3F])
                .append(BASE64_ALPHABET[(value ushr 6) and 0x3F])
                .append(BASE64_ALPHABET[value and 0x3F])
            index += 3
        }
        // One leftover byte gives two characters plus "==", and two leftover bytes give three
        // characters plus "=". Example: the single byte 0xFF gives value 0xFF0000, indices 63 and
        // 48, so the output is "/w==". Empty input returns "".
        when (bytes.size - index) {
            1 -> {
                val value = (bytes[index].toInt() and 0xFF) shl 16
                output.append(BASE64_ALPHABET[(value ushr 18) and 0x3F])
                    .append(BASE64_ALPHABET[(value ushr 12) and 0x3F])
                    .append("==")
            }
            2 -> {
                val value = ((bytes[index].toInt() and 0xFF) shl 16) or
                    ((bytes[index + 1].toInt() and 0xFF) shl 8)
                output.append(BASE64_ALPHABET[(value ushr 18) and 0x3F])
                    .append(BASE64_ALPHABET[(value ushr 12) and 0x3F])
                    .append(BASE64_ALPHABET[(value ushr 6) and 0x3F])
                    .append('=')
            }
        }
        return output.toString()
    }

}
