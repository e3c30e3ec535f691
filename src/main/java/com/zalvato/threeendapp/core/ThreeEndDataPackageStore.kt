package com.zalvato.threeendapp.core

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.util.AtomicFile
import java.io.File
import java.time.Duration
import java.time.OffsetDateTime
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * The one client data package a lane keeps (file [ThreeEndDataPackageLane.cacheFileName]), with
 * the server time it was received at and the elapsed-realtime reading of that moment. A package
 * is handed out only while it passes [ThreeEndAPackageAuthorityValidator] for the expected user,
 * the lane's payload rules, and its validUntil lies after the estimated server time.
 */
class ThreeEndDataPackageStore internal constructor(
    context: Context,
    private val lane: ThreeEndDataPackageLane,
) {
    private val app = context.applicationContext
    private val file = AtomicFile(File(app.filesDir, lane.cacheFileName))

    fun save(dataPackage: ThreeEndDataPackage, serverNow: OffsetDateTime, elapsedRealtimeMs: Long) {
        val binding = requireNotNull(dataPackage.bindingRaw) { "data_package_binding_required" }
        ThreeEndAPackageAuthorityValidator.validate(dataPackage.raw, binding, dataPackage.userId)
        lane.validatePayload(dataPackage)
        val record = JSONObject()
            .put("version", 1)
            .put("package", dataPackage.raw)
            .put("binding", binding)
            .put("serverNow", serverNow.toString())
            .put("elapsedRealtimeMs", elapsedRealtimeMs)
            .put("bootCount", bootCount())
        synchronized(LOCK) {
            val output = file.startWrite()
            try {
                output.write(record.toString().toByteArray(Charsets.UTF_8))
                file.finishWrite(output)
            } catch (failure: Exception) {
                file.failWrite(output)
                throw failure
            }
            generation(lane).incrementAndGet()
        }
    }

    fun loadValid(expectedUserId: String): ThreeEndDataPackage? = loadValidSnapshot(expectedUserId)?.dataPackage

    /**
     * [now] is taken as the server time when [trustedServerTime]; otherwise the server time is
     * extrapolated from the one stored with the package, falling back to [now] after a reboot.
     */
    fun loadValidSnapshot(
        expectedUserId: String,
        now: OffsetDateTime = OffsetDateTime.now(),
        trustedServerTime: Boolean = false,
    ): ThreeEndDataPackageSnapshot? {
        val record = read() ?: return null
        val serverNow = if (trustedServerTime) now else estimatedServerNow(record) ?: now
        return validSnapshot(record, expectedUserId, serverNow)
    }

    /** Like [loadValidSnapshot], but only against a server time that can be trusted; null without one. */
    fun loadValidAuthoritative(expectedUserId: String): ThreeEndDataPackage? {
        val record = read() ?: return null
        val serverNow = estimatedServerNow(record) ?: ThreeEndServerClock.trustedNow(app) ?: return null
        return validSnapshot(record, expectedUserId, serverNow)?.dataPackage
    }

    /** Removes the package unless it is still valid for [expectedUserId]; true when one was removed. */
    fun clearExpired(expectedUserId: String, now: OffsetDateTime = OffsetDateTime.now()): Boolean {
        if (!file.baseFile.exists()) return false
        if (loadValidSnapshot(expectedUserId, now) != null) return false
        clearAll()
        return true
    }

    fun clearAll() {
        synchronized(LOCK) {
            file.delete()
            generation(lane).incrementAndGet()
        }
    }

    private fun read(): JSONObject? = synchronized(LOCK) {
        if (!file.baseFile.exists()) return null
        runCatching { JSONObject(String(file.readFully(), Charsets.UTF_8)) }.getOrNull()
    }

    private fun validSnapshot(record: JSONObject, expectedUserId: String, serverNow: OffsetDateTime): ThreeEndDataPackageSnapshot? =
        runCatching {
            val raw = record.getJSONObject("package")
            val binding = record.getJSONObject("binding")
            ThreeEndAPackageAuthorityValidator.validate(raw, binding, expectedUserId)
            val dataPackage = parse(raw, binding)
            lane.validatePayload(dataPackage)
            require(OffsetDateTime.parse(dataPackage.validUntil).isAfter(serverNow)) { "data_package_expired" }
            ThreeEndDataPackageSnapshot(dataPackage, serverNow, SystemClock.elapsedRealtime())
        }.getOrNull()

    /** The stored server time moved on by the elapsed realtime since; null after a reboot. */
    private fun estimatedServerNow(record: JSONObject): OffsetDateTime? = runCatching {
        val elapsedAt = record.getLong("elapsedRealtimeMs")
        val elapsedNow = SystemClock.elapsedRealtime()
        if (record.getInt("bootCount") != bootCount() || elapsedNow < elapsedAt) return null
        OffsetDateTime.parse(record.getString("serverNow")).plus(Duration.ofMillis(elapsedNow - elapsedAt))
    }.getOrNull()

    private fun bootCount(): Int = runCatching {
        Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, 0)
    }.getOrDefault(0)

    companion object {
        private val LOCK = Any()
        private val generations = ThreeEndDataPackageLane.entries.associateWith { AtomicLong(0L) }

        private fun generation(lane: ThreeEndDataPackageLane): AtomicLong = generations.getValue(lane)

        /** Changes whenever this process saves or clears the lane's package. */
        internal fun cacheGeneration(lane: ThreeEndDataPackageLane): Long = generation(lane).get()

        fun clearAllLanes(context: Context) {
            ThreeEndDataPackageLane.entries.forEach { ThreeEndDataPackageStore(context, it).clearAll() }
        }

        /** The package object of a stored or downloaded package JSON; [binding] is its binding. */
        fun parse(raw: JSONObject, binding: JSONObject?): ThreeEndDataPackage = ThreeEndDataPackage(
            packageId = raw.getString("packageId"),
            userId = raw.getString("userId"),
            permissionLevel = raw.getString("permissionLevel"),
            applicationId = raw.getString("applicationId"),
            infoRevision = raw.getInt("infoRevision"),
            infoHash = raw.getString("infoHash"),
            generatedAt = raw.getString("generatedAt"),
            serverTime = raw.getString("serverTime"),
            validUntil = raw.getString("validUntil"),
            dataVersion = raw.getString("dataVersion"),
            contentHash = raw.getString("contentHash"),
            raw = raw,
            bindingRaw = binding,
        )
    }
}
