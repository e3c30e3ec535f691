/*
 * Part of the three-end API stand-in (see ThreeEndStandInServer): the Profile routes. Saved
 * profiles (rows with revisions and content hashes), the directory with its roles, joint slots
 * and archive, submitted info revisions with their applications (approved at once, as an
 * operator would), uncertainty flags, and the time engine behind resolve, the ganzhi year options
 * and the ganzhi confirmation: the sexagenary cycle, solar terms from the sun's apparent longitude,
 * true solar time from the birthplace's longitude, and lunar dates from ICU's Chinese calendar.
 * Birthplaces are looked up in the app's own catalog file (src/main/assets, or the folder named
 * by -Dthreeend.standin.assets). Everything is kept per account in StandInAccount.data.
 *
 * Other areas read the user's profile through StandInAccount.activeProfile(); the time engine
 * (pillar, fourPillars, trueSolarOffsetSeconds) and the place catalog below serve them too.
 */
package com.zalvato.threeendapp.standin

import android.icu.util.ChineseCalendar
import android.icu.util.TimeZone
import com.zalvato.threeendapp.core.ThreeEndProfileV3Schema
import com.zalvato.threeendapp.standin.ThreeEndStandInServer.ApiError
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToLong
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

internal const val STEMS = "甲乙丙丁戊己庚辛壬癸"
internal const val BRANCHES = "子丑寅卯辰巳午未申酉戌亥"
internal const val ELEMENTS = "木火土金水"
private const val JOINT_SUFFIX = "（联）"
private val TIME_SOURCES = listOf("公历时间", "农历时间", "干支时间")
private val CONTENT_KEYS = setOf("姓名", "性别", "时间主源", "出生地", "哪一年") + TIME_SOURCES
private val GANZHI_TEXT = Regex("^(..)年(..)月(..)日(..)时$")
private val LUNAR_TEXT = Regex("^(\\d{4})年(闰?)(正|二|三|四|五|六|七|八|九|十|冬|腊)月(\\S{2}) (\\d{2}):(\\d{2})$")
private val LUNAR_MONTHS = listOf("正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊")
private val LUNAR_DAYS = (1..30).map { day ->
    when {
        day <= 10 -> "初" + "一二三四五六七八九十"[day - 1]
        day < 20 -> "十" + "一二三四五六七八九"[day - 11]
        day == 20 -> "二十"
        day < 30 -> "廿" + "一二三四五六七八九"[day - 21]
        else -> "三十"
    }
}
private val MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

private class SavedVersion(val rowKey: String, val saveRevision: Int, val contentHash: String, val content: JSONObject)

private class ProfileRow(val rowKey: String) {
    val versions = mutableListOf<SavedVersion>()
    var role = "ordinary"
    var jointSlot: Int? = null
    var archived = false
    var reviewState = "none"
    val latest: SavedVersion get() = versions.last()
}

private class InfoSnapshot(val revision: Int, val contentHash: String, val content: JSONObject, val applicationId: String, val rowKey: String, val submittedAt: String)

private class GanzhiConfirmation(val ganzhiTime: String, val yearLabel: String, val birthPlace: String)

private class ProfileData {
    val rows = LinkedHashMap<String, ProfileRow>()
    var roleVersion = 1
    val infos = mutableListOf<InfoSnapshot>()
    val replies = HashMap<String, JSONObject>()
    val confirmations = HashMap<String, GanzhiConfirmation>()
    var uncertainRevision = 0
    var uncertain = JSONObject()
    val primary: ProfileRow? get() = rows.values.firstOrNull { !it.archived && it.role == "primary" }
}

private fun StandInAccount.profiles() = data.getOrPut("profile") { ProfileData() } as ProfileData

/** The content of the user's active (submitted and approved) primary profile, or null. */
internal fun StandInAccount.activeProfile(): JSONObject? = synchronized(profiles()) {
    profiles().primary?.takeIf { it.reviewState == "approved" }?.latest?.content?.let { JSONObject(it.toString()) }
}

/** The active profile's resolved birth (four pillars, true solar time, birthplace), or null; the energy routes compute from it. */
internal fun StandInAccount.activeBirth(): JSONObject? = activeProfile()?.let { resolveBirth(it).resolved() }

private fun conflict(code: String): Nothing = throw ApiError(409, code)

internal fun ThreeEndStandInServer.installProfile() {
    fun <T> withProfiles(request: ThreeEndStandInServer.Request, block: (StandInAccount, ProfileData) -> T): T {
        val account = authenticate(request)
        val profiles = account.profiles()
        return synchronized(profiles) { block(account, profiles) }
    }

    /** Answers a request id again with its first answer, so a retried write is applied once. */
    fun once(profiles: ProfileData, request: ThreeEndStandInServer.Request, block: () -> JSONObject): JSONObject {
        val requestId = request.body.optString("requestId").takeIf { it.isNotBlank() } ?: invalid("request_id_required")
        return profiles.replies[requestId] ?: block().also { profiles.replies[requestId] = it }
    }

    routeJson("GET", "/api/three/profile/schema") { request ->
        authenticate(request)
        profileSchema()
    }
    routeJson("GET", "/api/three/profile/uncertainty") { request ->
        withProfiles(request) { _, profiles -> uncertainty(profiles) }
    }
    routeJson("POST", "/api/three/profile/uncertainty") { request ->
        withProfiles(request) { _, profiles ->
            val body = request.body
            // This server knows all six fields, so a body without them is refused as the old form.
            if (UNCERTAINTY_FIELDS.any { body.opt(it) !is Boolean }) invalid("profile_uncertainty_request_invalid")
            val latest = profiles.infos.lastOrNull()?.revision ?: 0
            if (latest == 0 || body.optInt("infoRevision") != latest) conflict("profile_uncertainty_revision_conflict")
            profiles.uncertainRevision = latest
            profiles.uncertain = JSONObject().also { flags -> UNCERTAINTY_FIELDS.forEach { flags.put(it, body.getBoolean(it)) } }
            uncertainty(profiles)
        }
    }
    routeJson("GET", "/api/three/profile/directory") { request ->
        withProfiles(request) { _, profiles ->
            val limit = request.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 100
            val start = request.query["cursor"]?.toIntOrNull() ?: 0
            val listed = profiles.rows.values.filter { !it.archived }
            val page = listed.drop(start).take(limit)
            val next = (start + limit).takeIf { it < listed.size }
            val primary = profiles.primary
            val info = profiles.infos.lastOrNull()
            val groups = JSONObject()
            listed.filter { it.role == "primary" || it.jointSlot != null }.forEach { row ->
                groups.put(if (row.role == "primary") "primary" else "joint${row.jointSlot}", directoryItem(profiles, row))
            }
            JSONObject()
                .put("roleVersion", "rv${profiles.roleVersion}")
                .put("groups", groups)
                .put(
                    "activeProfile",
                    if (primary != null && primary.reviewState == "approved" && info != null) {
                        JSONObject()
                            .put("rowKey", primary.rowKey)
                            .put("applicationId", info.applicationId)
                            .put("infoRevision", info.revision)
                            .put("infoHash", info.contentHash)
                    } else {
                        JSONObject.NULL
                    },
                )
                .put("items", jsonArray(page.map { directoryItem(profiles, it) }))
                .put("page", JSONObject().put("nextCursor", next?.toString() ?: JSONObject.NULL))
                .put("latestInfoRevision", info?.revision ?: 0)
                .put("latestInfoContentHash", info?.contentHash.orEmpty())
        }
    }
    routeJson("POST", "/api/three/profile/directory/role") { request ->
        withProfiles(request) { _, profiles ->
            once(profiles, request) {
                val body = request.body
                if (body.optString("expectedRoleVersion") != "rv${profiles.roleVersion}") conflict("profile_role_version_conflict")
                val row = profiles.rows[body.optString("rowKey")]?.takeUnless { it.archived } ?: throw ApiError(404, "profile_item_not_found")
                val slot = if (body.isNull("jointSlot")) null else body.optInt("jointSlot")
                when {
                    body.optString("profileRole") != "ordinary" || row.role == "primary" -> invalid("profile_role_invalid")
                    slot == null -> row.jointSlot = null
                    slot !in 1..2 -> invalid("profile_joint_slot_invalid")
                    profiles.primary == null -> conflict("profile_joint_requires_primary")
                    profiles.rows.values.any { it !== row && !it.archived && it.jointSlot == slot } -> conflict("profile_joint_slot_taken")
                    else -> row.jointSlot = slot
                }
                profiles.roleVersion++
                JSONObject().put("ok", true).put("roleVersion", "rv${profiles.roleVersion}")
            }
        }
    }
    routeJson("POST", "/api/three/profile/directory/archive") { request ->
        withProfiles(request) { _, profiles ->
            once(profiles, request) {
                val body = request.body
                if (body.optString("expectedRoleVersion") != "rv${profiles.roleVersion}") conflict("profile_role_version_conflict")
                val keys = body.optJSONArray("rowKeys")?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty()
                if (keys.isEmpty()) invalid("profile_archive_empty")
                val rows = keys.map { profiles.rows[it]?.takeUnless { row -> row.archived } ?: throw ApiError(404, "profile_item_not_found") }
                // Only plain ordinary rows may be archived; the primary and joint rows stay.
                if (rows.any { it.role != "ordinary" || it.jointSlot != null }) conflict("profile_archive_ineligible")
                rows.forEach { it.archived = true }
                profiles.roleVersion++
                JSONObject().put("ok", true).put("archived", keys.size).put("roleVersion", "rv${profiles.roleVersion}")
            }
        }
    }
    routeJson("GET", "/api/three/profile/saved/latest") { request ->
        withProfiles(request) { _, profiles ->
            val latest = profiles.primary?.latest
            JSONObject()
                .put("saveRevision", latest?.saveRevision ?: 0)
                .put("contentHash", latest?.contentHash.orEmpty())
                .put("content", latest?.content ?: JSONObject())
        }
    }
    routeJson("GET", "/api/three/profile/saved") { request ->
        withProfiles(request) { _, profiles ->
            val revision = request.query["saveRevision"]?.toIntOrNull() ?: invalid("save_revision_invalid")
            val version = profiles.rows.values.flatMap { it.versions }.firstOrNull { it.saveRevision == revision }
                ?: throw ApiError(404, "saved_profile_not_found")
            savedItem(version)
        }
    }
    routeJson("GET", "/api/three/profile/item") { request ->
        withProfiles(request) { _, profiles ->
            val row = profiles.rows[request.query["rowKey"].orEmpty()]?.takeUnless { it.archived }
                ?: throw ApiError(404, "profile_item_not_found")
            savedItem(row.latest)
        }
    }
    routeJson("GET", "/api/three/profile/info/latest") { request ->
        withProfiles(request) { _, profiles ->
            val info = profiles.infos.lastOrNull()
            JSONObject()
                .put("revision", info?.revision ?: 0)
                .put("contentHash", info?.contentHash.orEmpty())
                .put("content", info?.content ?: JSONObject())
                .put("schemaVersion", ThreeEndProfileV3Schema.VERSION)
                .put("schemaHash", ThreeEndProfileV3Schema.HASH)
        }
    }
    routeJson("GET", "/api/three/profile/history") { request ->
        withProfiles(request) { _, profiles ->
            JSONObject().put(
                "items",
                jsonArray(profiles.infos.reversed().map {
                    JSONObject()
                        .put("revision", it.revision)
                        .put("contentHash", it.contentHash)
                        .put("applicationId", it.applicationId)
                        .put("rowKey", it.rowKey)
                        .put("submittedAt", it.submittedAt)
                }),
            )
        }
    }
    routeJson("POST", "/api/three/profile/resolve") { request ->
        authenticate(request)
        val content = request.body.optJSONObject("content") ?: invalid("my_info_content_invalid")
        val birth = resolveBirth(content)
        JSONObject()
            .put("resolved", birth.resolved())
            .put("displays", birth.displays())
            .put("anchorContext", JSONObject().put("anchorContextId", anchorContextId(birth)))
    }
    routeJson("POST", "/api/three/profile/ganzhi/year-options") { request ->
        authenticate(request)
        val pillars = ganzhiPillars(request.body.optString("ganzhiTime"))
        JSONObject().put(
            "options",
            jsonArray(yearsFor(pillars[0]).map { year ->
                JSONObject().put("year", year).put("ganzhi", pillars[0]).put("yearLabel", "$year（${pillars[0]}）")
            }),
        )
    }
    routeJson("POST", "/api/three/profile/ganzhi/confirm") { request ->
        withProfiles(request) { _, profiles ->
            val body = request.body
            val ganzhiTime = body.optString("ganzhiTime")
            val year = body.optInt("selectedYear")
            val place = location(body.optString("birthPlace"))
            val birth = searchGanzhi(ganzhiPillars(ganzhiTime), year, place)
            val confirmationId = "gc_" + UUID.randomUUID().toString().replace("-", "")
            profiles.confirmations[confirmationId] = GanzhiConfirmation(ganzhiTime, birth.yearLabel, place.name)
            JSONObject()
                .put("match", JSONObject(birth.resolved().getJSONObject("yearAxis").toString()).put("ganzhi", birth.pillars[0]))
                .put("resolved", birth.resolved())
                .put("displays", birth.displays())
                .put("ganzhiConfirmationId", confirmationId)
                .put("anchorContext", JSONObject().put("anchorContextId", anchorContextId(birth)))
        }
    }
    routeJson("POST", "/api/three/profile/save") { request ->
        withProfiles(request) { account, profiles ->
            once(profiles, request) {
                val body = request.body
                val row = profiles.primary ?: ProfileRow(newRowKey()).also { profiles.rows[it.rowKey] = it }
                val version = save(account, profiles, row, body, body.optInt("baseSaveRevision"), body.optString("baseContentHash"))
                savedItem(version).put("ok", true)
            }
        }
    }
    routeJson("POST", "/api/three/profile/save-and-submit") { request ->
        withProfiles(request) { account, profiles ->
            once(profiles, request) {
                val body = request.body
                val requestedRole = body.optString("requestedProfileRole").takeUnless { body.isNull("requestedProfileRole") }
                val requestedSlot = if (body.isNull("requestedJointSlot")) null else body.optInt("requestedJointSlot")
                val rowKey = body.optString("rowKey")
                val existing = if (rowKey.isBlank()) null else profiles.rows[rowKey]?.takeUnless { it.archived }
                    ?: throw ApiError(404, "profile_item_not_found")
                // Only the primary row's structured content may be changed after it was saved.
                if (existing != null && existing.role != "primary") throw ApiError(403, "profile_edit_not_allowed")
                val becomesPrimary = existing?.role == "primary" || requestedRole == "primary"
                if (requestedRole == "primary" && existing == null && profiles.primary != null) conflict("profile_primary_exists")
                if (requestedSlot != null && (requestedSlot !in 1..2 || becomesPrimary)) invalid("profile_joint_slot_invalid")
                if (requestedSlot != null && profiles.rows.values.any { !it.archived && it.jointSlot == requestedSlot }) conflict("profile_joint_slot_taken")
                if (becomesPrimary) requireInfoBase(profiles, body.optInt("baseInfoRevision"), body.optString("baseInfoContentHash"))
                val row = existing ?: ProfileRow(newRowKey())
                val version = save(account, profiles, row, body, body.optInt("baseSaveRevision"), body.optString("baseSaveContentHash"))
                if (existing == null) {
                    profiles.rows[row.rowKey] = row
                    if (requestedRole == "primary") row.role = "primary"
                    row.jointSlot = requestedSlot
                    profiles.roleVersion++
                }
                val answer = savedItem(version).put("ok", true).put("profileRole", row.role).put("jointSlot", row.jointSlot ?: JSONObject.NULL)
                if (row.role == "primary") answer.put("application", submit(account, profiles, row, version))
                answer
            }
        }
    }
    routeJson("POST", "/api/three/profile/submit-saved") { request ->
        withProfiles(request) { account, profiles ->
            once(profiles, request) {
                val body = request.body
                val row = profiles.rows[body.optString("rowKey")]?.takeUnless { it.archived } ?: throw ApiError(404, "profile_item_not_found")
                if (row.role != "primary") throw ApiError(403, "profile_submit_not_allowed")
                val version = row.latest
                if (version.saveRevision != body.optInt("saveRevision") || version.contentHash != body.optString("contentHash")) {
                    conflict("saved_profile_changed_while_editing")
                }
                requireInfoBase(profiles, body.optInt("baseInfoRevision"), body.optString("baseInfoContentHash"))
                JSONObject().put("ok", true).put("application", submit(account, profiles, row, version))
            }
        }
    }
    routeJson("POST", "/api/three/profile/submit") { request ->
        withProfiles(request) { account, profiles ->
            once(profiles, request) {
                val body = request.body
                requireInfoBase(profiles, body.optInt("baseRevision"), body.optString("baseContentHash"))
                val row = profiles.primary ?: ProfileRow(newRowKey()).also {
                    it.role = "primary"
                    profiles.rows[it.rowKey] = it
                    profiles.roleVersion++
                }
                val base = row.versions.lastOrNull()
                val version = save(account, profiles, row, body, base?.saveRevision ?: 0, base?.contentHash.orEmpty())
                JSONObject().put("ok", true).put("application", submit(account, profiles, row, version))
            }
        }
    }
    routeJson("POST", "/api/three/profile/joint-analysis") { request ->
        withProfiles(request) { account, profiles ->
            val body = request.body
            if (body.optString("userId") != account.userId) throw ApiError(403, "joint_analysis_user_mismatch")
            val sides = listOf("left", "right").map { side ->
                val reference = body.optJSONObject(side) ?: invalid("joint_analysis_reference_invalid")
                val row = profiles.rows[reference.optString("rowKey")]?.takeUnless { it.archived } ?: conflict("profile_reference_changed")
                val latest = row.latest
                if (latest.saveRevision != reference.optInt("saveRevision") || latest.contentHash != reference.optString("contentHash")) {
                    conflict("profile_reference_changed")
                }
                latest
            }
            jointAnalysis(account, sides[0], sides[1])
        }
    }
}

private val UNCERTAINTY_FIELDS = listOf("birthYear", "birthMonth", "birthDay", "birthTime", "birthPlace", "location")

private fun uncertainty(profiles: ProfileData): JSONObject {
    val revision = profiles.infos.lastOrNull()?.revision ?: 0
    // Flags belong to the info revision they were reported for; a newer submission starts clear.
    val flags = if (profiles.uncertainRevision == revision) profiles.uncertain else JSONObject()
    val uncertain = JSONObject().also { out -> UNCERTAINTY_FIELDS.forEach { out.put(it, flags.optBoolean(it, false)) } }
    val awaiting = UNCERTAINTY_FIELDS.any { uncertain.getBoolean(it) }
    return JSONObject()
        .put("ok", true)
        .put("infoRevision", revision)
        .put("uncertain", uncertain)
        .put("supplements", JSONObject())
        .put("state", if (awaiting) "awaiting_supplement" else "none")
}

private fun newRowKey() = "row_" + UUID.randomUUID().toString().replace("-", "").take(20)

private fun savedItem(version: SavedVersion) = JSONObject()
    .put("rowKey", version.rowKey)
    .put("saveRevision", version.saveRevision)
    .put("contentHash", version.contentHash)
    .put("content", JSONObject(version.content.toString()))
    .put("schemaVersion", ThreeEndProfileV3Schema.VERSION)
    .put("schemaHash", ThreeEndProfileV3Schema.HASH)

private fun requireInfoBase(profiles: ProfileData, revision: Int, hash: String) {
    val info = profiles.infos.lastOrNull()
    if (revision != (info?.revision ?: 0) || hash != info?.contentHash.orEmpty()) conflict("my_info_base_conflict")
}

/** Stores [body]'s content as the row's next version, after the same checks the app's schema names. */
private fun save(account: StandInAccount, profiles: ProfileData, row: ProfileRow, body: JSONObject, baseRevision: Int, baseHash: String): SavedVersion {
    val content = body.optJSONObject("content") ?: invalid("my_info_content_invalid")
    validateContent(content)
    val base = row.versions.lastOrNull()
    if (baseRevision != (base?.saveRevision ?: 0) || baseHash != base?.contentHash.orEmpty()) conflict("saved_profile_base_conflict")
    val hash = sha256(canonical(content))
    // The same content saved again keeps its revision.
    if (base != null && base.contentHash == hash) return base
    // New or changed ganzhi facts (pillars, year, birthplace) need the server's confirmation of them.
    val ganzhiFacts = listOf("时间主源", "干支时间", "哪一年", "出生地")
    if (content.getString("时间主源") == "干支时间" && ganzhiFacts.any { base?.content?.optString(it) != content.optString(it) }) {
        val confirmation = profiles.confirmations[body.optString("ganzhiConfirmationId")]
        if (confirmation == null || confirmation.ganzhiTime != content.optString("干支时间") ||
            confirmation.yearLabel != content.optString("哪一年") || confirmation.birthPlace != content.optString("出生地")
        ) {
            conflict("ganzhi_confirmation_required")
        }
    }
    account.latestSaveRevision++
    return SavedVersion(row.rowKey, account.latestSaveRevision, hash, JSONObject(content.toString())).also { row.versions += it }
}

/** A new info revision from a saved version, approved at once; it becomes the account's application. */
private fun submit(account: StandInAccount, profiles: ProfileData, row: ProfileRow, version: SavedVersion): JSONObject {
    val current = profiles.infos.lastOrNull()
    val info = if (current != null && current.contentHash == version.contentHash && current.rowKey == row.rowKey) {
        current
    } else {
        InfoSnapshot(
            revision = (current?.revision ?: 0) + 1,
            contentHash = version.contentHash,
            content = JSONObject(version.content.toString()),
            applicationId = "ia_" + UUID.randomUUID().toString().replace("-", "").take(16),
            rowKey = row.rowKey,
            submittedAt = serverTime(),
        ).also { profiles.infos += it }
    }
    row.reviewState = "approved"
    account.infoApplication = StandInAccount.InfoApplication(info.applicationId, info.revision, info.contentHash, Instant.parse(info.submittedAt))
    return JSONObject()
        .put("applicationId", info.applicationId)
        .put("revision", info.revision)
        .put("contentHash", info.contentHash)
        .put("state", "approved")
}

private fun validateContent(content: JSONObject) {
    val keys = content.keys().asSequence().toList()
    if (keys.size > 40 || content.toString().toByteArray().size > 65536) invalid("my_info_content_too_large")
    if (keys.any { it !in CONTENT_KEYS || content.opt(it) !is String || content.getString(it).length > 2000 }) invalid("my_info_content_invalid")
    listOf("姓名", "性别", "时间主源", "出生地").forEach { if (content.optString(it).isBlank()) invalid("my_info_content_invalid") }
    val source = content.getString("时间主源")
    if (source !in TIME_SOURCES) invalid("my_info_content_invalid")
    // Only the chosen time source is submitted; 哪一年 goes with the ganzhi source alone.
    if (TIME_SOURCES.any { (it == source) != content.has(it) } || content.has("哪一年") != (source == "干支时间")) {
        invalid("my_info_content_invalid")
    }
    location(content.getString("出生地"))
    resolveBirth(content)
}

private fun directoryItem(profiles: ProfileData, row: ProfileRow): JSONObject {
    val content = row.latest.content
    val joint = row.jointSlot
    val primary = profiles.primary
    val item = JSONObject()
        .put("rowKey", row.rowKey)
        .put("displayName", content.getString("姓名") + if (joint != null) JOINT_SUFFIX else "")
        .put("gender", content.getString("性别"))
        .put("birthPlace", content.getString("出生地"))
        .put("profileRole", row.role)
        .put("isActive", row.role == "primary" && row.reviewState == "approved")
        .put("reviewState", row.reviewState)
    when {
        row.role == "primary" -> item
            .put("roleCode", "primary").put("jointSlot", JSONObject.NULL).put("canEditStructuredConfig", true)
            .put("heavyComputationEligible", true).put("slot", "primary").put("capability", "primary-structured-config-owner")
            .put("roleLabel", "主用户").put("primaryConfigRef", JSONObject.NULL)
        joint != null && primary != null -> item
            .put("roleCode", "joint_$joint").put("jointSlot", joint).put("canEditStructuredConfig", false)
            .put("heavyComputationEligible", true).put("slot", "joint$joint").put("capability", "joint-inherits-primary-published-config")
            .put("roleLabel", "联合$joint")
            .put(
                "primaryConfigRef",
                JSONObject().put("rowKey", primary.rowKey).put("saveRevision", primary.latest.saveRevision).put("contentHash", primary.latest.contentHash),
            )
        else -> item
            .put("roleCode", "ordinary").put("jointSlot", JSONObject.NULL).put("canEditStructuredConfig", false)
            .put("heavyComputationEligible", false).put("slot", JSONObject.NULL).put("capability", "ordinary-storage-only")
            .put("roleLabel", "普通用户").put("primaryConfigRef", JSONObject.NULL)
    }
    return item
}

// -- Places --------------------------------------------------------------------------------------

internal class Place(val name: String, val latitude: Double, val longitude: Double, val zone: ZoneId)

/** The app's place catalog (src/main/assets, or the folder named by -Dthreeend.standin.assets). */
internal val places: Map<String, Place> by lazy {
    val folder = System.getProperty("threeend.standin.assets") ?: "src/main/assets"
    File(folder, "china_locations_v2026.tsv").readLines(Charsets.UTF_8)
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split('\t') }
        .associate { f -> "${f[1]}·${f[3]}·${f[5]}" to Place("${f[1]}·${f[3]}·${f[5]}", f[6].toDouble(), f[7].toDouble(), ZoneId.of(f[8])) }
}

private fun location(name: String): Place = places[name] ?: invalid("birth_place_unknown")

// -- Time engine ---------------------------------------------------------------------------------

internal fun pillar(index: Int) = "${STEMS[index % 10]}${BRANCHES[index % 12]}"

/** The five-element index (木火土金水) of a stem or branch. */
internal fun element(glyph: Char): Int = if (glyph in STEMS) STEMS.indexOf(glyph) / 2 else BRANCH_ELEMENTS[BRANCHES.indexOf(glyph)]

private val BRANCH_ELEMENTS = intArrayOf(4, 2, 0, 0, 2, 1, 1, 2, 3, 3, 2, 4)

private fun cycleIndex(ganzhi: String): Int = (0 until 60).firstOrNull { pillar(it) == ganzhi } ?: invalid("profile_ganzhi_pillars_incomplete")

private fun yearGanzhi(year: Int) = pillar(Math.floorMod(year - 4, 60))

private fun yearsFor(ganzhi: String): List<Int> = (2200 downTo 1700).filter { yearGanzhi(it) == ganzhi }

private fun ganzhiPillars(text: String): List<String> {
    val match = GANZHI_TEXT.matchEntire(text) ?: invalid("profile_ganzhi_four_pillars_required")
    return match.groupValues.drop(1).onEach { cycleIndex(it) }
}

private fun degrees(value: Double) = ((value % 360.0) + 360.0) % 360.0

/** The sun's apparent ecliptic longitude in degrees (low-precision solar coordinates). */
private fun sunLongitude(instant: Instant): Double {
    val t = (instant.toEpochMilli() / 86_400_000.0 + 2440587.5 - 2451545.0) / 36525.0
    val l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t
    val m = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t)
    val c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * sin(m) + (0.019993 - 0.000101 * t) * sin(2 * m) + 0.000289 * sin(3 * m)
    val omega = Math.toRadians(125.04 - 1934.136 * t)
    return degrees(l0 + c - 0.00569 - 0.00478 * sin(omega))
}

/** Seconds from standard to true solar time at [longitude] on that date (equation of time included). */
internal fun trueSolarOffsetSeconds(standard: LocalDateTime, longitude: Double, zone: ZoneId): Long {
    val meridian = zone.rules.getOffset(standard.atZone(zone).toInstant()).totalSeconds / 240.0
    val b = Math.toRadians((360.0 / 365.0) * (standard.dayOfYear - 81.0))
    val equationOfTime = 9.87 * sin(2 * b) - 7.53 * cos(b) - 1.5 * sin(b)
    return ((4.0 * (longitude - meridian) + equationOfTime) * 60.0).roundToLong()
}

private class Birth(val place: Place, val standard: LocalDateTime, val trueSolar: LocalDateTime, val pillars: List<String>, val yearLabel: String) {
    val lunar: String get() = lunarText(standard, place.zone)

    fun resolved(): JSONObject {
        val cycle = cycleIndex(pillars[0])
        return JSONObject()
            .put("yearAxis", JSONObject().put("yearLabel", yearLabel).put("year", yearLabel.take(4).toInt())
                .put("xunStartYear", yearLabel.take(4).toInt() - cycle % 10).put("xunEndYear", yearLabel.take(4).toInt() - cycle % 10 + 9)
                .put("xunIndex", cycle % 10))
            .put("yearGanzhi", pillars[0])
            .put("monthGanzhi", pillars[1])
            .put("dayGanzhi", pillars[2])
            .put("hourGanzhi", pillars[3])
            .put("candidateStandardTime", standard.format(STAMP))
            .put("trueSolarTime", trueSolar.format(STAMP))
            .put("gregorian", standard.format(MINUTE))
            .put("birthPlace", place.name)
    }

    fun displays(): JSONObject = JSONObject()
        .put("gregorian", standard.format(MINUTE))
        .put("lunar", lunar)
        .put("ganzhi", JSONObject().put("text", "${pillars[0]}年${pillars[1]}月${pillars[2]}日${pillars[3]}时").put("selectedYear", yearLabel))
}

private fun anchorContextId(birth: Birth) = "ac_" + sha256(birth.place.name + "|" + birth.standard.format(STAMP)).take(24)

private fun birthAt(standard: LocalDateTime, place: Place): Birth {
    val trueSolar = standard.plusSeconds(trueSolarOffsetSeconds(standard, place.longitude, place.zone))
    val (year, pillars) = fourPillars(trueSolar, standard.atZone(place.zone).toInstant())
    return Birth(place, standard, trueSolar, pillars, "$year（${pillars[0]}）")
}

/**
 * The pillar year and the four pillars of [trueSolar] ([instant] gives the sun's longitude): the year
 * turns at 立春, the months at the twelve 节, the day at 23:00 true solar time.
 */
internal fun fourPillars(trueSolar: LocalDateTime, instant: Instant): Pair<Int, List<String>> {
    val longitude = sunLongitude(instant)
    val year = if (trueSolar.monthValue <= 2 && longitude in 250.0..315.0) trueSolar.year - 1 else trueSolar.year
    val yearIndex = Math.floorMod(year - 4, 60)
    val month = floor(degrees(longitude - 315.0) / 30.0).toInt()
    val monthStem = ((yearIndex % 10) % 5 * 2 + 2 + month) % 10
    val monthIndex = (0 until 60).first { it % 10 == monthStem && it % 12 == (month + 2) % 12 }
    val day = if (trueSolar.hour >= 23) trueSolar.toLocalDate().plusDays(1) else trueSolar.toLocalDate()
    val dayIndex = Math.floorMod(day.toEpochDay() + 2440588 + 49, 60L).toInt()
    val hourBranch = ((trueSolar.hour + 1) / 2) % 12
    val hourStem = ((dayIndex % 10) % 5 * 2 + hourBranch) % 10
    val hourIndex = (0 until 60).first { it % 10 == hourStem && it % 12 == hourBranch }
    return year to listOf(pillar(yearIndex), pillar(monthIndex), pillar(dayIndex), pillar(hourIndex))
}

/** The first moment in the pillar-year [year] whose four pillars are [pillars], at the start of the hour pillar. */
private fun searchGanzhi(pillars: List<String>, year: Int, place: Place): Birth {
    if (year !in 1700..2200 || yearGanzhi(year) != pillars[0]) conflict("ganzhi_selected_year_mismatch")
    val hourBranch = BRANCHES.indexOf(pillars[3][1])
    // 子 is taken at 00:00 so the day pillar stays the calendar day's.
    val hour = if (hourBranch == 0) 0 else hourBranch * 2 - 1
    var date = LocalDate.of(year, 1, 20)
    while (date.isBefore(LocalDate.of(year + 1, 2, 20))) {
        val trueSolar = date.atTime(hour, 0)
        val standard = trueSolar.minusSeconds(trueSolarOffsetSeconds(trueSolar, place.longitude, place.zone))
        val birth = birthAt(standard, place)
        if (birth.pillars == pillars) return birth
        date = date.plusDays(1)
    }
    conflict("profile_ganzhi_pillars_mismatch")
}

private fun resolveBirth(content: JSONObject): Birth {
    val place = location(content.optString("出生地"))
    return when (content.optString("时间主源")) {
        "公历时间" -> {
            val standard = runCatching { LocalDateTime.parse(content.optString("公历时间"), MINUTE) }.getOrNull() ?: invalid("my_info_gregorian_time_invalid")
            if (standard.year !in 1700..2100) invalid("my_info_gregorian_time_invalid")
            birthAt(standard, place)
        }
        "农历时间" -> birthAt(lunarToStandard(content.optString("农历时间"), place.zone), place)
        "干支时间" -> {
            val year = Regex("^(\\d{4})（").find(content.optString("哪一年"))?.groupValues?.get(1)?.toInt() ?: invalid("profile_ganzhi_year_required")
            searchGanzhi(ganzhiPillars(content.optString("干支时间")), year, place)
        }
        else -> invalid("my_info_time_source_invalid")
    }
}

private fun chineseCalendar(zone: ZoneId) = ChineseCalendar(TimeZone.getTimeZone(zone.id))

private fun lunarToStandard(text: String, zone: ZoneId): LocalDateTime {
    val match = LUNAR_TEXT.matchEntire(text) ?: invalid("my_info_lunar_time_invalid")
    val (year, leap, month, day, hour, minute) = match.destructured
    val dayNumber = LUNAR_DAYS.indexOf(day) + 1
    val calendar = chineseCalendar(zone).apply {
        clear()
        set(ChineseCalendar.EXTENDED_YEAR, year.toInt() + 2637)
        set(ChineseCalendar.MONTH, LUNAR_MONTHS.indexOf(month))
        set(ChineseCalendar.IS_LEAP_MONTH, if (leap.isEmpty()) 0 else 1)
        set(ChineseCalendar.DAY_OF_MONTH, dayNumber)
    }
    val date = Instant.ofEpochMilli(calendar.timeInMillis).atZone(zone).toLocalDate()
    // ICU rolls an impossible date (a missing leap month, day 30 of a short month) into another one.
    if (dayNumber == 0 || lunarText(date.atTime(hour.toInt(), minute.toInt()), zone) != text) invalid("my_info_lunar_time_invalid")
    return date.atTime(hour.toInt(), minute.toInt())
}

private fun lunarText(standard: LocalDateTime, zone: ZoneId): String {
    val calendar = chineseCalendar(zone).apply { timeInMillis = standard.toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli() + 43_200_000 }
    val leap = if (calendar.get(ChineseCalendar.IS_LEAP_MONTH) == 1) "闰" else ""
    return "${calendar.get(ChineseCalendar.EXTENDED_YEAR) - 2637}年$leap${LUNAR_MONTHS[calendar.get(ChineseCalendar.MONTH)]}月" +
        "${LUNAR_DAYS[calendar.get(ChineseCalendar.DAY_OF_MONTH) - 1]} ${standard.format(DateTimeFormatter.ofPattern("HH:mm"))}"
}

// -- Joint analysis ------------------------------------------------------------------------------

private val ZODIAC = "鼠牛虎兔龙蛇马羊猴鸡狗猪"

private fun jointColumn(birth: Birth, code: String): JSONObject {
    fun item(title: String, body: String) = JSONObject().put("title", title).put("body", body)
    val counts = IntArray(5).also { counts -> birth.pillars.forEach { counts[element(it[0])]++; counts[element(it[1])]++ } }
    return when (code) {
        "pillars" -> JSONObject()
            .put("summary", birth.pillars.joinToString(" "))
            .put("items", jsonArray(listOf("年柱", "月柱", "日柱", "时柱").mapIndexed { index, title ->
                item(title, "${birth.pillars[index]}（${ELEMENTS[element(birth.pillars[index][0])]}${ELEMENTS[element(birth.pillars[index][1])]}）")
            }))
        "elements" -> JSONObject()
            .put("summary", ELEMENTS.indices.joinToString(" ") { "${ELEMENTS[it]}${counts[it]}" })
            .put(
                "items",
                jsonArray(listOf(
                    item("日主", "${birth.pillars[2][0]}${ELEMENTS[element(birth.pillars[2][0])]}"),
                    item("", "缺：" + ELEMENTS.indices.filter { counts[it] == 0 }.joinToString("、") { ELEMENTS[it].toString() }.ifEmpty { "无" }),
                )),
            )
        else -> JSONObject()
            .put("summary", birth.standard.format(MINUTE))
            .put(
                "items",
                jsonArray(listOf(
                    item("农历", birth.lunar),
                    item("真太阳时", birth.trueSolar.format(MINUTE)),
                    item("生肖", ZODIAC[BRANCHES.indexOf(birth.pillars[0][1])].toString()),
                )),
            )
    }
}

private fun relation(a: Int, b: Int): String = when (Math.floorMod(b - a, 5)) {
    0 -> "同为${ELEMENTS[a]}"
    1 -> "${ELEMENTS[a]}生${ELEMENTS[b]}"
    2 -> "${ELEMENTS[a]}克${ELEMENTS[b]}"
    3 -> "${ELEMENTS[b]}克${ELEMENTS[a]}"
    else -> "${ELEMENTS[b]}生${ELEMENTS[a]}"
}

private fun jointAnalysis(account: StandInAccount, left: SavedVersion, right: SavedVersion): JSONObject {
    val births = listOf(left, right).map { resolveBirth(it.content) }
    val (a, b) = births
    val dayA = a.pillars[2][0]
    val dayB = b.pillars[2][0]
    val yearA = BRANCHES.indexOf(a.pillars[0][1])
    val yearB = BRANCHES.indexOf(b.pillars[0][1])
    val branchRelation = when {
        yearA == yearB -> "同支"
        (yearA + yearB) % 12 == 1 -> "六合"
        Math.abs(yearA - yearB) == 6 -> "相冲"
        yearA % 4 == yearB % 4 -> "三合"
        else -> "无合冲"
    }
    val stemRelation = if (Math.abs(STEMS.indexOf(dayA) - STEMS.indexOf(dayB)) == 5) "五合（$dayA$dayB）" else relation(element(dayA), element(dayB))
    fun counts(birth: Birth) = IntArray(5).also { counts -> birth.pillars.forEach { counts[element(it[0])]++; counts[element(it[1])]++ } }
    val countsA = counts(a)
    val countsB = counts(b)
    val complement = ELEMENTS.indices.mapNotNull { index ->
        when {
            countsA[index] == 0 && countsB[index] > 0 -> "A缺${ELEMENTS[index]}，B有${countsB[index]}"
            countsB[index] == 0 && countsA[index] > 0 -> "B缺${ELEMENTS[index]}，A有${countsA[index]}"
            else -> null
        }
    }.joinToString("；").ifEmpty { "无互补" }
    fun binding(version: SavedVersion) = JSONObject()
        .put("rowKey", version.rowKey)
        .put("saveRevision", version.saveRevision)
        .put("contentHash", version.contentHash)
        .put("displayName", version.content.getString("姓名"))
        .put("gender", version.content.getString("性别"))
        .put("birthPlace", version.content.getString("出生地"))
    val sections = listOf("pillars" to "四柱", "elements" to "五行", "birth" to "出生").map { (code, title) ->
        JSONObject().put("code", code).put("title", title).put("left", jointColumn(a, code)).put("right", jointColumn(b, code))
    }
    val projection = JSONObject()
        .put("standardId", "three-end-joint-analysis")
        .put("contractVersion", "joint-analysis-v1")
        .put("analysisId", "ja_" + sha256(left.contentHash + right.contentHash).take(24))
        .put("requestId", "jr_" + UUID.randomUUID().toString().replace("-", ""))
        .put("userId", account.userId)
        .put("generatedAt", serverTime())
        .put("left", binding(left))
        .put("right", binding(right))
        .put("sections", jsonArray(sections))
        .put(
            "pairSection",
            JSONObject().put("title", "双人关系").put(
                "items",
                jsonArray(listOf(
                    JSONObject().put("title", "日主").put("body", "A ${dayA}${ELEMENTS[element(dayA)]} · B ${dayB}${ELEMENTS[element(dayB)]}：$stemRelation"),
                    JSONObject().put("title", "年支").put("body", "${BRANCHES[yearA]}${ZODIAC[yearA]}与${BRANCHES[yearB]}${ZODIAC[yearB]}：$branchRelation"),
                    JSONObject().put("title", "五行互补").put("body", complement),
                )),
            ),
        )
    return projection.put("contentHash", sha256(canonical(projection)))
}

// -- Schema --------------------------------------------------------------------------------------

private fun profileSchema(): JSONObject = JSONObject()
    .put("schemaVersion", ThreeEndProfileV3Schema.VERSION)
    .put("schemaHash", ThreeEndProfileV3Schema.HASH)
    .put("mode", "distribution-profile")
    .put("encoding", "utf-8-json-object-string-values")
    .put("commonFields", JSONArray(listOf("姓名", "性别", "时间主源")))
    .put("timeSources", JSONObject().also { sources -> TIME_SOURCES.forEach { sources.put(it, it) } })
    .put("sourceSpecificSubmission", true)
    .put("ganzhiFields", JSONArray(listOf("哪一年")))
    .put("birthLocationFields", JSONArray(listOf("出生地")))
    .put("serverManagedFields", JSONArray(listOf("信息编号", "informationId", "informationNumber", "rowKey")))
    .put("serverNumberPolicy", "issued-once-never-user-submitted")
    .put("directoryIdentity", "opaque-row-key-not-visible-information-number")
    .put(
        "removedV2UserFields",
        JSONArray(listOf(
            "真太阳时", "出生时区", "出生地点来源", "出生行政码", "出生地点", "出生省", "出生市", "出生区县", "出生纬度", "出生经度",
            "当前地点", "当前纬度", "当前经度", "当前时区", "当前地点来源", "干支对应年份", "年柱边界",
        )),
    )
    .put("yearMapping", "stem=(year-4)%10;branch=(year-4)%12;1984=甲子")
    .put("yearLabelTemplate", "{year}（{ganzhi}）")
    .put(
        "timeInputRules",
        JSONObject()
            .put("gregorian", JSONObject().put("inputFormat", "yyyy-MM-dd HH:mm").put("canonicalFormat", "yyyy-MM-dd'T'HH:mm:00").put("minimumYear", 1700).put("maximumYear", 2100))
            .put(
                "lunar",
                JSONObject()
                    .put("format", "yyyy年[闰]月名日名 HH:mm")
                    .put("minimumYear", 1900)
                    .put("maximumYear", 2100)
                    .put("monthDayAuthority", "A483:CalendarDisplayHelper+ICU-ChineseCalendar")
                    .put("timeAxisAuthority", "A483:12-shichen-starts+12-ten-minute-ke")
                    .put("shichenStartHours", JSONArray(listOf(23, 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21)))
                    .put("keCountPerShichen", 12)
                    .put("minutesPerKe", 10),
            ),
    )
    .put(
        "ganzhiYearSelection",
        JSONObject()
            .put("authority", "A483:ComprehensiveActivity.matchingGanzhiYears")
            .put("minimumYear", 1700)
            .put("maximumYear", 2200)
            .put("recurrenceYears", 60)
            .put("optionIdentity", "selectedYear")
            .put("optionLabelTemplate", "{year}（{ganzhi}）")
            .put("selectionMode", "explicit-matching-year-after-pillar-confirm"),
    )
    .put(
        "ganzhiResolution",
        JSONObject()
            .put("authority", "A483:GanzhiTimeEngine.derive(raw-true-solar)")
            .put("ziHourBoundary", "true-solar-23:00")
            .put("yearPillarRule", "A483:GanzhiTimeEngine.yearGanzhi-after-adjustForZiHour")
            .put("monthPillarRule", "A483:GanzhiTimeEngine.solarMonthRanges")
            .put("candidateSearchAuthority", "A483:ComprehensiveActivity.searchGanzhiCandidates+GanzhiTimeEngine.solarMonthRanges"),
    )
    .put(
        "locationCatalog",
        JSONObject()
            .put("schema", "china_locations_v2026_1")
            .put("sha256", "4ea481533834227c565d94c3349a3ac5ecbafe27851ad92a2b7a0f62efa6247e")
            .put("minimumEntries", 2900),
    )
    .put(
        "normalizationPolicy",
        JSONObject()
            .put("deterministicOnly", true)
            .put("neverChanges", JSONArray(listOf("姓名事实", "性别意图", "出生事实", "时间主源")))
            .put("ambiguousInput", "requires-user-confirmation"),
    )
    .put(
        "resolution",
        JSONObject()
            .put("rawFact", "single-selected-time-source-only")
            .put("displaySets", JSONArray(listOf("gregorian", "lunar", "ganzhi")))
            .put("derivedValues", "read-only-server-result")
            .put("authority", "server-approved-engine-only"),
    )
    .put(
        "legacyReadableSchemas",
        JSONArray(listOf("distribution-profile-v4", "distribution-profile-v3", "distribution-profile-v2", "user-key-value-v1", "user-key-value-v1-draft", "legacy-v0")),
    )
    .put(
        "snapshotRules",
        JSONObject()
            .put("immutableRevision", true)
            .put("contentHashRequired", true)
            .put("migrationCreatesNewRevision", true)
            .put("automaticMigration", false),
    )
    .put("maxFields", 40)
    .put("maxFieldLength", 2000)
    .put("maxProfileBytes", 65536)
