/*
 * Checks an installed package with a fixed name and bridge service. To pass, the package must be
 * signed by exactly one expected certificate and must expose that service as exported and enabled.
 * isTrusted reads signers with the PackageManager call suited to the API level and hashes each
 * one. It passes the result to isTrustedIdentity, then fetches the service's info for
 * isExpectedService. Any exception, such as the package not being installed, makes isTrusted
 * return false.
 */
package com.zalvato.threeendapp.core

import android.content.ComponentName
import android.content.Context
import android.content.pm.ComponentInfo
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest
import java.util.Locale

object ThreeEndA483BridgeSecurity {
    const val A483_PACKAGE = "com.sydetec.wenziliuniangua"
    const val A483_BRIDGE_CLASS = "$A483_PACKAGE.bridge.ThreeEndWatchHandoffBridgeService"
    val A483_BRIDGE_COMPONENT = ComponentName(A483_PACKAGE, A483_BRIDGE_CLASS)

    // Android debug signer digest; never accepted as a trusted certificate.
    private const val ANDROID_DEBUG_CERT_SHA256 =
        "4D925F06D04ABD0C5C90C1D5637B1C85EB22DCF394C710B8F1FE01B9AE80D53A"
    /**
     * Requires exactly 64 uppercase hex characters; applied after norm has stripped colons and
     * uppercased.
     */
    private val SHA256 = Regex("^[0-9A-F]{64}$")

    fun isTrusted(context: Context): Boolean = runCatching {
        val packageManager = context.packageManager
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(A483_PACKAGE, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(A483_PACKAGE, PackageManager.GET_SIGNATURES)
        }
        val digests = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // apkContentsSigners gives the current signers; a null signingInfo gives an empty set,
            // which the equality check later rejects.
            packageInfo.signingInfo?.apkContentsSigners.orEmpty().map { digest(it.toByteArray()) }.toSet()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures.orEmpty().map { digest(it.toByteArray()) }.toSet()
        }
        if (!isTrustedIdentity(
                packageInfo.packageName,
                digests,
                "FFFB6A1AA3357C8CA7F580A62A6707AB68097964F8D5EA828CCC821E16D81FBD",
            )
        ) {
            // Returns from the runCatching lambda only, so the service lookup is skipped and
            // isTrusted yields false.
            return@runCatching false
        }

        val serviceInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getServiceInfo(
                A483_BRIDGE_COMPONENT,
                PackageManager.ComponentInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getServiceInfo(A483_BRIDGE_COMPONENT, 0)
        }
        isExpectedService(packageInfo.packageName, serviceInfo)
    }.getOrDefault(false)

    fun isExpectedConnectedComponent(componentName: ComponentName): Boolean =
        componentName == A483_BRIDGE_COMPONENT

    /**
     * Normalises both sides, then needs the signer set to equal exactly the expected digest. For
     * example, {"aa:bb…"} becomes {"AABB…"}. Two signers where one matches still fail, and so does
     * an empty set.
     */
    internal fun isTrustedIdentity(
        installedPackage: String,
        currentCertificateDigests: Set<String>,
        expectedCertificateDigest: String,
    ): Boolean {
        fun norm(value: String) = value.replace(":", "").trim().uppercase(Locale.ROOT)
        val expected = norm(expectedCertificateDigest)
        val current = currentCertificateDigests.map(::norm).toSet()
        return installedPackage == A483_PACKAGE &&
            expected.matches(SHA256) &&
            expected != ANDROID_DEBUG_CERT_SHA256 &&
            current == setOf(expected)
    }

    /**
     * All five conditions must hold; a disabled or unexported service fails even when the package
     * and class match.
     */
    internal fun isExpectedService(installedPackage: String, serviceInfo: ComponentInfo): Boolean =
        installedPackage == A483_PACKAGE &&
            serviceInfo.packageName == A483_PACKAGE &&
            serviceInfo.name == A483_BRIDGE_CLASS &&
            serviceInfo.exported &&
            serviceInfo.enabled

    /**
     * Masking with 0xFF makes a negative byte such as -1 print as "FF", so every byte yields two
     * uppercase hex characters.
     */
    private fun digest(value: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(value)
            .joinToString("") { "%02X".format(it.toInt() and 0xFF) }
}
