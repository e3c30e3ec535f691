/*
 * Shows the three ganzhi groups from a ready snapshot as a full-screen dialog over an activity and
 * pushes later snapshots into it. show builds the JSON first and returns null, creating nothing,
 * when the snapshot is unusable. Otherwise it wraps a CompanionPreposedGroupView in a dark
 * full-screen dialog; tapping the root dismisses it unless the view has reported a lock. update
 * uses the same readiness rule as show, so an unready snapshot leaves the displayed content
 * unchanged.
 */
package com.zalvato.threeendapp.ui.flame2

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import com.zalvato.threeendapp.ui.watchface.offlinegroup.CompanionPreposedGroupView
import com.zalvato.threeendapp.ui.watchface.offlinegroup.OfflineGroupFeed
import org.json.JSONObject

class PhoneGanzhiGroupScreen private constructor(
    private val dialog: Dialog,
    private val view: CompanionPreposedGroupView,
) {
    private var locked = false

    val isShowing: Boolean get() = dialog.isShowing

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }

    fun update(snapshot: AwakeFlame2DataBridge.Flame2Snapshot?) {
        val json = groupJson(snapshot) ?: return
        view.updateSnapshot(json)
    }

    companion object {
        @JvmStatic
        fun groupJson(snapshot: AwakeFlame2DataBridge.Flame2Snapshot?): JSONObject? {
            // The list order is user, dynamic, preposed. A missing clock turns both time texts
            // into empty strings, and the current wall-clock time is passed along.
            if (snapshot == null || !snapshot.ready || !snapshot.ganzhiGroupsReady) return null
            return OfflineGroupFeed.preposedGroupJson(
                listOf(
                    snapshot.userGanzhiGroup,
                    snapshot.dynamicGanzhiGroup,
                    snapshot.preposedGanzhiGroup,
                ),
                snapshot.confirmedLocationClock?.standardTimeText.orEmpty(),
                snapshot.confirmedLocationClock?.trueSolarTimeText.orEmpty(),
                System.currentTimeMillis(),
            )
        }

        @JvmStatic
        fun show(activity: Activity, snapshot: AwakeFlame2DataBridge.Flame2Snapshot?): PhoneGanzhiGroupScreen? {
            val initialJson = groupJson(snapshot) ?: return null
            val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val view = CompanionPreposedGroupView(activity, initialJson, true).apply {
                contentDescription = "全屏小字群：用户、动态、前置三组；点一下或按返回回到能量页"
            }
            val screen = PhoneGanzhiGroupScreen(dialog, view)
            // The view reports lock changes through this callback into locked, which the root
            // click listener checks before dismissing.
            view.onLockStateChanged = { screen.locked = it }
            val root = FrameLayout(activity).apply {
                setBackgroundColor(Color.rgb(8, 20, 39))
                isClickable = true
                setOnClickListener { if (!screen.locked) dialog.dismiss() }
                addView(
                    view,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    ),
                )
            }
            dialog.setContentView(root)
            // The window background uses the same color as root, and the window is stretched to
            // match the parent in both directions.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.rgb(8, 20, 39)))
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            dialog.show()
            return screen
        }
    }
}
