/*
 * Tracks the last watchRemindersEnabled value seen in response bodies. observe parses a body,
 * stores the value with its time, and logs only when it differs from the stored one.
 * watchRemindersOff reads the stored value, treating no record as enabled. attach keeps an
 * application context for observe calls made with a null context.
 */
package com.zalvato.threeendapp.core.watch

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * 手表提醒总开关状态（响应 JSON 中的 `watchRemindersEnabled`）。
 *
 * 记录最后观测值，并在开关变化时打状态边沿日志（`watch_reminders_switch enabled=…`）。
 */
object WatchReminderSwitchState {

  private const val PREFS = "watch_reminder_switch_state_v1"
  private const val KEY_ENABLED = "watch_reminders_enabled"
  private const val KEY_OBSERVED_AT = "observed_at_epoch_millis"
  const val FIELD = "watchRemindersEnabled"

  @Volatile private var appContext: Context? = null

  fun attach(context: Context) {
    // The first attached context wins; later ones are ignored.
    if (appContext == null) appContext = context.applicationContext
  }

  /** 解析 JSON；缺省/解析失败返回 null。 */
  internal fun parse(body: String): Boolean? = runCatching {
    val obj = JSONObject(body)
    // A non-boolean field value makes getBoolean throw, and non-JSON fails too; both give null.
    if (obj.has(FIELD)) obj.getBoolean(FIELD) else null
  }.getOrNull()

  /** 记录最新观测值；仅在与上次**不同**时发边沿日志（未观测过视为 true）。 */
  fun observe(context: Context?, body: String) {
    // With a null context and nothing attached, the body is dropped unrecorded.
    val app = context?.applicationContext ?: appContext ?: return
    attach(app)
    // Bodies without the field change neither the value nor the observed time.
    val enabled = parse(body) ?: return
    val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // The default is true, so a first observation of true logs nothing, while a first false logs.
    val previous = prefs.getBoolean(KEY_ENABLED, true)
    prefs.edit()
      .putBoolean(KEY_ENABLED, enabled)
      .putLong(KEY_OBSERVED_AT, System.currentTimeMillis())
      .apply()
    // 状态边沿：只在开关真正翻转时记一次。
    if (previous != enabled) {
      Log.e("A483LINK", "watch_reminders_switch enabled=$enabled")
    }
  }

  /** 最后一次观测到的开关是否为关（未观测过默认开启）。 */
  fun watchRemindersOff(context: Context): Boolean {
    val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return !prefs.getBoolean(KEY_ENABLED, true) // 默认 enabled=true → 不跳过
  }
}
