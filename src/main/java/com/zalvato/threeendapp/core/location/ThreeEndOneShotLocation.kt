/*
 * Fetches one device location through the platform LocationManager and reports it, or a failure
 * code, to a Callback. request checks permission and picks a provider. It can wrap the caller's
 * callback so that a null GPS result triggers one more try on the network provider. requestFrom
 * does the actual fetch, with its own main-thread timeout, AtomicBoolean guard and
 * CancellationSignal, so the callback given to it runs at most once.
 */
package com.zalvato.threeendapp.core.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 一次性定位工具(无需 Google Play Services)。
 *
 * 设计:
 * - 优先 GPS provider,GPS 关闭时回退 network
 * - API 30+ 用 getCurrentLocation 含取消与超时,更早版本用 requestSingleUpdate
 * - 异步结果在主线程回调,调用方无需 Looper 包装
 * - 任何失败原因都通过 callback 透出
 */
object ThreeEndOneShotLocation {

    /**
     * Receives either a location with a null failure, or a null location with one of the FAIL_*
     * codes.
     */
    fun interface Callback {
        fun onResult(location: Location?, failure: String?)
    }

    const val FAIL_PERMISSION = "permission_missing"
    const val FAIL_PROVIDER_OFF = "provider_off"
    const val FAIL_NO_FIX = "no_fix"
    const val FAIL_TIMEOUT = "timeout"

    @JvmStatic
    fun hasForegroundPermission(context: Context): Boolean {
        // Either fine or coarse permission counts as foreground access.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun hasBackgroundPermission(context: Context): Boolean {
        if (!hasForegroundPermission(context)) return false
        // Below Android Q there is no separate background permission, so foreground access is
        // enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
        return context.checkSelfPermission(
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun preferredProvider(manager: LocationManager): String? {
        // GPS wins whenever it is enabled, and network is used only when GPS is off. A provider
        // whose check throws counts as disabled, and null means neither provider is usable.
        return when {
            runCatching { manager.isProviderEnabled(LocationManager.GPS_PROVIDER) }
                .getOrDefault(false) -> LocationManager.GPS_PROVIDER
            runCatching { manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }
                .getOrDefault(false) -> LocationManager.NETWORK_PROVIDER
            else -> null
        }
    }

    /**
     * 请求一次当前位置。异步结果在主线程回调。
     *
     * @param context 通常是 Application 或 Activity
     * @param timeoutMs 软超时
     * @param callback location 可空,失败原因见 FAIL_* 常量
     * @param fallbackToNetwork GPS 未取得位置时是否再用 network 尝试一次
     *
     * @return 同步可判别的失败(比如权限缺失)立即触发 callback 并返回 false;
     *   其他成功/失败路径都通过 callback 异步回调,统一返回 true。
     */
    @JvmStatic
    @JvmOverloads
    fun request(
        context: Context,
        timeoutMs: Long,
        callback: Callback,
        fallbackToNetwork: Boolean = false,
    ): Boolean {
        val app = context.applicationContext
        // Both early exits call the callback synchronously on the caller's thread and return
        // false.
        if (!hasForegroundPermission(app)) {
            callback.onResult(null, FAIL_PERMISSION)
            return false
        }
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val provider = manager?.let { preferredProvider(it) }
        // A missing LocationManager is reported the same way as having no enabled provider.
        if (manager == null || provider == null) {
            callback.onResult(null, FAIL_PROVIDER_OFF)
            return false
        }

        // Fallback applies only when GPS was chosen and network is enabled at this moment. If
        // network is off now, a GPS failure goes straight to the caller.
        val canFallback = fallbackToNetwork &&
            provider == LocationManager.GPS_PROVIDER &&
            runCatching {
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }.getOrDefault(false)

        val primaryCallback = if (canFallback) {
            // Any null GPS result (no_fix, timeout, provider_off or permission) drops its failure
            // code and starts a new network request with its own full timeout. For example, with
            // timeoutMs 5000 and a GPS timeout, the final result can arrive about 10000 ms after
            // request.
            Callback { location, failure ->
                if (location == null) {
                    requestFrom(app, manager, LocationManager.NETWORK_PROVIDER, timeoutMs, callback)
                } else {
                    callback.onResult(location, failure)
                }
            }
        } else {
            callback
        }
        requestFrom(app, manager, provider, timeoutMs, primaryCallback)
        // Also returns true when requestFrom failed in its catch blocks, and in that case the
        // callback has already run.
        return true
    }

    private fun requestFrom(
        app: Context,
        manager: LocationManager,
        provider: String,
        timeoutMs: Long,
        callback: Callback,
    ) {
        // Bound to the main looper, so the timeout fires on the main thread.
        val handler = Handler(Looper.getMainLooper())
        val finished = AtomicBoolean(false)
        val cancellation = CancellationSignal()
        // Stays null on API 30+, where the CancellationSignal is used instead of listener removal.
        var listener: LocationListener? = null

        // 只允许第一次结果生效,并清理超时、监听与取消信号
        fun finish(location: Location?, failure: String?) {
            // Only the first of fix, timeout, provider-off or exception is reported, and later
            // calls return here with no effect.
            if (!finished.compareAndSet(false, true)) return
            // Clears only the timeout posted by this handler, which belongs to this request alone.
            handler.removeCallbacksAndMessages(null)
            listener?.let { runCatching { manager.removeUpdates(it) } }
            runCatching { cancellation.cancel() }
            callback.onResult(location, failure)
        }

        // Posted before the request starts, so a provider that never answers still ends with
        // FAIL_TIMEOUT after timeoutMs.
        handler.postDelayed({ finish(null, FAIL_TIMEOUT) }, timeoutMs)

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The main executor delivers the result on the main thread, and a null location
                // means no fix.
                manager.getCurrentLocation(
                    provider,
                    cancellation,
                    app.mainExecutor
                ) { location ->
                    if (location == null) finish(null, FAIL_NO_FIX)
                    else finish(location, null)
                }
            } else {
                // Reports the first update, or the provider being disabled while waiting.
                val single = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        finish(location, null)
                    }
                    override fun onProviderEnabled(provider: String) {}
                    override fun onProviderDisabled(provider: String) {
                        finish(null, FAIL_PROVIDER_OFF)
                    }
                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                }
                // Stored before registering so that finish can unregister it.
                listener = single
                manager.requestSingleUpdate(provider, single, Looper.getMainLooper())
            }
        } catch (security: SecurityException) {
            // Catches permission being revoked between the check in request and this call.
            finish(null, FAIL_PERMISSION)
        } catch (runtime: RuntimeException) {
            // Any other runtime exception from the platform call is reported as no_fix.
            finish(null, FAIL_NO_FIX)
        }
    }

    /**
     * 把 Location.provider 映射成 "gps" 或 "network"。
     */
    @JvmStatic
    fun sourceOf(location: Location): String {
        // Any other provider value, including null, maps to "network".
        return when (location.provider) {
            LocationManager.GPS_PROVIDER -> "gps"
            else -> "network"
        }
    }
}
