/*
 * Builds the phone-side watch dialog, whose content depends on whether ThreeEndWatchLink reports a
 * binding when the dialog opens. If there is no binding, it first checks the Android 12+ Bluetooth
 * connect permission. It then lists bonded devices as selectable buttons with a numeric code
 * field, and runs the bind on a worker thread that posts its result back through a main-looper
 * Handler. If a binding exists, it offers an immediate sync through ThreeEndWatchPrearm.kick, or
 * an unbind followed by rescheduling. refreshStatus rebuilds the status line when the dialog
 * opens, after each bind attempt and 6 seconds after a sync.
 */
package com.zalvato.threeendapp.ui.watch

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.core.watch.ThreeEndWatchLink
import com.zalvato.threeendapp.core.watch.ThreeEndWatchPrearm
import com.zalvato.threeendapp.core.watch.WatchLinkLivenessStore
import com.zalvato.threeendapp.core.watch.WatchReminderSwitchState
import com.zalvato.threeendapp.ui.Flame2DialogStyle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 手机端"手表"弹窗。
 *
 * 展示当前绑定状态 + 最后联系时间；未绑定则列出已配对蓝牙设备供选 + 输入 6 位绑定码；
 * 已绑定则提供 [立即同步 提醒与火焰] / [解除绑定]。
 */
object ThreeEndWatchDialog {

  /** 按 [template] 的样式生成一个"手表"菜单项。 */
  @JvmStatic
  fun menuItem(context: Context, template: TextView): TextView =
    TextView(context).apply {
      // Copies the template's text colour, minimum size and horizontal padding so the item lines
      // up with its sibling menu entries; vertical padding is zero, so height comes from
      // minHeight.
      text = "手表"
      textSize = 15f
      setTextColor(template.currentTextColor)
      gravity = Gravity.CENTER_VERTICAL
      minWidth = template.minWidth
      minHeight = template.minHeight
      setPadding(template.paddingLeft, 0, template.paddingRight, 0)
      setBackgroundResource(R.drawable.flame2_dialog_choice)
    }

  /** 打开「手表」弹窗。 */
  @JvmStatic
  fun show(activity: Activity) {
    val ctx = activity
    // The bind thread and the delayed refresh both touch views, so they go through this
    // main-looper handler.
    val ui = Handler(Looper.getMainLooper())
    val primary = ctx.getColor(R.color.flame2_dialog_text)
    val secondary = ctx.getColor(R.color.flame2_dialog_text_secondary)

    val root = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(ctx.dp(18f), ctx.dp(4f), ctx.dp(18f), ctx.dp(4f))
    }
    val statusText = line(primary, ctx, "")
    // Created here but added last (after either branch), so progress and error messages always
    // appear below the controls.
    val noteText = line(primary, ctx, "", secondary)
    root.addView(statusText)
    refreshStatus(ctx, statusText)

    // The dialog is created before the branch below so button handlers can dismiss it; views added
    // to root afterwards still appear because setView keeps the same root.
    val dialog = Flame2DialogStyle.builder(activity)
      .setTitle("手表")
      .setView(root)
      .setNegativeButton("关闭", null)
      .create()

    // The binding is read only once, so the chosen branch stays fixed while the dialog is open;
    // after a successful bind only the status text changes.
    val bound = ThreeEndWatchLink.bound(ctx)
    if (bound == null) {
      // 未绑定：选配对设备 + 输入绑定码。
      if (needsPermission(ctx)) {
        root.addView(line(primary, ctx, "需要「附近的设备」权限才能连接手表。", secondary))
        root.addView(
          Button(ctx).apply {
            text = "授予权限"
            isAllCaps = false
            setBackgroundResource(R.drawable.flame2_dialog_choice)
            setTextColor(primary)
            setOnClickListener {
              // The permission is requested only on S and later, and the dialog closes either way,
              // so the user reopens it after granting; the result is delivered to the activity
              // under PERMISSION_REQUEST_CODE.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                activity.requestPermissions(
                  arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                  PERMISSION_REQUEST_CODE,
                )
              }
              dialog.dismiss()
            }
          },
        )
      } else {
        val devices = bondedDevices()
        if (devices.isEmpty()) {
          root.addView(line(primary, ctx, "没有已配对的蓝牙设备。请先在系统蓝牙设置里与手表配对。", secondary))
        } else {
          root.addView(line(primary, ctx, "选已配对设备：", secondary))
          // Stays null until a device button is tapped; the bind handler checks for null before
          // using it.
          var chosenAddress: String? = null
          val buttons = mutableListOf<Button>()
          for ((name, address) in devices) {
            val btn = Button(ctx).apply {
              text = "$name\n$address"
              isAllCaps = false
              textSize = 13f
              setBackgroundResource(R.drawable.flame2_dialog_choice)
              setTextColor(primary)
              setOnClickListener {
                chosenAddress = address
                // The tapped button stays fully opaque and the rest drop to 0.45 alpha, which is
                // the only selection marker.
                buttons.forEach { it.alpha = if (it === this) 1f else 0.45f }
              }
            }
            buttons.add(btn)
            root.addView(
              btn,
              LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = ctx.dp(4f)
              },
            )
          }
          root.addView(line(primary, ctx, "手表上显示的 6 位绑定码：", secondary))
          val codeField = EditText(ctx).apply {
            // The keyboard is limited to digits, but the length is not checked here; the text goes
            // to bind exactly as typed.
            inputType = InputType.TYPE_CLASS_NUMBER
            setTextColor(primary)
            hint = "000000"
          }
          root.addView(codeField)
          val bindButton = Button(ctx).apply {
            text = "绑定"
            isAllCaps = false
            setBackgroundResource(R.drawable.flame2_dialog_choice)
            setTextColor(primary)
            setOnClickListener {
              val address = chosenAddress
              if (address == null) {
                noteText.text = "请先选一个已配对设备"
                return@setOnClickListener
              }
              // Disabled so a second tap cannot start a parallel bind; it is re-enabled on the UI
              // thread whatever the outcome.
              isEnabled = false
              noteText.text = "正在连接手表…"
              // The worker thread gets the application context instead of holding the activity.
              val appCtx = ctx.applicationContext
              val code = codeField.text.toString()
              Thread(
                {
                  // Runs on the worker thread; the returned Result carries either success or the
                  // throwable whose message is shown below.
                  val result = ThreeEndWatchLink.bind(appCtx, address, code)
                  // 绑定成功则立即把提醒与火焰同步给手表。
                  if (result.isSuccess) ThreeEndWatchPrearm.kick(appCtx)
                  ui.post {
                    // this@apply is the bind button itself, not the dialog or the root.
                    this@apply.isEnabled = true
                    result.fold(
                      onSuccess = {
                        noteText.text = "已绑定。正在同步提醒与火焰…"
                      },
                      onFailure = { t ->
                        noteText.text = "绑定失败：${t.message ?: ""}"
                      },
                    )
                    refreshStatus(ctx, statusText)
                  }
                },
                "net-watch-bind",
              ).start()
            }
          }
          root.addView(
            bindButton,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
              topMargin = ctx.dp(8f)
            },
          )
        }
      }
    } else {
      // 已绑定：立即同步 + 解除绑定。
      val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
      row.addView(
        Button(ctx).apply {
          text = "立即同步"
          isAllCaps = false
          setBackgroundResource(R.drawable.flame2_dialog_choice)
          setTextColor(primary)
          setOnClickListener {
            noteText.text = "已在后台同步提醒与火焰"
            val appCtx = ctx.applicationContext
            ThreeEndWatchPrearm.kick(appCtx)
            // 几秒后刷新一次状态（含最后联系时间）。
            ui.postDelayed({ refreshStatus(ctx, statusText) }, 6000L)
          }
        },
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
      )
      row.addView(
        Button(ctx).apply {
          text = "解除绑定"
          isAllCaps = false
          setBackgroundResource(R.drawable.flame2_dialog_choice)
          setTextColor(primary)
          setOnClickListener {
            // Unbinds first, so the schedule call below sees the unbound state.
            ThreeEndWatchLink.unbind(ctx.applicationContext)
            // 解绑后重新调度本地预约。
            ThreeEndWatchPrearm.schedule(ctx.applicationContext)
            dialog.dismiss()
          }
        },
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
          leftMargin = ctx.dp(8f)
        },
      )
      root.addView(row)
    }
    root.addView(noteText)

    Flame2DialogStyle.show(dialog)
  }

  /**
   * Rounds to the nearest pixel, e.g. 18 dp at density 2.75 gives 49.5 + 0.5 = 50.0, which becomes
   * 50 px.
   */
  private fun Context.dp(value: Float): Int =
    (value * resources.displayMetrics.density + 0.5f).toInt()

  /**
   * dimColor defaults to color; the hint and note lines pass the secondary colour instead.
   */
  private fun line(
    color: Int,
    ctx: Context,
    text: String,
    dimColor: Int = color,
  ): TextView = TextView(ctx).apply {
    this.text = text
    setTextColor(dimColor)
    textSize = 14f
    setPadding(0, ctx.dp(6f), 0, ctx.dp(6f))
  }

  private fun refreshStatus(ctx: Context, statusText: TextView) {
    val b = ThreeEndWatchLink.bound(ctx)
    val last = WatchLinkLivenessStore.lastAliveEpochMillis(ctx)
    // A stored value of zero or less is treated as never contacted and shown as "无".
    val lastText = if (last > 0) {
      // Uses the fixed CHINA locale for the pattern and the device's default time zone for the
      // clock time.
      SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(Date(last))
    } else {
      "无"
    }
    statusText.text = if (b == null) {
      "绑定状态：未绑定"
    } else {
      // 「手表提醒 开/关」反映去提醒开关当前值。
      val reminderState =
        if (WatchReminderSwitchState.watchRemindersOff(ctx)) "关（到点手机直接响）" else "开"
      "绑定状态：已绑定 ${b.deviceName.ifBlank { "手表" }}（${b.bluetoothAddress}）\n手表提醒：$reminderState\n最近联系手表：$lastText"
    }
  }

  /**
   * Below Android S there is no runtime connect permission, so this returns false.
   */
  private fun needsPermission(ctx: Context): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED

  /**
   * A missing adapter, a disabled adapter or any thrown exception all yield an empty list, so the
   * dialog shows the "no paired devices" message in each case.
   */
  private fun bondedDevices(): List<Pair<String, String>> = runCatching {
    val adapter = BluetoothAdapter.getDefaultAdapter() ?: return@runCatching emptyList<Pair<String, String>>()
    if (!adapter.isEnabled) return@runCatching emptyList<Pair<String, String>>()
    // Devices without a name get a generic label, and the list is sorted by that label so the
    // order is stable between openings.
    adapter.bondedDevices.map { device ->
      (device.name ?: "蓝牙设备") to device.address
    }.sortedBy { it.first }
  }.getOrDefault(emptyList())

  /**
   * Request code passed with the permission request so the activity can recognise the result.
   */
  private const val PERMISSION_REQUEST_CODE = 1915
}
