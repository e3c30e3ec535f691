package com.zalvato.threeendapp.core

import android.content.Context
import android.content.SharedPreferences

import com.zalvato.threeendapp.ui.flame2.AwakeFlame2DataBridge

import org.json.JSONArray
import org.json.JSONObject

/**
 * 用户 flame baseline 记录能力。
 *
 * status 返回 flameBaseline（layer/axis/mode/version/clientSelectable）。
 *
 * 硬约束：
 * - 只在 clientSelectable=true 且会员 active 时才视为可读；
 * - 按 userId 隔离（换账号/登出不串用户）；
 * - 非法值回退安全默认，不直接 crash。
 */
object ThreeEndFlameBaseline {

    const val PREFS = "three_end_flame_baseline_v1"
    private const val KEY_USER = "user_id"
    private const val KEY_ALLOWED = "allowed"
    private const val KEY_LAYER = "layer"
    private const val KEY_AXIS = "axis"
    private const val KEY_MODE = "mode"
    private const val KEY_FOCUS = "focus_zone"
    private const val KEY_FOCUS_OPTIONS = "focus_zone_options"

    private val LAYERS = setOf("month", "day", "hour", "ke")
    private val AXES = setOf("stem", "branch")
    private val MODES = setOf("adjacent", "ke_chain")

    val FOCUS_ZONES: List<String> = listOf("year", "month", "day")
    const val FOCUS_DEFAULT = "day"

    /** 安全默认（交互默认）。 */
    val DEFAULT = Selection(layer = "ke", axis = "stem", mode = "ke_chain")

    /** status 返回的 flame baseline 值。 */
    data class Value(
        val layer: String,
        val axis: String,
        val mode: String,
        val version: Int,
        val clientSelectable: Boolean,
        /** 缺省/非法回退 day-only。 */
        val focus: Focus = Focus(),
    )

    /** Focus-navigation metadata. */
    data class Focus(
        val zone: String = FOCUS_DEFAULT,
        val options: List<String> = listOf(FOCUS_DEFAULT),
    )

    /** 可交互的 layer/axis/mode。 */
    data class Selection(val layer: String, val axis: String, val mode: String)

    /**
     * 解析 status.flameBaseline；字段缺失/非法返回 null（调用方回退安全默认）。
     * 未知 layer 直接判无效。
     */
    @JvmStatic
    fun fromStatus(result: JSONObject): Value? {
        val b = result.opt("flameBaseline") as? JSONObject ?: return null
        val layer = (b.opt("layer") as? String)?.takeIf { it in LAYERS } ?: return null
        val axis = (b.opt("axis") as? String)?.takeIf { it in AXES } ?: return null
        val mode = (b.opt("mode") as? String)?.takeIf { it in MODES } ?: return null
        // Only an Int-typed value passes, so a fractional or string version rejects the whole
        // baseline.
        val version = (b.opt("version") as? Int)?.takeIf { it >= 0 } ?: return null
        val clientSelectable = b.opt("clientSelectable") as? Boolean ?: return null
        // Focus fields are optional: absent or invalid -> day-only
        // fallback (does not invalidate the flame baseline itself).
        val focus = focusFrom(b)
        return Value(layer, axis, mode, version, clientSelectable, focus)
    }

    /** Parses focus metadata; missing/invalid collapses to day-only fallback. */
    private fun focusFrom(b: JSONObject): Focus {
        val arr: JSONArray = b.optJSONArray("focusZoneOptions") ?: return Focus()
        val zone = b.opt("focusZone") as? String
        val raw = (0 until arr.length()).map { arr.opt(it) as? String }
        return focusOf(zone, raw)
    }

    /** Filters unknown options; falls back to day-only when invalid. */
    private fun focusOf(zone: String?, options: List<String?>): Focus {
        if (zone == null || zone !in options) return Focus()
        // 所有 option 必须都识别，否则（含非字符串元素）整体 Focus()。
        val known = options.all { it in FOCUS_ZONES }
        if (!known) return Focus()
        // Rebuilds options in FOCUS_ZONES order and drops duplicates: [day, year, day] becomes
        // [year, day].
        return Focus(zone = zone, options = FOCUS_ZONES.filter { it in options })
    }

    /** 持久化快照（纯值）。 */
    internal data class Record(
        val userId: String,
        val setting: Selection?,
        val allowed: Boolean,
        val focus: Focus = Focus(),
    )

    private val EMPTY = Record("", null, false)

    /** 由 status 构造行级状态；clientSelectable 且会员 active 才视为可读。 */
    internal fun recordOf(userId: String, value: Value?, membershipActive: Boolean?): Record {
        /**
         * Version 0 still parses, but keeps no setting, so resolve falls back to DEFAULT while
         * allowed may still be true.
         */
        val setting = if (value != null && value.version >= 1) {
            Selection(value.layer, value.axis, value.mode)
        } else null
        /**
         * A null membership state counts as inactive.
         */
        val allowed = value != null && value.clientSelectable && membershipActive == true
        return Record(userId, setting, allowed, value?.focus ?: Focus())
    }

    /**
     * Resolves focus zone = saved + in-session override. Returns the saved
     * focus zone unless [local] is set AND [record] is allowed AND
     * [local] ∈ the saved options.
     */
    internal fun resolveFocus(record: Record?, local: String?): String {
        val allowed = record?.focus ?: Focus()
        // A local zone outside the saved options is ignored.
        if (local != null && record != null && record.allowed && (local in allowed.options)) {
            return local
        }
        return allowed.zone
    }

    /**
     * Advances to the next temporary focus zone among options. Returns
     * null when not allowed or when there is only a single option.
     */
    internal fun nextFocus(record: Record?, current: String): String? {
        if (record == null || !record.allowed) return null
        val opts = record.focus.options
        // indexOf gives -1 for a current zone not in options, so it wraps to the first option.
        // With options [year, month, day] and current day: (2+1)%3=0 gives year. Options always
        // hold at least one zone, so the modulo never divides by zero. A single option maps back
        // to itself and returns null.
        val next = opts[(opts.indexOf(current) + 1) % opts.size]
        return if (next == current) null else next
    }

    /**
     * 火焰显示轴解析（纯函数）：
     * - 远端 setting（缺省为 [DEFAULT]）作为基准；
     * - 不可读时直接返回基准；
     * - 可读时逐字段接受受约束的本地 layer/axis/mode，非法值回退基准对应字段。
     */
    internal fun resolve(
        record: Record?,
        localLayer: String?,
        localAxis: String?,
        localMode: String?,
    ): Selection {
        val base = record?.setting ?: DEFAULT
        // When not allowed, local layer/axis/mode are ignored entirely.
        if (record == null || !record.allowed) return base
        val layer = localLayer?.takeIf { it in LAYERS } ?: base.layer
        val axis = localAxis?.takeIf { it in AXES } ?: base.axis
        val mode = localMode?.takeIf { it in MODES } ?: base.mode
        return Selection(layer, axis, mode)
    }

    /** 按 userId 记录 status 返回的 flame baseline；不可读时清空本地选择，
     *  否则把本地 focus zone 限定在 options 内。 */
    @JvmStatic
    fun record(
        context: Context,
        userId: String,
        value: Value?,
        membershipActive: Boolean?,
    ) {
        // A blank userId neither stores a record nor touches the local selection.
        if (userId.isBlank()) return
        val stored = recordOf(userId, value, membershipActive)
        // Runs on every call, even when the record is unchanged and the write below is skipped.
        if (!stored.allowed) AwakeFlame2DataBridge.clearLocalSelection(context)
        else AwakeFlame2DataBridge.keepLocalFocusZoneWithin(context, stored.focus.options)
        if (stored == cached) return
        // clear() first so layer/axis/mode left by an earlier user or setting are not kept when
        // setting is null.
        val editor = prefs(context).edit()
            .clear()
            .putString(KEY_USER, userId)
            .putBoolean(KEY_ALLOWED, stored.allowed)
            .putString(KEY_FOCUS, stored.focus.zone)
            .putString(KEY_FOCUS_OPTIONS, stored.focus.options.joinToString(","))
        stored.setting?.let {
            editor.putString(KEY_LAYER, it.layer)
                .putString(KEY_AXIS, it.axis)
                .putString(KEY_MODE, it.mode)
        }
        editor.apply()
        // Set after apply() so forUser sees the new record at once, before the asynchronous disk
        // write finishes.
        cached = stored
    }

    /** 取当前用户的行级状态。内存缓存仅在与 [userId] 匹配时返回，
     *  确保换账号/登出不串用户；否则返回 null。 */
    internal fun forUser(context: Context, userId: String?): Record? {
        if (userId.isNullOrBlank()) return null
        // Double-checked locking on the volatile field, so restore runs at most once while the
        // cache is empty.
        val buffer = cached ?: synchronized(this) {
            cached ?: restore(context).also { cached = it }
        }
        // Only one user is cached; any other userId gets null, never a reload from prefs.
        return buffer.takeIf { it.userId == userId }
    }

    // 进程级单例缓存。
    @Volatile
    private var cached: Record? = null

    private fun restore(context: Context): Record {
        val prefs = prefs(context)
        val userId = prefs.getString(KEY_USER, null)
        // EMPTY has a blank userId, so forUser never matches it.
        if (userId.isNullOrBlank()) return EMPTY
        val layer = prefs.getString(KEY_LAYER, null)?.takeIf { it in LAYERS }
        val axis = prefs.getString(KEY_AXIS, null)?.takeIf { it in AXES }
        val mode = prefs.getString(KEY_MODE, null)?.takeIf { it in MODES }
        // A partly stored setting is discarded as a whole.
        val setting = if (layer != null && axis != null && mode != null) {
            Selection(layer, axis, mode)
        } else null
        // Focus fields optional for old stored state (absent -> day-only).
        val focus = focusOf(
            prefs.getString(KEY_FOCUS, null),
            (prefs.getString(KEY_FOCUS_OPTIONS, null) ?: "").split(","),
        )
        // A missing allowed flag reads as not allowed.
        return Record(userId, setting, allowed = prefs.getBoolean(KEY_ALLOWED, false), focus = focus)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** status 中 flameBaseline 顶层字段名。 */
    const val STATUS_FIELD = "flameBaseline"

    /** 三端火焰统一锁定提示。 */
    const val LOCKED_TITLE = "会员使用"
    const val LOCKED_MESSAGE = "如果你有需求你可以请升级"
}
