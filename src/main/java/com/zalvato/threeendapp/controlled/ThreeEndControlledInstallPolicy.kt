/*
 * Checks the marker file that ties this app's private data to one controlled install and decides
 * how the current launch relates to it. Callers use decide to pick between first creation, the
 * same install, a forward update or a legacy migration, and recoveryPlan to settle an interrupted
 * marker write from its backup and ".new" staged companions. Both entry points validate the
 * caller's metadata through expectedV2, then read markers through parseCandidate. parseCandidate
 * reads bounded bytes and accepts only exact canonical v1 or v2 text. Most rejections are
 * IllegalArgumentException or IllegalStateException carrying DIAGNOSTIC, and candidateOrNull
 * relies on that message to decide which failures it tolerates.
 */
package com.zalvato.threeendapp.controlled

import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

internal object ThreeEndControlledInstallPolicy {
    /**
     * SAME_INSTALL means the stored v2 version code equals the current one, and FORWARD_UPDATE
     * means it is lower. LEGACY_MIGRATION means the marker is an exact v1 marker. FIRST_CREATE
     * means there is no marker and no leftover app data.
     */
    enum class Decision { FIRST_CREATE, SAME_INSTALL, FORWARD_UPDATE, LEGACY_MIGRATION }
    /**
     * RESTORE_BACKUP makes the backup bytes the marker again. KEEP_COMMITTED_BASE keeps a marker
     * that is newer than its backup. DISCARD_INCOMPLETE_NEW drops the staged file and keeps the
     * marker.
     */
    enum class Recovery {
        NONE,
        RESTORE_BACKUP,
        KEEP_COMMITTED_BASE,
        DISCARD_INCOMPLETE_NEW,
    }

    /**
     * expectedBytes is null only for Recovery.NONE; otherwise it holds the exact bytes the marker
     * must contain after recovery.
     */
    class RecoveryPlan(
        val action: Recovery,
        val expectedBytes: ByteArray?,
    )

    const val PACKAGE_NAME = ""
    /**
     * candidateOrNull compares exception messages against this text, so throwing a different
     * message changes which failures it swallows.
     */
    const val DIAGNOSTIC = "controlled_build_requires_clean_install"
    const val KEYSTORE_UNAVAILABLE = "controlled_keystore_unavailable"
    const val MARKER_UNAVAILABLE = "controlled_marker_write_unavailable"
    const val MARKER_NAME = "three_end_controlled_install_v1"
    /**
     * Markers must be 1 to 1024 bytes; boundedBytes checks both the reported length and the bytes
     * actually read.
     */
    private const val MAX_MARKER_BYTES = 1024L
    /**
     * Only this version code may migrate a v1 marker, and only when lastUpdateTime is later than
     * firstInstallTime.
     */
    private const val LEGACY_MIGRATION_VERSION = 3
    private val FIXED_ORIGIN_HOSTS = setOf("")
    /**
     * Matches one lowercase label of 1 to 63 characters under trycloudflare.com, with no leading
     * or trailing hyphen. For example "abc-1.trycloudflare.com" matches, but
     * "a.b.trycloudflare.com" and "-a.trycloudflare.com" do not.
     */
    private val LEGACY_QUICK_HOST = Regex("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.trycloudflare\\.com$")

    private fun isAllowedHost(host: String): Boolean {
        return host in FIXED_ORIGIN_HOSTS || LEGACY_QUICK_HOST.matches(host)
    }

    /**
     * Builds v1 text with four newline-terminated lines. For origin O and times 5 and 5 it gives
     * "three-end-controlled-install-v1\nO\n5\n5\n".
     */
    fun expectedMarker(
        origin: String,
        firstInstallTime: Long,
        lastUpdateTime: Long,
    ): String {
        validateOrigin(origin)
        // Times such as first=5, last=4, or first=0, are rejected.
        require(firstInstallTime > 0 && lastUpdateTime >= firstInstallTime) {
            DIAGNOSTIC
        }
        return buildString {
            append("three-end-controlled-install-v1\n")
            append(origin).append('\n')
            append(firstInstallTime.toString()).append('\n')
            append(lastUpdateTime.toString()).append('\n')
        }
    }

    /**
     * v2 replaces lastUpdateTime with the package name and version code. validateMetadata also
     * calls this, so any argument that cannot form a marker is rejected early.
     */
    fun expectedV2(
        origin: String,
        packageName: String,
        firstInstallTime: Long,
        versionCode: Int,
    ): String {
        validateOrigin(origin)
        require(packageName == PACKAGE_NAME && firstInstallTime > 0 && versionCode > 0) {
            DIAGNOSTIC
        }
        return buildString {
            append("three-end-controlled-install-v2\n")
            append(origin).append('\n')
            append(packageName).append('\n')
            append(firstInstallTime.toString()).append('\n')
            append(versionCode.toString()).append('\n')
        }
    }

    /**
     * Both companion files at once is rejected. With a backup, the backup must parse strictly. If
     * the marker is identical, missing or corrupt, the backup is restored. A differing marker is
     * kept only when it has the current version code and the backup is older. With only a staged
     * file, the marker must parse strictly and its bytes are kept. Example with versionCode 7:
     * backup v6 and marker v7 gives KEEP_COMMITTED_BASE, while backup v6 and a differing marker v6
     * fails.
     */
    fun recoveryPlan(
        marker: File,
        origin: String,
        packageName: String,
        firstInstallTime: Long,
        lastUpdateTime: Long,
        versionCode: Int,
    ): RecoveryPlan {
        validateMetadata(origin, packageName, firstInstallTime, versionCode)
        val backupFile = File(marker.path + "")
        val stagedFile = File(marker.path + ".new")
        val backupExists = backupFile.exists()
        val stagedExists = stagedFile.exists()
        if (backupExists && stagedExists) {
            throw IllegalArgumentException(DIAGNOSTIC)
        }

        if (backupExists) {
            val backup = parseCandidate(
                file = backupFile,
                origin = origin,
                packageName = packageName,
                firstInstallTime = firstInstallTime,
                lastUpdateTime = lastUpdateTime,
                versionCode = versionCode,
            )
            // A backup written by a newer version code is refused.
            require(backup.version <= versionCode) { DIAGNOSTIC }
            val base = if (marker.exists()) {
                require(marker.isFile) { DIAGNOSTIC }
                // A corrupt marker returns null here and falls through to restoring the backup; a
                // foreign canonical marker still throws.
                candidateOrNull(
                    file = marker,
                    origin = origin,
                    packageName = packageName,
                    firstInstallTime = firstInstallTime,
                    lastUpdateTime = lastUpdateTime,
                    versionCode = versionCode,
                )
            } else {
                null
            }
            if (base != null) {
                require(base.version <= versionCode) { DIAGNOSTIC }
                if (base.bytes.contentEquals(backup.bytes)) {
                    return RecoveryPlan(
                        action = Recovery.RESTORE_BACKUP,
                        expectedBytes = backup.bytes,
                    )
                }
                // A differing marker must already be committed at the running version code and be
                // strictly newer than the backup.
                require(
                    base.version == versionCode &&
                        backup.version < base.version,
                ) { DIAGNOSTIC }
                return RecoveryPlan(
                    action = Recovery.KEEP_COMMITTED_BASE,
                    expectedBytes = base.bytes,
                )
            }
            return RecoveryPlan(
                action = Recovery.RESTORE_BACKUP,
                expectedBytes = backup.bytes,
            )
        }

        // With no companion files there is nothing to recover.
        if (!stagedExists) return RecoveryPlan(Recovery.NONE, null)
        val base = parseCandidate(
            file = marker,
            origin = origin,
            packageName = packageName,
            firstInstallTime = firstInstallTime,
            lastUpdateTime = lastUpdateTime,
            versionCode = versionCode,
        )
        // The staged path must be a regular file even though its content may be corrupt.
        require(base.version <= versionCode && stagedFile.isFile) { DIAGNOSTIC }
        val staged = candidateOrNull(
            file = stagedFile,
            origin = origin,
            packageName = packageName,
            firstInstallTime = firstInstallTime,
            lastUpdateTime = lastUpdateTime,
            versionCode = versionCode,
        )
        if (staged != null) {
            // A readable staged marker must lie between the base and the running version code. At
            // the same version as the base it must also be byte-identical, so staged v6 over base
            // v6 with other bytes fails.
            require(
                base.version <= staged.version && staged.version <= versionCode,
            ) { DIAGNOSTIC }
            require(
                staged.version != base.version ||
                    staged.bytes.contentEquals(base.bytes),
            ) { DIAGNOSTIC }
        }
        return RecoveryPlan(
            action = Recovery.DISCARD_INCOMPLETE_NEW,
            expectedBytes = base.bytes,
        )
    }

    /**
     * decide refuses to run while companion files exist, so recoveryPlan must settle them first.
     * With a marker present the result comes from its parsed content. Without one, the data roots
     * and keystore must show no prior install.
     */
    fun decide(
        dataRoots: List<File>,
        marker: File,
        origin: String,
        packageName: String,
        firstInstallTime: Long,
        lastUpdateTime: Long,
        versionCode: Int,
        hasRelatedKeystoreAlias: () -> Boolean,
    ): Decision {
        validateMetadata(origin, packageName, firstInstallTime, versionCode)
        require(dataRoots.isNotEmpty()) { DIAGNOSTIC }
        val markerTransaction = File(marker.path + "")
        val newTransaction = File(marker.path + ".new")
        require(!markerTransaction.exists() && !newTransaction.exists()) {
            DIAGNOSTIC
        }

        if (marker.exists()) {
            val candidate = parseCandidate(
                file = marker,
                origin = origin,
                packageName = packageName,
                firstInstallTime = firstInstallTime,
                lastUpdateTime = lastUpdateTime,
                versionCode = versionCode,
            )
            require(candidate.version <= versionCode) { DIAGNOSTIC }
            // Legacy is checked first because legacy candidates carry version 1, which would
            // otherwise read as FORWARD_UPDATE.
            return when {
                candidate.legacy -> Decision.LEGACY_MIGRATION
                candidate.version == versionCode -> Decision.SAME_INSTALL
                else -> Decision.FORWARD_UPDATE
            }
        }

        // Each container must be absent or empty in every root. Other names pass, unless they
        // start with "app_": an empty "files" beside "cache" passes, but "app_webview" fails.
        val bootstrapContainerDirectories = listOf(
            "files",
            "shared_prefs",
            "databases",
            "no_backup",
        )
        for (dataRoot in dataRoots) {
            for (containerDirectory in bootstrapContainerDirectories) {
                requireEmptyIfPresent(File(dataRoot, containerDirectory))
            }
            if (dataRoot.exists()) {
                require(dataRoot.isDirectory) { DIAGNOSTIC }
                // listFiles returns null when the directory cannot be listed; that becomes
                // IllegalStateException.
                val children = dataRoot.listFiles()
                    ?: throw IllegalStateException(DIAGNOSTIC)
                require(children.none { child -> child.name.startsWith("app_") }) {
                    DIAGNOSTIC
                }
            }
        }
        // The keystore callback runs only after every filesystem check has passed.
        require(!hasRelatedKeystoreAlias()) { DIAGNOSTIC }
        return Decision.FIRST_CREATE
    }

    /**
     * Returns raw bytes with the same size bounds but no parsing.
     */
    fun exactMarkerBytes(file: File): ByteArray = boundedBytes(file)

    /**
     * Returns null only for DIAGNOSTIC failures on files that are not canonical markers of another
     * identity. Other exception types and other messages propagate, and a missing or empty file
     * yields null.
     */
    private fun candidateOrNull(
        file: File,
        origin: String,
        packageName: String,
        firstInstallTime: Long,
        lastUpdateTime: Long,
        versionCode: Int,
    ): Candidate? = try {
        parseCandidate(
            file = file,
            origin = origin,
            packageName = packageName,
            firstInstallTime = firstInstallTime,
            lastUpdateTime = lastUpdateTime,
            versionCode = versionCode,
        )
    } catch (cause: IllegalArgumentException) {
        // A well-formed artifact from another origin/package identity is not
        // treated as discardable corruption.
        if (
            cause.message != DIAGNOSTIC ||
            isForeignCanonical(file)
        ) throw cause
        null
    } catch (cause: IllegalStateException) {
        if (
            cause.message != DIAGNOSTIC ||
            isForeignCanonical(file)
        ) throw cause
        null
    }

    /**
     * True for any well-formed v1 or v2 marker whatever its origin or package; unreadable or
     * non-UTF-8 files give false. The origin host is not checked here.
     */
    private fun isForeignCanonical(file: File): Boolean {
        val bytes = try {
            boundedBytes(file)
        } catch (cause: Exception) {
            return false
        }
        val text = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (cause: Exception) {
            return false
        }
        val fields = text.split('\n')
        // A canonical marker ends with a newline, so splitting it leaves a trailing empty field.
        if (fields.lastOrNull() != "") return false
        return when {
            fields.size == 6 && fields[0] == "three-end-controlled-install-v2" -> {
                val installTime = fields[3].toLongOrNull()
                val versionCode = fields[4].toIntOrNull()
                // Rebuilding the text rejects non-canonical numbers: "007" parses to 7 but
                // rebuilds as "7", so it does not match.
                installTime != null &&
                    installTime > 0 &&
                    versionCode != null &&
                    versionCode > 0 &&
                    fields[2].isNotBlank() &&
                    text ==
                    buildString {
                        append("three-end-controlled-install-v2\n")
                        append(fields[1]).append('\n')
                        append(fields[2]).append('\n')
                        append(installTime.toString()).append('\n')
                        append(versionCode.toString()).append('\n')
                    }
            }
            fields.size == 5 && fields[0] == "three-end-controlled-install-v1" -> {
                val firstInstall = fields[2].toLongOrNull()
                val lastUpdate = fields[3].toLongOrNull()
                firstInstall != null &&
                    firstInstall > 0 &&
                    lastUpdate != null &&
                    lastUpdate >= firstInstall &&
                    text ==
                    buildString {
                        append("three-end-controlled-install-v1\n")
                        append(fields[1]).append('\n')
                        append(firstInstall.toString()).append('\n')
                        append(lastUpdate.toString()).append('\n')
                    }
            }
            else -> false
        }
    }

    /**
     * An exact v1 marker built from the caller's origin is accepted first. Otherwise the text is
     * re-encoded with the stored origin and version code but the caller's package name and install
     * time, so those two must match byte for byte.
     */
    private fun parseCandidate(
        file: File,
        origin: String,
        packageName: String,
        firstInstallTime: Long,
        lastUpdateTime: Long,
        versionCode: Int,
    ): Candidate {
        val bytes = boundedBytes(file)
        // Both times are firstInstallTime, so only a v1 marker whose recorded times were equal is
        // recognised.
        val legacy = expectedMarker(origin, firstInstallTime, firstInstallTime)
        if (bytes.contentEquals(legacy.toByteArray(Charsets.UTF_8))) {
            require(
                versionCode == LEGACY_MIGRATION_VERSION &&
                    lastUpdateTime > firstInstallTime,
            ) { DIAGNOSTIC }
            return Candidate(bytes = bytes, version = 1, legacy = true)
        }

        val text = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (cause: Exception) {
            throw IllegalArgumentException(DIAGNOSTIC, cause)
        }
        val fields = text.split('\n')
        require(fields.size == 6 && fields.last().isEmpty()) { DIAGNOSTIC }
        require(fields[0] == "three-end-controlled-install-v2") { DIAGNOSTIC }
        // A non-numeric version gives IllegalStateException. A value such as "-3" parses, but
        // expectedV2 then rejects it.
        val storedVersion = fields[4].toIntOrNull()
            ?: throw IllegalStateException(DIAGNOSTIC)
        val storedOrigin = fields[1]
        // expectedV2 also runs validateOrigin on the stored origin, so a stored host outside the
        // allowed set fails here.
        val canonical = expectedV2(
            origin = storedOrigin,
            packageName = packageName,
            firstInstallTime = firstInstallTime,
            versionCode = storedVersion,
        )
        require(bytes.contentEquals(canonical.toByteArray(Charsets.UTF_8))) { DIAGNOSTIC }
        // A different stored origin is only accepted from an older version code.
        require(storedOrigin == origin || storedVersion < versionCode) { DIAGNOSTIC }
        return Candidate(bytes = bytes, version = storedVersion, legacy = false)
    }

    /**
     * Checks the reported length, then reads up to one byte past the limit. A file that grew after
     * the length check therefore fills the buffer and is caught by the final size check.
     */
    private fun boundedBytes(file: File): ByteArray {
        require(
            file.isFile &&
                file.length() in 1..MAX_MARKER_BYTES,
        ) { DIAGNOSTIC }
        val bytes = file.inputStream().use { input ->
            val buffer = ByteArray(MAX_MARKER_BYTES.toInt() + 1)
            var cursor = 0
            while (cursor < buffer.size) {
                val read = input.read(buffer, cursor, buffer.size - cursor)
                if (read < 0) break
                // A zero-length read would otherwise spin forever.
                require(read > 0) { DIAGNOSTIC }
                cursor += read
            }
            // Trims the buffer to the bytes actually read.
            buffer.copyOf(cursor)
        }
        // Catches a file that grew past the limit or became empty between the length check and the
        // read.
        require(bytes.size in 1..MAX_MARKER_BYTES.toInt()) { DIAGNOSTIC }
        return bytes
    }

    private fun validateMetadata(
        origin: String,
        packageName: String,
        firstInstallTime: Long,
        versionCode: Int,
    ) {
        expectedV2(origin, packageName, firstInstallTime, versionCode)
    }

    private fun validateOrigin(origin: String) {
        val uri = URI(origin)
        require(
            uri.scheme == "https" &&
                uri.rawAuthority == uri.host &&
                uri.rawPath.isNullOrEmpty() &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                isAllowedHost(uri.host.orEmpty()),
        ) { DIAGNOSTIC }
    }

    /**
     * A missing directory is acceptable, but a regular file at that path fails.
     */
    private fun requireEmptyIfPresent(directory: File) {
        if (!directory.exists()) return
        require(directory.isDirectory) { DIAGNOSTIC }
        val children = directory.listFiles()
            ?: throw IllegalStateException(DIAGNOSTIC)
        require(children.isEmpty()) { DIAGNOSTIC }
    }

    /**
     * version is the stored v2 version code, or 1 for a legacy v1 marker.
     */
    private class Candidate(
        val bytes: ByteArray,
        val version: Int,
        val legacy: Boolean,
    )
}
