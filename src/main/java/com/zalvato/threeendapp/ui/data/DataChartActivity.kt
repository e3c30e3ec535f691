package com.zalvato.threeendapp.ui.data

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.ui.navigation.ThreeEndNavigation
import com.zalvato.threeendapp.ui.navigation.ThreeEndTopPage

/**
 * Tab 「数据」: the awake K-line panels of the chosen levels around now, with the true-solar clock
 * in the header, 「现在」 back to now, 「设置」 for levels and range, 「全屏」 to hide the tab bar (and show it again).
 */
class DataChartActivity : Activity() {
    private lateinit var screen: AwakeKlineScreen
    private lateinit var scroll: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_chart)
        window.statusBarColor = Color.rgb(8, 15, 28)
        findViewById<View>(R.id.dataChartRoot).setBackgroundColor(Color.rgb(8, 20, 39))
        listOf(R.id.tvDataChartTitle, R.id.tvDataChartClock).forEach {
            findViewById<TextView>(it).setTextColor(Color.rgb(216, 227, 240))
        }
        scroll = findViewById(R.id.dataChartScroll)
        val chart = AwakeKlineView(this)
        findViewById<ViewGroup>(R.id.dataChartHolder).addView(
            chart,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        val clock = findViewById<TextView>(R.id.tvDataChartClock)
        screen = AwakeKlineScreen(this, chart, findViewById(R.id.btnDataChartNow)) { clock.text = it }
        // The saved position is restored once the user's settings have laid the panels out.
        screen.onReady = { scroll.post { scroll.scrollTo(0, screen.loadScroll()) } }
        findViewById<View>(R.id.btnDataChartMenu).setOnClickListener {
            DataChartSettingsDialog.show(this, screen.settings, screen::updateSettings)
        }
        val navigation = findViewById<ViewGroup>(R.id.threeEndBottomNavHost)
        findViewById<View>(R.id.btnDataChartFullscreen).setOnClickListener {
            navigation.visibility = if (navigation.visibility == View.GONE) View.VISIBLE else View.GONE
        }
        ThreeEndNavigation.attach(navigation, this, ThreeEndTopPage.DATA)
    }

    override fun onResume() {
        super.onResume()
        screen.resume()
    }

    override fun onPause() {
        screen.saveScroll(scroll.scrollY)
        screen.pause()
        super.onPause()
    }

    override fun onDestroy() {
        screen.destroy()
        super.onDestroy()
    }
}
