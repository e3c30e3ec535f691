package com.zalvato.threeendapp.ui.flame2

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.zalvato.threeendapp.BuildConfig
import com.zalvato.threeendapp.core.watch.OfflineCompanionBluetoothDiscoveryPolicy
import kotlin.jvm.JvmStatic

/**
 * 手表上的能量页：在手表上代替手机能量页。火焰帧由本机火焰时间线导出，
 * 左右滑动在火焰面与前置小字群之间切换，菜单页放账号、信息、地点与提醒设置。
 */
class WatchActivity : Activity() {

    companion object {
        const val EXTRA_SERVER_UNAVAILABLE_NOTICE = "serverUnavailableNotice"
        const val EXTRA_STARTUP_SERVER_UNAVAILABLE =
            "com.zalvato.threeendapp.extra.WATCH_STARTUP_SERVER_UNAVAILABLE"

        /**
         * A device is the watch when its model, device, brand or manufacturer carries one of the
         * watch markers the Bluetooth discovery knows ("表", "watch", "xtq", "s100").
         */
        @JvmStatic
        fun isXtqWatchIdentity(model: String, device: String, brand: String, manufacturer: String): Boolean =
            listOf(model, device, brand, manufacturer).any {
                OfflineCompanionBluetoothDiscoveryPolicy.namePriority(it) ==
                    OfflineCompanionBluetoothDiscoveryPolicy.PRIORITY_WATCH
            }

        /**
         * The watch screens apply on the watch itself and, with the emulator switch on, on an
         * emulator configured as a watch.
         */
        @JvmStatic
        fun shouldUse(context: Context): Boolean {
            if (isXtqWatchIdentity(
                    Build.MODEL.orEmpty(),
                    Build.DEVICE.orEmpty(),
                    Build.BRAND.orEmpty(),
                    Build.MANUFACTURER.orEmpty(),
                )
            ) return true
            return BuildConfig.WATCH_EMULATOR_SWITCH &&
                context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK ==
                Configuration.UI_MODE_TYPE_WATCH
        }
    }
}
