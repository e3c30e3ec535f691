/*
 * Shows the geography screen and, every time it resumes, fills in two text lines from the watch's
 * confirmed location. onCreate installs the tip, bottom navigation and compact-page helpers around
 * the layout. loadLocationRows does its reading on a new background thread. It loads the session
 * user ID and a location snapshot, then builds the rows through GeographyLocationText. The result
 * is posted back to the UI thread and skipped once the activity is finishing.
 */
package com.zalvato.threeendapp.ui

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.zalvato.threeendapp.core.ThreeEndSessionStore
import com.zalvato.threeendapp.ui.flame2.AwakeFlame2DataBridge
import com.zalvato.threeendapp.ui.navigation.ThreeEndNavigation
import com.zalvato.threeendapp.ui.navigation.ThreeEndTopPage
import com.zalvato.threeendapp.ui.tip.ThreeEndTipHeart
import com.zalvato.threeendapp.ui.watchpages.WatchPageCompact

class GeographyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThreeEndTipHeart.install(this)
        window.statusBarColor = Color.rgb(8, 15, 28)
        window.navigationBarColor = Color.rgb(5, 10, 19)
        setContentView(com.zalvato.threeendapp.R.layout.activity_geography)
        ThreeEndNavigation.attach(findViewById(com.zalvato.threeendapp.R.id.threeEndBottomNavHost), this, ThreeEndTopPage.GEOGRAPHY)
        WatchPageCompact.install(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume so the lines show the latest confirmed location, and each resume
        // starts its own thread.
        loadLocationRows()
    }

    private fun loadLocationRows() {
        val appContext = applicationContext
        val activity = this
        Thread {
            val rows = runCatching {
                // With no saved session the user ID is empty, and the empty value is passed on as
                // is.
                val userId = ThreeEndSessionStore(appContext).load()?.userId.orEmpty()
                // The cached snapshot is used when there is one, and the full read runs only when
                // the cache returns null.
                val snapshot = AwakeFlame2DataBridge.readCached(appContext)
                    ?: AwakeFlame2DataBridge.read(appContext)
                // Any exception from the session load, the snapshot read or the row building gives
                // the no-location rows instead: "地点：--" and an empty coordinate line.
                GeographyLocationText.rows(
                    context = appContext,
                    userId = userId,
                    confirmed = snapshot.confirmedLocationClock
                )
            }.getOrElse { GeographyLocationText.rows(appContext, "", null) }
            activity.runOnUiThread {
                // The thread may finish after the activity has been closed, so the views are left
                // alone in that case.
                if (activity.isFinishing) {
                    return@runOnUiThread
                }
                activity.findViewById<TextView>(com.zalvato.threeendapp.R.id.geographyLocationLine).text = rows.locationLine
                activity.findViewById<TextView>(com.zalvato.threeendapp.R.id.geographyCoordinateLine).apply {
                    text = rows.coordinateLine
                    // An empty coordinate text hides its line rather than leaving a blank row.
                    visibility = if (rows.coordinateLine.isEmpty()) View.GONE else View.VISIBLE
                }
            }
        }.start()
    }
}
