/*
 * Part of the three-end API stand-in (see ThreeEndStandInServer): the Energy routes. The runtime
 * location and long residence, the signed location true-solar package (EC P-256, the stand-in's
 * key in StandInSigning), the 72-hour flame2 series (manifest and blocks), the ganzhi frame series
 * (manifest, plain and packed fragments), the FLAME2 package, the current energy, the awake K-line
 * series and the flame2 series receipts. Everything is computed from the account's approved profile (its birth
 * pillars through StandInAccount.activeBirth()) and the current location: the sexagenary pillars
 * of each minute's true solar time (solar terms from the sun's apparent longitude, the equation of
 * time, ke = ten minutes, fen = one minute, both counted on through the sixty), and an energy that
 * is the five-element relation of each glyph to the day master, plus a slow daily wave.
 */
package com.zalvato.threeendapp.standin

import com.zalvato.threeendapp.core.ThreeEndProfileV3Schema
import com.zalvato.threeendapp.standin.ThreeEndStandInServer.ApiError
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.math.abs
import kotlin.math.cos
import org.json.JSONArray
import org.json.JSONObject

/** Where each stem's twelve stages (长生...) begin; yang stems count forward, yin stems back. */
private const val CHANGSHENG_START = "亥午寅酉寅酉巳子申卯"
private val CHANGSHENG = listOf("长生", "沐浴", "冠带", "临官", "帝旺", "衰", "病", "死", "墓", "绝", "胎", "养")
/** Per relation of a glyph to the day master: same, it drains, it is wealth, it controls, it feeds. */
private val RELATION_WEIGHT = doubleArrayOf(2.0, -1.0, 1.0, -3.0, 3.0)
private val RELATION_LABEL = listOf("比", "食", "财", "官", "印")
private val RELATION_ICON = listOf("flame", "tech", "money", "swords", "leaf")
private const val ENGINE_VERSION = "flame2-snapshot-v1-exact-v5-candidate-20260906"
private const val RULE_VERSION = "flame2-rule-1"
private const val DATA_VERSION = "flame2-v1"
private val SERIES_WINDOW: Duration = Duration.ofHours(72)
private val LOCATION_WINDOW: Duration = Duration.ofHours(72)
private const val ENTRY_COUNT = 4_320
private const val BLOCK_ENTRIES = 60
private const val FRAGMENT_ENTRIES = 864
private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private val UTC_SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
private val SELECTED = listOf(Triple("month", "月", 1), Triple("day", "日", 2), Triple("hour", "时", 3), Triple("ke", "刻", 4))
private val MODES = listOf("adjacent" to "相邻", "ke_chain" to "克链")
private val AXES = listOf("stem" to "干", "branch" to "支")
private val SLOT_LABELS = listOf("年", "月", "日", "时", "刻", "分")
private val KLINE_LEVELS = mapOf("year" to 31_556_952_000L, "month" to 2_629_746_000L, "day" to 86_400_000L, "hour" to 7_200_000L, "ke" to 600_000L)
private val KLINE_SLOTS = listOf("year", "month", "day", "hour", "ke")

private val Place.latitudeText: String get() = "%.7f".format(Locale.US, latitude)
private val Place.longitudeText: String get() = "%.7f".format(Locale.US, longitude)
private val Place.hash: String
    get() = sha256(canonical(JSONObject().put("locationName", name).put("latitude", latitudeText).put("longitude", longitudeText).put("timezone", zone.id)))

/** What everything is computed from: the approved information, the birth pillars and the place. */
private class EnergyBinding(val account: StandInAccount, val info: StandInAccount.InfoApplication, val natal: List<String>, val birthPlace: String, val place: Place) {
    val key: String get() = "${info.applicationId}|${info.infoRevision}|${info.infoHash}|$natal|${place.hash}"
    val dayMaster: Int get() = element(natal[2][0])
    val informationNumber: String get() = account.informationNumber()
    val configHash: String get() = sha256(canonical(JSONObject().put("engineVersion", ENGINE_VERSION).put("ruleVersion", RULE_VERSION).put("weights", RELATION_WEIGHT.joinToString(","))))
    val basisHash: String
        get() = sha256bytes(
            "three-end/location-true-solar/basis/v1\u0000".toByteArray() + canonical(
                JSONObject().put("applicationId", info.applicationId).put("infoHash", info.infoHash)
                    .put("infoRevision", info.infoRevision).put("locationHash", place.hash).put("userId", account.userId),
            ).toByteArray(),
        )
}

/** One built series: everything the routes serve, kept so every request sees the same bytes. */
private class EnergySeries(
    val key: String,
    val effectiveFrom: Instant,
    val flame2Manifest: JSONObject,
    val blocks: List<JSONObject>,
    val frameManifest: JSONObject,
    val packed: List<ByteArray>,
    val pins: JSONObject,
    val flame2Package: JSONObject,
)

private class EnergyData {
    var runtime: JSONObject? = null
    var longResidence: JSONObject? = null
    var locationKey: String? = null
    var locationGeneration = 0L
    var locationIssuedAt: Instant = Instant.EPOCH
    val locationPackages = HashMap<Long, String>()
    var series: EnergySeries? = null
    var seriesVersion = 0
    val receipts = mutableListOf<JSONObject>()
}

private fun StandInAccount.energy() = data.getOrPut("energy") { EnergyData() } as EnergyData

internal fun ThreeEndStandInServer.installEnergy() {
    routeJson("GET", "/api/three/runtime-location") { request ->
        val data = authenticate(request).energy()
        JSONObject().put("location", synchronized(data) { data.runtime } ?: JSONObject.NULL)
    }
    routeJson("POST", "/api/three/runtime-location") { request ->
        val account = authenticate(request)
        val data = account.energy()
        synchronized(data) {
            val location = request.body.optJSONObject("location") ?: throw ApiError(400, "runtime_location_invalid")
            val current = data.runtime
            if (request.body.optString("expectedLocationHash") != current?.optString("locationHash").orEmpty()) {
                throw ApiError(409, "runtime_location_changed")
            }
            // An automatic fix does not replace a location the user picked unless asked to.
            val keep = current != null && !request.body.optBoolean("replaceManual") &&
                current.optString("source") == "CITY_PICKER" && location.optString("source") != "CITY_PICKER"
            if (!keep) data.runtime = runtimeLocation(location)
            val candidate = binding(account)?.let { locationPackage(it) }
            JSONObject()
                .put("location", data.runtime)
                .put(
                    "locationTrueSolarCandidate",
                    if (candidate == null) JSONObject().put("state", "pending")
                    else JSONObject().put("state", "ready").put("generation", candidate.first),
                )
        }
    }
    routeJson("GET", "/api/three/long-residence") { request ->
        val account = authenticate(request)
        longResidence(account)
    }
    routeJson("POST", "/api/three/long-residence") { request ->
        val account = authenticate(request)
        val data = account.energy()
        synchronized(data) {
            val place = runtimeLocation(request.body.optJSONObject("location") ?: throw ApiError(400, "long_residence_invalid"))
            if (request.body.optString("expectedLocationHash") != data.longResidence?.optString("locationHash").orEmpty()) {
                throw ApiError(409, "long_residence_changed")
            }
            data.longResidence = JSONObject().put("locationName", place.getString("locationName")).put("locationHash", place.getString("locationHash"))
        }
        longResidence(account)
    }
    routeJson("GET", "/api/three/location-true-solar/package") { request ->
        val account = authenticate(request)
        val current = binding(account)?.let { locationPackage(it) }
        val wanted = request.query["generation"]?.toLongOrNull()
        val bytes = when {
            current == null -> null
            wanted == null || wanted == current.first -> current.second
            else -> account.energy().let { data -> synchronized(data) { data.locationPackages[wanted] } }
                ?: throw ApiError(404, "location_true_solar_generation_unknown")
        }
        JSONObject().put("package", bytes ?: JSONObject.NULL).put("serverTime", UTC_SECOND.format(Instant.now()))
    }
    /** A lane's manifest answer (null before approval) with the series it came from. */
    fun laneManifest(request: ThreeEndStandInServer.Request, lane: String): Pair<EnergySeries?, JSONObject> {
        val binding = binding(authenticate(request))
        val series = binding?.let { series(it) }
        val manifest = if (lane == "flame2") series?.flame2Manifest else series?.frameManifest
        return series to if (binding == null || manifest == null) JSONObject().put("ok", true).put("manifest", JSONObject.NULL)
        else JSONObject().put("ok", true).put("manifest", manifest).put("linkedLane", linkedLane(binding, manifest, lane))
    }
    routeJson("GET", "/api/three/flame2-series/manifest") { request -> laneManifest(request, "flame2").second }
    routeJson("GET", "/api/three/flame2-series/blocks") { request ->
        val series = requireSeries(request)
        val index = request.query["index"]?.toIntOrNull() ?: throw ApiError(400, "block_index_invalid")
        series.blocks.getOrNull(index) ?: throw ApiError(404, "block_not_found")
    }
    routeJson("POST", "/api/three/flame2-series/receipt") { request ->
        val account = authenticate(request)
        val data = account.energy()
        synchronized(data) { data.receipts += JSONObject().put("kind", "flame2-series").put("version", request.body.optInt("version")).put("at", serverTime()) }
        JSONObject().put("ok", true)
    }
    routeJson("GET", "/api/three/ganzhi-frame-series/manifest-packed") { request ->
        val (series, linked) = laneManifest(request, "ganzhi_frame")
        JSONObject().put("series", linked).put("pins", series?.pins ?: JSONObject.NULL)
    }
    routeJson("GET", "/api/three/ganzhi-frame-series/manifest") { request -> laneManifest(request, "ganzhi_frame").second }
    route("GET", "/api/three/ganzhi-frame-series/fragments") { request ->
        val packed = requireFragment(requireSeries(request), request)
        ThreeEndStandInServer.Reply(200, GZIPInputStream(packed.inputStream()).use { it.readBytes() })
    }
    route("GET", "/api/three/ganzhi-frame-series/fragments-packed") { request ->
        ThreeEndStandInServer.Reply(200, requireFragment(requireSeries(request), request), "application/octet-stream")
    }
    routeJson("GET", "/api/three/flame2-package") { request ->
        val binding = binding(authenticate(request)) ?: throw ApiError(404, "flame2_package_not_found")
        series(binding).flame2Package
    }
    routeJson("GET", "/api/three/energy/current") { request ->
        val binding = binding(authenticate(request)) ?: throw ApiError(404, "current_energy_not_found")
        val now = Instant.now()
        JSONObject()
            .put("userId", binding.account.userId)
            .put("applicationId", binding.info.applicationId)
            .put("informationNumber", binding.informationNumber)
            .put("infoRevision", binding.info.infoRevision)
            .put("infoHash", binding.info.infoHash)
            .put("infoSchemaVersion", ThreeEndProfileV3Schema.VERSION)
            .put("infoSchemaHash", ThreeEndProfileV3Schema.HASH)
            .put("locationHash", binding.place.hash)
            .put("evaluatedAt", UTC_SECOND.format(now))
            .put("serverTime", UTC_SECOND.format(now))
            .put("engineId", "stand-in-flame2")
            .put("ruleVersion", RULE_VERSION)
            .put("engineVersion", ENGINE_VERSION)
            .put("dataVersion", DATA_VERSION)
            .put("flame2", flame2(binding, now))
    }
    routeJson("GET", "/api/three/awake-kline-series") { request ->
        val binding = binding(authenticate(request)) ?: throw ApiError(404, "awake_kline_not_found")
        awakeKline(binding, request.query["level"].orEmpty(), request.query["from"].orEmpty(), request.query["until"].orEmpty())
    }
}

private fun ThreeEndStandInServer.requireSeries(request: ThreeEndStandInServer.Request): EnergySeries {
    val series = binding(authenticate(request))?.let { series(it) } ?: throw ApiError(404, "series_not_found")
    val manifestId = series.flame2Manifest.getString("seriesId")
    val frameId = series.frameManifest.getString("seriesId")
    if (request.query["seriesId"] !in setOf(manifestId, frameId)) throw ApiError(409, "series_replaced")
    return series
}

private fun requireFragment(series: EnergySeries, request: ThreeEndStandInServer.Request): ByteArray =
    series.packed.getOrNull(request.query["index"]?.toIntOrNull() ?: -1) ?: throw ApiError(404, "fragment_not_found")

/** The account's binding, or null until its profile information is approved. */
private fun binding(account: StandInAccount): EnergyBinding? {
    val info = account.infoApplication?.takeIf { it.state == "approved" } ?: return null
    val birth = account.activeBirth() ?: return null
    val natal = listOf("yearGanzhi", "monthGanzhi", "dayGanzhi", "hourGanzhi").map { birth.getString(it) } +
        keAndFen(LocalDateTime.parse(birth.getString("trueSolarTime")))
    val birthPlace = places[birth.getString("birthPlace")] ?: return null
    val runtime = account.energy().let { synchronized(it) { it.runtime } }
    val place = runtime?.let {
        Place(it.getString("locationName"), it.getString("latitude").toDouble(), it.getString("longitude").toDouble(), ZoneId.of(it.getString("timezone")))
    } ?: birthPlace
    account.statusFields.putIfAbsent("ganzhiGroupVisible", true)
    account.statusFields["awakeKlineVersion"] = info.infoRevision
    account.statusFields.putIfAbsent(
        "flameBaseline",
        JSONObject().put("layer", "ke").put("axis", "stem").put("mode", "ke_chain").put("version", 1)
            .put("clientSelectable", true).put("focusZone", "day").put("focusZoneOptions", jsonArray(listOf("year", "month", "day"))),
    )
    return EnergyBinding(account, info, natal, birthPlace.name, place)
}

/** The series is built as soon as the account has an approved saved profile, so its status carries flame2SeriesVersion. */
internal fun StandInAccount.ensureSeries() {
    binding(this)?.let(::series)
}

/** The hash of the location the account's packages are bound to (the reminder series binds to it too). */
internal fun StandInAccount.currentLocationHash(): String? = binding(this)?.place?.hash

private fun runtimeLocation(body: JSONObject): JSONObject {
    val name = body.optString("locationName").trim()
    val latitude = body.optString("latitude").toDoubleOrNull()
    val longitude = body.optString("longitude").toDoubleOrNull()
    val zone = runCatching { ZoneId.of(body.optString("timezone")) }.getOrNull()
    if (body.optString("contractVersion") != "runtime-location-v2" || name.isEmpty() || name.length > 200 ||
        latitude == null || latitude !in -90.0..90.0 || longitude == null || longitude !in -180.0..180.0 || zone == null
    ) throw ApiError(400, "runtime_location_invalid")
    val place = Place(name, latitude, longitude, zone)
    return JSONObject()
        .put("contractVersion", "runtime-location-v2")
        .put("locationName", name)
        .put("latitude", place.latitudeText)
        .put("longitude", place.longitudeText)
        .put("timezone", zone.id)
        .put("source", body.optString("source", "CITY_PICKER"))
        .put("locationHash", place.hash)
        .put("updatedAt", UTC_SECOND.format(Instant.now()))
}

private fun longResidence(account: StandInAccount): JSONObject {
    val value = account.energy().let { synchronized(it) { it.longResidence } }
    return JSONObject()
        .put("contractVersion", "c483-long-residence-v1")
        .put("state", if (value == null) "none" else "applied")
        .put("accountStatus", if (account.disabled) "disabled" else "active")
        .put("longResidence", value ?: JSONObject.NULL)
}

/**
 * The generation and bytes of the current location package: a new generation when the binding or
 * place changed or the last one is a day old, otherwise the same bytes again.
 */
private fun locationPackage(binding: EnergyBinding): Pair<Long, String> {
    val data = binding.account.energy()
    synchronized(data) {
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        if (data.locationKey != binding.key || !now.isBefore(data.locationIssuedAt.plus(Duration.ofHours(24)))) {
            data.locationGeneration += 1
            data.locationKey = binding.key
            data.locationIssuedAt = now
            val place = binding.place
            val raw = JSONObject()
                .put("algorithmVersion", "A483-TrueSolarTimeCalculator-v1")
                .put("applicationId", binding.info.applicationId)
                .put("basisHash", binding.basisHash)
                .put("contractVersion", "location_true_solar_v1")
                .put("effectiveAt", UTC_SECOND.format(now))
                .put("expiresAt", UTC_SECOND.format(now.plus(LOCATION_WINDOW)))
                .put("generation", data.locationGeneration)
                .put("infoHash", binding.info.infoHash)
                .put("infoRevision", binding.info.infoRevision)
                .put("issuedAt", UTC_SECOND.format(now))
                .put("locationHash", place.hash)
                .put("locationId", "loc_" + place.hash.take(32))
                .put("locationName", place.name)
                .put("longitude", place.longitudeText)
                .put("packageId", "ltsp_" + sha256("${binding.key}|${data.locationGeneration}").take(32))
                .put("serverTime", UTC_SECOND.format(now))
                .put("signingKeyId", StandInSigning.keyId)
                .put("timeZoneId", place.zone.id)
                .put("userId", binding.account.userId)
            raw.put("contentHash", sha256bytes("three-end/location-true-solar/content/v1\u0000".toByteArray() + canonical(raw).toByteArray()))
            val signed = "three-end/location-true-solar/signature/sha256withecdsa-p256-der/v1\u0000".toByteArray() + canonical(raw).toByteArray()
            raw.put("signature", Base64.getEncoder().encodeToString(StandInSigning.sign(signed)))
            data.locationPackages[data.locationGeneration] = Base64.getEncoder().encodeToString(canonical(raw).toByteArray())
        }
        return data.locationGeneration to data.locationPackages.getValue(data.locationGeneration)
    }
}

/** The series for the binding, built anew when it changed or its window is a day old. */
private fun series(binding: EnergyBinding): EnergySeries {
    val data = binding.account.energy()
    synchronized(data) {
        val now = Instant.now()
        data.series?.takeIf { it.key == binding.key && now.isBefore(it.effectiveFrom.plus(Duration.ofHours(24))) }?.let { return it }
        return buildSeries(binding, now).also {
            data.series = it
            data.seriesVersion += 1
            binding.account.statusFields["flame2SeriesVersion"] = data.seriesVersion
        }
    }
}

private fun buildSeries(binding: EnergyBinding, now: Instant): EnergySeries {
    val userId = binding.account.userId
    val place = binding.place
    val effectiveFrom = now.truncatedTo(ChronoUnit.HOURS)
    val effectiveUntil = effectiveFrom.plus(SERIES_WINDOW)
    // A minute back, so a status time read just before still falls inside, but not before the
    // window: the validity may not exceed 72 hours.
    val generatedAt = maxOf(now.truncatedTo(ChronoUnit.SECONDS).minusSeconds(60), effectiveFrom)
    val boundaries = List(ENTRY_COUNT + 1) { effectiveFrom.toEpochMilli() + it * 60_000L }
    val minutes = boundaries.dropLast(1).map { Instant.ofEpochMilli(it) }.map { at -> at to pillarsAt(at, place) }
    val blocks = minutes.chunked(BLOCK_ENTRIES).mapIndexed { index, chunk ->
        val text = JSONArray().also { array -> chunk.forEach { (at, time) -> array.put(entry(binding, at, time)) } }.toString()
        val compressed = gzip(text.toByteArray(Charsets.UTF_8))
        JSONObject()
            .put("index", index)
            .put("firstEntryIndex", index * BLOCK_ENTRIES)
            .put("boundaries", jsonArray(boundaries.subList(index * BLOCK_ENTRIES, index * BLOCK_ENTRIES + chunk.size + 1)))
            .put("encodedChunk", Base64.getEncoder().encodeToString(compressed))
            .put("compressedSha256", sha256bytes(compressed))
            .put("contentHash", sha256(text))
    }
    val timelineBasisHash = sha256(blocks.joinToString("") { it.getString("compressedSha256") })
    val flame2 = flame2(binding, now)
    fun common(manifest: JSONObject) = manifest
        .put("userId", userId)
        .put("applicationId", binding.info.applicationId)
        .put("infoRevision", binding.info.infoRevision)
        .put("infoHash", binding.info.infoHash)
        .put("informationNumber", binding.informationNumber)
        .put("permissionLevel", "ordinary")
        .put("ruleVersion", RULE_VERSION)
        .put("engineVersion", ENGINE_VERSION)
        .put("dataVersion", DATA_VERSION)
        .put("configHash", binding.configHash)
        .put("timelineBasisHash", timelineBasisHash)
        .put("locationHash", place.hash)
        .put("zoneId", place.zone.id)
        .put("generatedAt", UTC_SECOND.format(generatedAt))
        .put("effectiveFrom", UTC_SECOND.format(effectiveFrom))
        .put("effectiveUntil", UTC_SECOND.format(effectiveUntil))
        .put("validUntil", UTC_SECOND.format(effectiveUntil))
    val flame2Manifest = common(JSONObject())
        .put("seriesId", "f2s_" + sha256("$userId|${binding.key}|$effectiveFrom").take(24))
        .put("infoSchemaVersion", ThreeEndProfileV3Schema.VERSION)
        .put("infoSchemaHash", ThreeEndProfileV3Schema.HASH)
        .put("flame2", flame2)
        .put("displayGroups", JSONObject().put("labels", jsonArray(SLOT_LABELS)))
        .put("blocks", jsonArray(blocks.map { block ->
            val index = block.getInt("index")
            val count = block.getJSONArray("boundaries").length() - 1
            JSONObject()
                .put("index", index)
                .put("firstEntryIndex", index * BLOCK_ENTRIES)
                .put("entryCount", count)
                .put("firstBoundaryEpochMillis", boundaries[index * BLOCK_ENTRIES])
                .put("endBoundaryEpochMillisExclusive", boundaries[index * BLOCK_ENTRIES + count])
                .put("compressedSha256", block.getString("compressedSha256"))
                .put("contentHash", block.getString("contentHash"))
        }))
    flame2Manifest.put("contentHash", sha256(canonical(flame2Manifest)))

    val fragmentTexts = minutes.chunked(FRAGMENT_ENTRIES).mapIndexed { index, chunk ->
        val first = index * FRAGMENT_ENTRIES
        canonical(
            JSONObject()
                .put("index", index)
                .put("boundaries", jsonArray(boundaries.subList(first, first + chunk.size + 1)))
                .put("entries", jsonArray(chunk.map { (at, time) -> frameEntry(binding, at, time) })),
        )
    }
    val packed = fragmentTexts.map { gzip(it.toByteArray(Charsets.UTF_8)) }
    val generationPillars = minutes.first().second.pillars
    val frameManifest = common(JSONObject())
        .put("seriesId", "gfs_" + sha256("$userId|${binding.key}|$effectiveFrom").take(24))
        .put("entryCount", ENTRY_COUNT)
        .put("defaultLeadMinutes", 10)
        .put(
            "userGroup",
            JSONObject()
                .put("labels", jsonArray(SLOT_LABELS))
                .put("pillars", jsonArray(binding.natal))
                .put("frames", jsonArray((0 until 6).map { slot ->
                    JSONObject()
                        .put("stem", frameState(binding.natal[slot][0], generationPillars[slot][0]))
                        .put("branch", frameState(binding.natal[slot][1], generationPillars[slot][1]))
                })),
        )
        .put("fragments", jsonArray(fragmentTexts.indices.map { index ->
            val first = index * FRAGMENT_ENTRIES
            val count = minOf(FRAGMENT_ENTRIES, ENTRY_COUNT - first)
            JSONObject()
                .put("index", index)
                .put("firstEntryIndex", first)
                .put("entryCount", count)
                .put("firstBoundaryEpochMillis", boundaries[first])
                .put("endBoundaryEpochMillisExclusive", boundaries[first + count])
                .put("contentHash", sha256(fragmentTexts[index]))
        }))
    frameManifest.put("contentHash", sha256(canonical(frameManifest)))
    val pins = JSONObject()
        .put("seriesId", frameManifest.getString("seriesId"))
        .put("manifestContentHash", frameManifest.getString("contentHash"))
        .put("fragments", jsonArray(packed.mapIndexed { index, bytes ->
            JSONObject().put("index", index).put("packedSha256", sha256bytes(bytes)).put("packedLength", bytes.size)
        }))
    return EnergySeries(binding.key, effectiveFrom, flame2Manifest, blocks, frameManifest, packed, pins, flame2Package(binding, generatedAt, effectiveUntil, flame2, blocks, boundaries))
}

/** The same timeline as one unsigned v1 FLAME2 data package, its 72 chunks being the series blocks. */
private fun flame2Package(
    binding: EnergyBinding,
    generatedAt: Instant,
    validUntil: Instant,
    flame2: JSONObject,
    blocks: List<JSONObject>,
    boundaries: List<Long>,
): JSONObject {
    val bindingJson = binding.account.packageBinding(binding.info, DATA_VERSION)
    val timeline = JSONObject()
        .put("effectiveFrom", UTC_SECOND.format(Instant.ofEpochMilli(boundaries.first())))
        .put("effectiveUntil", UTC_SECOND.format(Instant.ofEpochMilli(boundaries.last())))
        .put("zoneId", binding.place.zone.id)
        .put("locationHash", binding.place.hash)
        .put("boundaries", jsonArray(boundaries))
        .put("chunks", jsonArray(blocks.map { it.getString("encodedChunk") }))
        .put("chunkSha256", jsonArray(blocks.map { it.getString("compressedSha256") }))
    val pkg = JSONObject()
        .put("packageId", "f2p_" + sha256("${binding.key}|$generatedAt").take(24))
        .put("userId", binding.account.userId)
        .put("permissionLevel", "ordinary")
        .put("applicationId", binding.info.applicationId)
        .put("infoRevision", binding.info.infoRevision)
        .put("infoHash", binding.info.infoHash)
        .put("generatedAt", UTC_SECOND.format(generatedAt))
        .put("serverTime", UTC_SECOND.format(generatedAt))
        .put("validUntil", UTC_SECOND.format(validUntil))
        .put("dataVersion", DATA_VERSION)
        .put("payload", JSONObject().put("establishedReminders", JSONArray()).put("flame2", flame2).put("flame2Timeline", timeline))
    pkg.put("contentHash", sha256(pythonCanonical(JSONObject().put("binding", bindingJson).put("package", pkg))))
    return JSONObject().put("package", pkg).put("binding", bindingJson)
}

private fun linkedLane(binding: EnergyBinding, manifest: JSONObject, lane: String): JSONObject = JSONObject()
    .put("contractVersion", "three-linked-lane-basis-v1")
    .put("lane", lane)
    .put("userId", binding.account.userId)
    .put("applicationId", binding.info.applicationId)
    .put("infoRevision", binding.info.infoRevision)
    .put("infoHash", binding.info.infoHash)
    .put("locationHash", binding.place.hash)
    .put("basisHash", binding.basisHash)
    .put("generation", manifest.getString("seriesId"))
    .put("effectiveAt", manifest.getString("effectiveFrom"))
    .put("effectiveUntil", manifest.getString("effectiveUntil"))
    .put("artifactId", manifest.getString("seriesId"))
    .put("artifactHash", manifest.getString("contentHash"))

/** The true-solar time of an instant at a place and its six pillars. */
private class EnergyTime(val standard: LocalDateTime, val offsetSeconds: Long, val trueSolar: LocalDateTime, val pillars: List<String>)

private fun pillarsAt(at: Instant, place: Place): EnergyTime {
    val standard = LocalDateTime.ofInstant(at, place.zone)
    val offset = trueSolarOffsetSeconds(standard, place.longitude, place.zone)
    val trueSolar = standard.plusSeconds(offset)
    return EnergyTime(standard, offset, trueSolar, fourPillars(trueSolar, at).second + keAndFen(trueSolar))
}

/** The ke (ten minutes) and fen (one minute) pillars of a true solar time, both counted on through the sixty. */
private fun keAndFen(trueSolar: LocalDateTime): List<String> {
    val minutes = trueSolar.toEpochSecond(ZoneOffset.UTC) / 60
    return listOf(pillar(Math.floorMod(minutes / 10, 60L).toInt()), pillar(Math.floorMod(minutes, 60L).toInt()))
}

/** One flame2 minute entry: times, pillars and the changing values of the 16 views. */
private fun entry(binding: EnergyBinding, at: Instant, time: EnergyTime): JSONObject {
    val views = JSONObject()
    forEachView { code, _, slot, mode, axis ->
        val glyph = time.pillars[slot][if (axis == "stem") 0 else 1]
        val score = score(binding, glyph, mode, time.trueSolar)
        views.put(
            "$code|$mode|$axis",
            JSONObject()
                .put("mainGlyph", glyph.toString())
                .put("mainStateValue", decimal(score))
                .put("flameDrivingValue", decimal(weight(binding, glyph, mode)))
                .put("flameEnergy", ratio(score)),
        )
    }
    return JSONObject()
        .put("standardTime", time.standard.format(TIME))
        .put("trueSolarTime", time.trueSolar.format(TIME))
        .put("timeDifferenceText", offsetText(time.offsetSeconds))
        .put("pillars", jsonArray(time.pillars))
        .put("views", views)
}

/** One ganzhi frame minute entry: each glyph framed against the user's glyph in the same place. */
private fun frameEntry(binding: EnergyBinding, at: Instant, time: EnergyTime): JSONObject {
    val frames = JSONObject()
    (0 until 6).forEach { slot ->
        listOf("stem" to 0, "branch" to 1).forEach { (part, position) ->
            val glyph = time.pillars[slot][position]
            val user = binding.natal[slot][position]
            val state = frameState(user, glyph)
            frames.put(
                "$part$slot",
                JSONObject()
                    .put("glyph", glyph.toString())
                    .put("automaticMagenta", state == "magenta" && slot >= 3)
                    .put("magenta", state == "magenta")
                    .put("black", state == "black")
                    .put("frameState", state),
            )
        }
    }
    return JSONObject()
        .put("standardTime", time.standard.format(TIME))
        .put("trueSolarTime", time.trueSolar.format(TIME))
        .put("timeDifferenceText", offsetText(time.offsetSeconds))
        .put("pillars", jsonArray(time.pillars))
        .put("frames", frames)
}

/** Magenta where the glyph is the user's own, black where it clashes with it (冲). */
private fun frameState(user: Char, glyph: Char): String = when {
    user == glyph -> "magenta"
    user in BRANCHES && Math.floorMod(BRANCHES.indexOf(glyph) - BRANCHES.indexOf(user), 12) == 6 -> "black"
    user in STEMS && STEMS.indexOf(user) % 5 != 4 && Math.floorMod(STEMS.indexOf(glyph) - STEMS.indexOf(user), 10) in setOf(4, 6) &&
        STEMS.indexOf(glyph) % 5 != 4 -> "black"
    else -> ""
}

/** The 16 complete views at [at], as the flame2-snapshot-v1 contract has them. */
private fun flame2(binding: EnergyBinding, at: Instant): JSONObject {
    val time = pillarsAt(at, binding.place)
    val views = JSONObject()
    forEachView { code, label, slot, mode, axis ->
        val position = if (axis == "stem") 0 else 1
        val selected = time.pillars[slot]
        val glyph = selected[position]
        val score = score(binding, glyph, mode, time.trueSolar)
        val keGlyph = time.pillars[4][position]
        val dayStem = binding.natal[2][0]
        val stage = changsheng(dayStem, time.pillars[1][1])
        val ring = { ringCode: String, ringLabel: String, ganzhi: String, ringGlyph: Char, selectedRing: Boolean ->
            JSONObject()
                .put("code", ringCode)
                .put("label", ringLabel)
                .put("ganzhi", ganzhi)
                .put("glyph", ringGlyph.toString())
                .put("value", decimal(weight(binding, ringGlyph, mode)))
                .put("frameSelected", selectedRing)
                .put("polarity", if ((if (ringGlyph in STEMS) STEMS.indexOf(ringGlyph) else BRANCHES.indexOf(ringGlyph)) % 2 == 0) "阳" else "阴")
                .put("element", ELEMENTS[element(ringGlyph)].toString())
        }
        views.put(
            "$code|$mode|$axis",
            JSONObject()
                .put("ready", true)
                .put("statusText", "")
                .put("trueSolarTimeText", time.trueSolar.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss")))
                .put("timeDifferenceText", offsetText(time.offsetSeconds))
                .put("locationText", binding.place.name)
                .put("birthLocationText", binding.birthPlace)
                .put("selectedPillarCode", code)
                .put("selectedPillarLabel", label)
                .put("stateModeCode", mode)
                .put("stateModeLabel", MODES.first { it.first == mode }.second)
                .put("axisCode", axis)
                .put("axisLabel", AXES.first { it.first == axis }.second)
                .put("mainGlyph", glyph.toString())
                .put("mainOriginalValue", decimal(weight(binding, glyph, mode)))
                .put("mainStateValue", decimal(score))
                .put("keStateGlyph", keGlyph.toString())
                .put("keStateValue", decimal(score(binding, keGlyph, mode, time.trueSolar)))
                .put("changshengState", CHANGSHENG[stage])
                .put("changshengPercent", decimal(100.0 * (1.0 - abs(stage - 4) / 8.0).coerceAtLeast(0.0)))
                .put("ringValues", jsonArray(listOf(
                    ring("upper_fixed", "日干", binding.natal[2], binding.natal[2][0], axis == "stem"),
                    ring("lower_fixed", "日支", binding.natal[2], binding.natal[2][1], axis == "branch"),
                    ring("upper_seat", "${label}干", selected, selected[0], axis == "stem"),
                    ring("lower_seat", "${label}支", selected, selected[1], axis == "branch"),
                )))
                .put("zones", jsonArray((0 until 3).map { zone(binding, it, mode) }))
                .put("flameDrivingValue", decimal(weight(binding, glyph, mode)))
                .put("flameEnergy", ratio(score))
                .put(
                    "calculationDetails",
                    "日主 $dayStem（${ELEMENTS[binding.dayMaster]}）· ${label}${AXES.first { it.first == axis }.second} $glyph（${ELEMENTS[element(glyph)]}）" +
                        " · 关系 ${RELATION_LABEL[relation(binding, glyph)]} · ${MODES.first { it.first == mode }.second} · 分值 ${decimal(score)}",
                )
                .put("pillars", jsonArray(time.pillars)),
        )
    }
    return JSONObject().put("contractVersion", "flame2-snapshot-v1").put("views", views)
}

/** The user's year, month or day pillar seen from the day master. */
private fun zone(binding: EnergyBinding, slot: Int, mode: String): JSONObject {
    val ganzhi = binding.natal[slot]
    val upper = weight(binding, ganzhi[0], mode)
    val lower = weight(binding, ganzhi[1], mode)
    val relation = relation(binding, ganzhi[0])
    return JSONObject()
        .put("code", listOf("year", "month", "day")[slot])
        .put("label", SLOT_LABELS[slot])
        .put("ganzhi", ganzhi)
        .put("glyph", ganzhi[0].toString())
        .put("element", ELEMENTS[element(ganzhi[0])].toString())
        .put("lowerElement", ELEMENTS[element(ganzhi[1])].toString())
        .put("originalValue", decimal(upper))
        .put("originalRatio", ratio(upper))
        .put("lowerValue", decimal(lower))
        .put("lowerRatio", ratio(lower))
        // Forward when the branch feeds the stem, back otherwise.
        .put("lowerDirection", if (Math.floorMod(element(ganzhi[0]) - element(ganzhi[1]), 5) == 1) 1 else -1)
        .put("leftGreen", upper > 0)
        .put("rightGreen", lower > 0)
        .put("relativeIcon", RELATION_ICON[relation])
        .put("relativeLabel", RELATION_LABEL[relation])
        .put("evidence", "${SLOT_LABELS[slot]}柱 $ganzhi：${ganzhi[0]}（${ELEMENTS[element(ganzhi[0])]}）对日主为${RELATION_LABEL[relation]}")
}

private fun forEachView(block: (code: String, label: String, slot: Int, mode: String, axis: String) -> Unit) =
    SELECTED.forEach { (code, label, slot) -> MODES.forEach { (mode, _) -> AXES.forEach { (axis, _) -> block(code, label, slot, mode, axis) } } }

private fun relation(binding: EnergyBinding, glyph: Char): Int = Math.floorMod(element(glyph) - binding.dayMaster, 5)

/** The relation's weight; the ke chain counts control (wealth and officer) half again. */
private fun weight(binding: EnergyBinding, glyph: Char, mode: String): Double {
    val relation = relation(binding, glyph)
    val base = RELATION_WEIGHT[relation]
    return if (mode == "ke_chain" && (relation == 2 || relation == 3)) base * 1.5 else base
}

/** The weight plus a slow wave over the true-solar day (highest at noon). */
private fun score(binding: EnergyBinding, glyph: Char, mode: String, trueSolar: LocalDateTime): Double =
    weight(binding, glyph, mode) - 0.5 * cos(2 * Math.PI * (trueSolar.hour * 60 + trueSolar.minute) / 1440.0)

private fun ratio(score: Double): String = "%.4f".format(Locale.US, ((score + 5.0) / 10.0).coerceIn(0.0, 1.0))

private fun decimal(value: Double): String = "%.2f".format(Locale.US, value)

/** The twelve-stage position of [stem] at [branch]. */
private fun changsheng(stem: Char, branch: Char): Int {
    val start = BRANCHES.indexOf(CHANGSHENG_START[STEMS.indexOf(stem)])
    val at = BRANCHES.indexOf(branch)
    return if (STEMS.indexOf(stem) % 2 == 0) Math.floorMod(at - start, 12) else Math.floorMod(start - at, 12)
}

private fun offsetText(seconds: Long): String {
    val size = abs(seconds)
    return "%s%02d:%02d:%02d".format(Locale.US, if (seconds < 0) "-" else "+", size / 3600, size / 60 % 60, size % 60)
}

/** Points of one K-line level between from and until: gan and zhi of its pillar, the level above, the change. */
private fun awakeKline(binding: EnergyBinding, level: String, fromText: String, untilText: String): JSONObject {
    val node = KLINE_LEVELS[level] ?: throw ApiError(400, "awake_kline_level_invalid")
    val from = runCatching { OffsetDateTime.parse(fromText).toInstant() }.getOrNull() ?: throw ApiError(400, "awake_kline_range_invalid")
    val until = runCatching { OffsetDateTime.parse(untilText).toInstant() }.getOrNull() ?: throw ApiError(400, "awake_kline_range_invalid")
    if (!until.isAfter(from) || Duration.between(from, until).toMillis() / node > 2_000) throw ApiError(400, "awake_kline_range_invalid")
    val slot = KLINE_SLOTS.indexOf(level)
    var previous: Double? = null
    val points = generateSequence(Math.floorDiv(from.toEpochMilli() + node - 1, node) * node) { it + node }
        .takeWhile { it <= until.toEpochMilli() }
        .map { at ->
            val time = pillarsAt(Instant.ofEpochMilli(at), binding.place)
            val ganzhi = time.pillars[slot]
            val gan = score(binding, ganzhi[0], "adjacent", time.trueSolar)
            val zhi = score(binding, ganzhi[1], "adjacent", time.trueSolar)
            val above = time.pillars.getOrNull(slot - 1)
            JSONObject()
                .put("t", UTC_SECOND.format(Instant.ofEpochMilli(at)))
                .put("label", ganzhi)
                .put("segment", level)
                .put("gan", gan)
                .put("zhi", zhi)
                .put("topDown", above?.let { JSONObject().put("gan", weight(binding, it[0], "adjacent")).put("zhi", weight(binding, it[1], "adjacent")) } ?: JSONObject.NULL)
                .put("delta", previous?.let { gan - it } ?: JSONObject.NULL)
                .also { previous = gan }
        }.toList()
    return JSONObject().put(
        "series",
        JSONObject()
            .put("level", level)
            .put("effectiveFrom", UTC_SECOND.format(from))
            .put("effectiveUntil", UTC_SECOND.format(until))
            .put("packageId", "akl_" + sha256(binding.key).take(24))
            .put("profileVersion", binding.info.infoRevision)
            .put("points", jsonArray(points))
            .put("downsampled", false)
            .put("userId", binding.account.userId),
    )
}

private fun gzip(bytes: ByteArray): ByteArray =
    ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
