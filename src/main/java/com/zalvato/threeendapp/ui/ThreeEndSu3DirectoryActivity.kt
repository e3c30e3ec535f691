/*
 * Shows the catalogs that the sibling server has approved for the stored session, and lets the
 * user choose which groups to enable and whether background execution is allowed. A refresh calls
 * ThreeEndSu3DirectorySync.synchronize on a worker thread. A submit calls activate and then
 * synchronize again, so the screen always shows the server's confirmed state. The busy flag keeps
 * two operations from overlapping. The visible flag and the session check decide whether a late
 * result may be drawn.
 */
package com.zalvato.threeendapp.ui

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.core.ThreeEndSession
import com.zalvato.threeendapp.core.ThreeEndSessionStore
import com.zalvato.threeendapp.core.ThreeEndSu3DirectoryContract
import com.zalvato.threeendapp.core.ThreeEndSu3DirectorySync
import com.zalvato.threeendapp.core.isExpired
import com.zalvato.threeendapp.ui.watchpages.WatchPageCompact

class ThreeEndSu3DirectoryActivity : Activity() {
    private lateinit var sessions: ThreeEndSessionStore
    private lateinit var status: TextView
    private lateinit var refresh: Button
    private lateinit var catalogs: LinearLayout
    /**
     * Set on the UI thread before a worker starts, and cleared on the UI thread in every success
     * and failure path, so refresh and submit never run at the same time.
     */
    private var busy = false
    /**
     * True only between onResume and onPause. A worker result that arrives while this is false is
     * discarded instead of rendered.
     */
    private var visible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_su3_directory)
        window.statusBarColor = Color.rgb(8, 15, 28)
        window.navigationBarColor = Color.rgb(5, 10, 19)
        sessions = ThreeEndSessionStore(applicationContext)
        status = findViewById(R.id.tvSu3DirectoryStatus)
        refresh = findViewById(R.id.btnSu3DirectoryRefresh)
        catalogs = findViewById(R.id.layoutSu3Catalogs)
        refresh.setOnClickListener { synchronize() }
        WatchPageCompact.install(this)
    }

    override fun onResume() { super.onResume(); visible = true }
    override fun onPause() {
        // Leaving the page drops every rendered catalog, so no earlier enable state survives. The
        // user has to sync again after returning.
        visible = false
        catalogs.removeAllViews()
        status.text = "目录状态已暂停显示；返回后请重新同步兄弟服务端。"
        super.onPause()
    }

    /**
     * A missing session and an expired one both yield null, and callers treat them alike as not
     * logged in.
     */
    private fun validSession(): ThreeEndSession? = sessions.load()?.takeUnless { it.isExpired() }

    private fun synchronize() {
        if (busy) return
        val session = validSession()
        if (session == null) {
            catalogs.removeAllViews()
            status.text = "请先登录兄弟客户端账号。"
            return
        }
        busy = true
        refresh.isEnabled = false
        catalogs.removeAllViews()
        status.text = "正在核对兄弟服务端已批准目录……"
        // Network work runs on a plain thread, and every view change is posted back through
        // runOnUiThread.
        Thread {
            try {
                val result = ThreeEndSu3DirectorySync.synchronize(applicationContext, session)
                runOnUiThread {
                    // The result is dropped if the page is hidden, finishing, or now belongs to a
                    // different login. The button is still re-enabled afterwards.
                    if (!visible || !sessions.isCurrent(session) || isFinishing) {
                        catalogs.removeAllViews()
                    } else render(session, result)
                    busy = false; refresh.isEnabled = true
                }
            } catch (failure: Exception) {
                runOnUiThread {
                    catalogs.removeAllViews()
                    status.text = "目录同步或校验失败（${failure.javaClass.simpleName}）。本页不沿用旧启用状态，请核对账号和网络后重试。"
                    busy = false; refresh.isEnabled = true
                }
            }
        }.start()
    }

    private fun render(session: ThreeEndSession, entries: List<ThreeEndSu3DirectoryContract.Catalog>) {
        catalogs.removeAllViews()
        if (entries.isEmpty()) {
            status.text = "兄弟服务端当前没有对本账号可见的已批准目录；本页无启用项。"
            return
        }
        status.text = "只显示兄弟服务端当前确认的目录。保存或启用不代表规则命中或已响铃。"
        entries.forEach { renderCatalog(session, it) }
    }

    private fun renderCatalog(session: ThreeEndSession, entry: ThreeEndSu3DirectoryContract.Catalog) {
        catalogs.addView(label("目录 ${entry.submissionId}\n申请 ${entry.applicationId} · 版本 ${entry.revision}", 16f))
        // A revoked catalog gets only its header and a notice, with no checkboxes or submit
        // button.
        if (entry.state == "REVOKED") {
            catalogs.addView(label("已撤回：快照不显示，逐组与后台启用均停止。", 14f))
            return
        }
        val saved = entry.delivery.state == "SAVED"
        catalogs.addView(label("私有保存：${entry.delivery.state}；启用版本：${entry.activation.revision}", 14f))
        // Without a SAVED delivery receipt, no enable controls are built.
        if (!saved) {
            catalogs.addView(label("尚无兄弟服务端确认的 SAVED 回执；不能启用。", 14f))
            return
        }
        // Matches on both id and hash. For example, if ("g1","h1") was enabled but the group is
        // now ("g1","h2"), its box starts unchecked.
        val existing = entry.activation.enabledGroups.map { it.id to it.hash }.toSet()
        val choices = entry.groups.map { group ->
            CheckBox(this).apply {
                text = "${groupName(entry, group.id)}（${group.state}）"
                setTextColor(Color.rgb(226, 235, 246))
                textSize = 14f
                // Only READY groups can be toggled. Since a disabled box also starts unchecked,
                // non-READY groups are never submitted.
                isEnabled = group.state == "READY"
                // Pre-check only groups enabled at the same hash that are still selectable
                isChecked = (group.id to group.hash) in existing && isEnabled
                catalogs.addView(this)
            }
        }.mapIndexed { index, view -> entry.groups[index] to view }
        val background = Switch(this).apply {
            text = "允许后台执行已决命令"
            setTextColor(Color.rgb(226, 235, 246))
            isChecked = entry.activation.background
            catalogs.addView(this)
        }
        Button(this).apply {
            text = "确认逐组启用与后台选择"
            isAllCaps = false
            catalogs.addView(this)
            setOnClickListener {
                // Another catalog's submit, or a refresh, may already be running.
                if (busy) return@setOnClickListener
                submitChoice(session, entry.submissionId,
                    choices.filter { it.second.isChecked }.map { it.first.id }.toSet(),
                    background.isChecked)
            }
        }
    }

    private fun groupName(entry: ThreeEndSu3DirectoryContract.Catalog, groupId: String): String {
        // Display names come from the first user's items in the snapshot. When the snapshot is
        // null, the raw group id is used instead.
        val array = entry.snapshot?.getJSONArray("users")?.getJSONObject(0)?.getJSONArray("items") ?: return groupId
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            // The name is cut to 80 characters, and a blank display_text falls back to the id.
            if (item.getString("item_id") == groupId) return item.optString("display_text").take(80).ifBlank { groupId }
        }
        return groupId
    }

    private fun submitChoice(session: ThreeEndSession, id: String, selected: Set<String>, background: Boolean) {
        busy = true; refresh.isEnabled = false
        status.text = "正在向兄弟服务端确认逐组选择……"
        Thread {
            try {
                // Activation and the follow-up sync share one worker, so what gets rendered is the
                // server state after the change.
                ThreeEndSu3DirectorySync.activate(applicationContext, session, id, selected, background)
                val result = ThreeEndSu3DirectorySync.synchronize(applicationContext, session)
                runOnUiThread {
                    if (visible && sessions.isCurrent(session) && !isFinishing) render(session, result)
                    else catalogs.removeAllViews()
                    busy = false; refresh.isEnabled = true
                }
            } catch (failure: Exception) {
                // This catches a failure in either activate or the follow-up synchronize. Either
                // way the list is cleared and the choice is treated as unconfirmed.
                runOnUiThread {
                    catalogs.removeAllViews()
                    status.text = "选择未确认（${failure.javaClass.simpleName}）。请重新同步核对，不能据此认定已响铃。"
                    busy = false; refresh.isEnabled = true
                }
            }
        }.start()
    }

    /**
     * Shared text style for the info rows. The padding values are in pixels.
     */
    private fun label(text: String, size: Float) = TextView(this).apply {
        setText(text); textSize = size
        setTextColor(Color.rgb(226, 235, 246)); setPadding(0, 16, 0, 8)
    }
}
