/*
 * Runs at process start and aborts startup by throwing when the install does not pass the
 * controlled-install check. enforceControlledInstall reads the package info and rejects any
 * package name or version code other than the expected one. It then settles leftovers from an
 * interrupted AtomicFile write of a marker file and asks ThreeEndControlledInstallPolicy whether
 * the marker matches this install. If it does not, it writes the expected marker atomically and
 * verifies the result. Only after the check passes does onCreate run session import, location
 * automation and feedback sync, in that order.
 */
package com.zalvato.threeendapp.controlled

import android.app.Application
import android.content.Context
import android.util.AtomicFile
import com.zalvato.threeendapp.core.ThreeEndFeedbackSync
import com.zalvato.threeendapp.core.location.ThreeEndLocationAutomation
import java.io.File
import java.security.KeyStore

class ThreeEndControlledApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs first, so a throw here stops the three installs below from ever running.
        enforceControlledInstall(this)
        ThreeEndProvisionedSessionImport.run(this)
        ThreeEndLocationAutomation.install(this)
        ThreeEndFeedbackSync.install(this)
    }

    private fun enforceControlledInstall(base: Context) {
        // The Nothing return type lets the compiler treat code after a fail call as unreachable.
        fun fail(message: String): Nothing = throw IllegalStateException(message)

        try {
        // Serializes the whole check-and-write on a single lock held by the companion object.
        synchronized(INSTALL_LOCK) {
            val installation = base.packageManager.getPackageInfo(base.packageName, 0)
            val origin = "https://controlled.example"
            val packageName = base.packageName
            val firstInstallTime = installation.firstInstallTime
            val lastUpdateTime = installation.lastUpdateTime
            val versionCode = installation.versionCode
            val expectedPackage = "com.zalvato.threeendapp"
            // Only version code 100 of the expected package passes. Any other combination fails
            // before the marker is touched.
            if (versionCode != 100 || packageName != expectedPackage) {
                fail("controlled_build_requires_clean_install")
            }
            val expected = ThreeEndControlledInstallPolicy.expectedV2(origin, packageName, firstInstallTime, versionCode)
            // distinctBy keeps a single entry when both data directories resolve to the same
            // absolute path.
            val dataRoots = listOf(File(base.applicationInfo.dataDir), File(base.applicationInfo.deviceProtectedDataDir))
                .distinctBy { it.absolutePath }
            val marker = File(File(base.applicationInfo.dataDir, "no_backup"), "three_end_controlled_install_v1")
            val atomic = AtomicFile(marker)
            // Settle any interrupted AtomicFile write before the marker is evaluated.
            val recovery = ThreeEndControlledInstallPolicy.recoveryPlan(marker, origin, packageName, firstInstallTime, lastUpdateTime, versionCode)
            // RESTORE_BACKUP opens the file through AtomicFile.openRead, which lets AtomicFile
            // settle its backup, and reads one byte. The other two recovery cases delete the
            // leftover .bak or .new file and fail if the delete does not succeed.
            when (recovery.action) {
                ThreeEndControlledInstallPolicy.Recovery.RESTORE_BACKUP -> atomic.openRead().use { it.read() }
                ThreeEndControlledInstallPolicy.Recovery.KEEP_COMMITTED_BASE -> if (!File(marker.path + ".bak").delete()) fail("controlled_build_requires_clean_install")
                ThreeEndControlledInstallPolicy.Recovery.DISCARD_INCOMPLETE_NEW -> if (!File(marker.path + ".new").delete()) fail("controlled_build_requires_clean_install")
                ThreeEndControlledInstallPolicy.Recovery.NONE -> Unit
            }
            // A repair is accepted only if a fresh plan reports nothing left to recover and the
            // marker then holds exactly the bytes the first plan expected.
            if (recovery.action != ThreeEndControlledInstallPolicy.Recovery.NONE) {
                val stableVerifierPlan = ThreeEndControlledInstallPolicy.recoveryPlan(marker, origin, packageName, firstInstallTime, lastUpdateTime, versionCode)
                val accepted = stableVerifierPlan.action == ThreeEndControlledInstallPolicy.Recovery.NONE &&
                    ThreeEndControlledInstallPolicy.exactMarkerBytes(marker).contentEquals(recovery.expectedBytes)
                if (!accepted) fail("controlled_build_requires_clean_install")
            }
            // The lambda reports whether any AndroidKeyStore alias starts with "three_end". A
            // keystore error is raised as controlled_keystore_unavailable, which the outer catch
            // passes through unchanged.
            val decision = ThreeEndControlledInstallPolicy.decide(
                dataRoots, marker, origin, packageName, firstInstallTime, lastUpdateTime, versionCode
            ) {
                try {
                    val keyStore = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
                    keyStore.aliases().asSequence().any { it.startsWith("three_end") }
                } catch (error: Exception) {
                    throw IllegalStateException("controlled_keystore_unavailable", error)
                }
            }
            if (decision != ThreeEndControlledInstallPolicy.Decision.SAME_INSTALL) {
                // FIRST_CREATE requires that no marker exists yet and that the parent directory
                // exists or can be created. Every other decision except SAME_INSTALL requires an
                // existing marker file to overwrite.
                if (decision == ThreeEndControlledInstallPolicy.Decision.FIRST_CREATE) {
                    if (marker.exists()) fail("controlled_build_requires_clean_install")
                    if (!marker.parentFile!!.isDirectory && !marker.parentFile!!.mkdirs()) fail("controlled_build_requires_clean_install")
                } else if (!marker.isFile) {
                    fail("controlled_build_requires_clean_install")
                }
                val output = try { atomic.startWrite() } catch (error: Exception) {
                    throw IllegalStateException("controlled_marker_write_unavailable", error)
                }
                try {
                    output.write(expected.toByteArray(Charsets.UTF_8))
                    // Syncs before finishWrite so the bytes are on disk before AtomicFile commits
                    // the new file.
                    output.fd.sync()
                    atomic.finishWrite(output)
                } catch (error: Exception) {
                    // failWrite rolls back the write. Its own error is attached as suppressed so
                    // that the original cause is kept.
                    try { atomic.failWrite(output) } catch (restoreError: Exception) { error.addSuppressed(restoreError) }
                    throw IllegalStateException("controlled_marker_write_unavailable", error)
                }
                // After writing, there must be nothing left to recover, decide must return
                // SAME_INSTALL with the keystore probe forced to true, and the marker bytes must
                // equal expected.
                val verifierPlan = ThreeEndControlledInstallPolicy.recoveryPlan(marker, origin, packageName, firstInstallTime, lastUpdateTime, versionCode)
                if (verifierPlan.action != ThreeEndControlledInstallPolicy.Recovery.NONE) fail("controlled_build_requires_clean_install")
                val verified = ThreeEndControlledInstallPolicy.decide(dataRoots, marker, origin, packageName, firstInstallTime, lastUpdateTime, versionCode) { true } ==
                    ThreeEndControlledInstallPolicy.Decision.SAME_INSTALL &&
                    ThreeEndControlledInstallPolicy.exactMarkerBytes(marker).contentEquals(expected.toByteArray(Charsets.UTF_8))
                if (!verified) fail("controlled_build_requires_clean_install")
            }
        }
        } catch (error: Exception) {
            // Only these two messages are rethrown unchanged. Every other exception is wrapped
            // with controlled_build_requires_clean_install, including the ones thrown by fail,
            // which then carry that same message both outside and in the cause.
            if (error.message == "controlled_keystore_unavailable" || error.message == "controlled_marker_write_unavailable") {
                throw error
            }
            throw IllegalStateException("controlled_build_requires_clean_install", error)
        }
    }

    private companion object {
        val INSTALL_LOCK = Any()
    }
}
