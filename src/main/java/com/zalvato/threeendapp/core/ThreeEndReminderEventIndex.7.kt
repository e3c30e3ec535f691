package com.zalvato.threeendapp.core

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.security.MessageDigest
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

internal class ThreeEndReminderEventIndex(
  private val appContext: Context,
  private val storageCore: ThreeEndReminderSlotStorageCore,
  private val activePrefs: SharedPreferences,
  private val indexRoot: File,
  private val activeTarget: File
) {
  companion object

  /**
   * This is a full check that reads and hashes every bucket file. Any read or parse failure counts
   * as a mismatch rather than an error.
   */
  private fun generationMatches(generationSlot: Int, indexHash: String, bindingHash: String, bucketHashes: List<String>): Boolean =
    runCatching {
      val directory = generationDirectory(generationSlot)
      val manifest = JSONObject(readAtomic(File(directory, "manifest.json")))
      if (manifest.getInt("version") != 2) return@runCatching false
      if (!secureEquals(manifest.getString("bindingHash"), bindingHash)) return@runCatching false
      if (!secureEquals(manifest.getString("indexHash"), indexHash)) return@runCatching false
      if (manifest.getInt("bucketCount") != bucketHashes.size) return@runCatching false
      val persisted = manifest.getJSONArray("bucketHashes")
      if (persisted.length() != bucketHashes.size) return@runCatching false
      bucketHashes.indices.all { index ->
        val expected = bucketHashes[index]
        val payload = readAtomic(File(directory, bucketFile(index)))
        secureEquals(persisted.getString(index), expected) && secureEquals(sha256(payload), expected)
      }
    }.getOrDefault(false)

  private fun readGenerationManifest(
    generationSlot: Int,
    indexHash: String,
    bindingHash: String
  ): List<String> {
    val manifest = JSONObject(readAtomic(File(generationDirectory(generationSlot), "manifest.json")))
    require(manifest.getInt("version") == 2) { "reminder_index_version_invalid" }
    require(secureEquals(manifest.getString("bindingHash"), bindingHash)) { "reminder_index_generation_binding_invalid" }
    require(secureEquals(manifest.getString("indexHash"), indexHash)) { "reminder_index_generation_hash_invalid" }
    val rawHashes = manifest.getJSONArray("bucketHashes")
    val count = manifest.getInt("bucketCount")
    // Zero buckets is a valid empty index, but a bucket itself must hold 1..8192 events.
    require(count == rawHashes.length() && count in 0..8192) {
      "reminder_index_bucket_count_invalid"
    }
    val hashes = (0 until count).map { rawHashes.getString(it) }
    // The stored indexHash must also be recomputable from the listed bucket hashes, not just match
    // the caller's value.
    require(secureEquals(indexHash(bindingHash, hashes), indexHash)) { "reminder_index_hash_invalid" }
    return hashes
  }

  /**
   * This is a cheaper check that reads only the manifest and never opens bucket files.
   */
  private fun generationManifestMatches(generationSlot: Int, indexHash: String, bindingHash: String, bucketCount: Int): Boolean =
    runCatching {
      val manifest = JSONObject(readAtomic(File(generationDirectory(generationSlot), "manifest.json")))
      manifest.getInt("version") == 2 &&
        secureEquals(manifest.getString("bindingHash"), bindingHash) &&
        secureEquals(manifest.getString("indexHash"), indexHash) &&
        manifest.getInt("bucketCount") == bucketCount
    }.getOrDefault(false)

  private fun readBucket(state: State, index: Int): Bucket? {
    // An out-of-range index yields null instead of a corruption error.
    if (index !in state.bucketHashes.indices) return null
    return runCatching {
      val raw = readAtomic(File(generationDirectory(state.generationSlot), bucketFile(index)))
      if (!secureEquals(sha256(raw), state.bucketHashes[index])) {
        throw ThreeEndReminderIndexCorruption("reminder_index_bucket_hash_invalid")
      }
      val root = JSONObject(raw)
      val due = root.getLong("dueEpochMillis")
      val rawEvents = root.getJSONArray("events")
      require(rawEvents.length() in 1..8192) {
        "reminder_index_bucket_size_invalid"
      }
      var previous: String? = null
      val events = (0 until rawEvents.length()).map { eventIndex ->
        val row = rawEvents.getJSONObject(eventIndex)
        val ownerKey = row.getString("ownerKey")
        val eventId = row.getString("eventId")
        val last = previous
        // Event ids must be non-decreasing within a bucket. Equal ids are accepted.
        require(last == null || eventId >= last) { "reminder_index_event_order_invalid" }
        previous = eventId
        val reminder = ThreeEndEstablishedReminder(
          eventId = eventId,
          userId = state.authority.userId,
          applicationId = state.authority.applicationId,
          informationNumber = state.authority.informationNumber,
          infoRevision = state.authority.infoRevision,
          infoHash = state.authority.infoHash,
          alarmAt = OffsetDateTime.parse(row.getString("alarmAt")),
          targetAt = OffsetDateTime.parse(row.getString("targetAt")),
          effectUntil = OffsetDateTime.parse(row.getString("effectUntil")),
          title = row.getString("title"),
          body = row.getString("body"),
          contentHash = row.getString("contentHash"),
          sourceStandard = row.optString("sourceStandard").takeIf(String::isNotEmpty),
          engineId = row.optString("engineId").takeIf(String::isNotEmpty),
          presentationProfileId = row.optString("presentationProfileId").takeIf(String::isNotEmpty),
          profileVersion = row.optInt("profileVersion", 0).takeIf { it > 0 },
          profileHash = row.optString("profileHash").takeIf(String::isNotEmpty),
          packageId = row.optString("packageId")
        )
        // Every event in a bucket must alarm at exactly the bucket's dueEpochMillis.
        require(reminder.alarmAt.toInstant().toEpochMilli() == due) { "reminder_index_due_mismatch" }
        require(validProvenance(reminder)) { "reminder_index_provenance_invalid" }
        // ownerKey is not trusted as stored. It must equal the identity recomputed from origin and
        // reminder.
        require(ThreeEndEstablishedReminderRuntime.identity(state.authorityOrigin, reminder) == ownerKey) {
          "reminder_index_owner_invalid"
        }
        Event(ownerKey = ownerKey, reminder = reminder)
      }
      Bucket(dueEpochMillis = due, events = events)
    }.getOrElse { error ->
      if (error is ThreeEndReminderIndexCorruption) throw error
      throw ThreeEndReminderIndexCorruption("reminder_index_bucket_corrupt", error)
    }
  }

  /**
   * Absent optional fields are written as "" and 0. readBucket maps these back to null, so null
   * survives a round trip. A non-positive profileVersion also reads back as null.
   */
  private fun encodeBucket(bucket: Bucket): String {
    val events = JSONArray()
    bucket.events.forEach { event ->
      val reminder = event.reminder
      events.put(
        JSONObject()
          .put("ownerKey", event.ownerKey)
          .put("eventId", reminder.eventId)
          .put("alarmAt", reminder.alarmAt.toString())
          .put("targetAt", reminder.targetAt.toString())
          .put("effectUntil", reminder.effectUntil.toString())
          .put("title", reminder.title)
          .put("body", reminder.body)
          .put("contentHash", reminder.contentHash)
          .put("sourceStandard", reminder.sourceStandard.orEmpty())
          .put("engineId", reminder.engineId.orEmpty())
          .put("presentationProfileId", reminder.presentationProfileId.orEmpty())
          .put("profileVersion", reminder.profileVersion ?: 0)
          .put("profileHash", reminder.profileHash.orEmpty())
          .put("packageId", reminder.packageId)
      )
    }
    return JSONObject().put("dueEpochMillis", bucket.dueEpochMillis).put("events", events).toString()
  }

  private fun cursorBucket(bucket: Bucket): ThreeEndReminderBucketCursor.Bucket =
    ThreeEndReminderBucketCursor.Bucket(
      dueEpochMillis = bucket.dueEpochMillis,
      events = bucket.events.map {
        // alarmEpochMillis reuses the bucket's due time, which readBucket has checked against each
        // alarmAt.
        ThreeEndReminderBucketCursor.EventRef(
          ownerKey = it.ownerKey,
          eventId = it.reminder.eventId,
          alarmEpochMillis = bucket.dueEpochMillis,
          targetEpochMillis = it.reminder.targetAt.toInstant().toEpochMilli(),
          contentHash = it.reminder.contentHash
        )
      }
    )

  /**
   * Fields are joined with the unit separator so adjacent values cannot run together. A change to
   * any listed authority field changes the binding and rejects every stored generation.
   */
  private fun bindingHash(origin: String, authority: ThreeEndAPackageAuthority): String =
    sha256(
      listOf(
        origin,
        authority.userId,
        authority.applicationId,
        authority.informationNumber,
        authority.infoRevision.toString(),
        authority.infoHash,
        authority.infoSchemaVersion,
        authority.infoSchemaHash,
        authority.contractVersion,
        authority.schemaHash,
        authority.dataVersion,
        authority.reminderContractVersion
      ).joinToString("\u001f")
    )

  private fun validProvenance(reminder: ThreeEndEstablishedReminder): Boolean =
    ThreeEndReminderProvenancePolicy.accepts(
      reminder.sourceStandard,
      reminder.engineId,
      reminder.presentationProfileId,
      reminder.profileVersion,
      reminder.profileHash
    )

  /**
   * The binding hash comes first, then the bucket hashes in index order. Reordering, adding or
   * dropping a bucket changes the result.
   */
  private fun indexHash(bindingHash: String, bucketHashes: List<String>): String =
    sha256(listOf(bindingHash).plus(bucketHashes).joinToString("\u001f"))

  /**
   * The output is 64 lowercase hex characters.
   */
  private fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256")
      .digest(value.toByteArray(Charsets.UTF_8))
      .joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }

  /**
   * Both sides are lowercased, so upper- and lower-case hex digests compare equal.
   */
  private fun secureEquals(left: String, right: String): Boolean =
    MessageDigest.isEqual(left.lowercase().toByteArray(Charsets.US_ASCII), right.lowercase().toByteArray(Charsets.US_ASCII))

  private fun clearGeneration(generationSlot: Int) {
    // A slot still referenced by the presentation store must not be cleared. Files are deleted
    // before their directory, and the first failed delete stops the clear.
    require(!ThreeEndReminderActivePresentationStore(appContext).retainsIndexSlot(generationSlot)) {
      "reminder_index_slot_retained_by_presentation"
    }
    val directory = generationDirectory(generationSlot)
    storageCore.list(relativeStoragePath(directory)).forEach { relative ->
      require(storageCore.delete(relative, "index.cleanup_file")) { "reminder_index_generation_clear_failed" }
    }
    if (directory.exists()) {
      require(storageCore.delete(relativeStoragePath(directory), "index.cleanup_directory")) {
        "reminder_index_generation_clear_failed"
      }
    }
  }


  private fun generationDirectory(slot: Int): File = File(indexRoot, "slot_$slot")

  private fun bucketFile(index: Int): String = "bucket_$index.json"


  /**
   * The limit is 2_097_152 bytes, i.e. 2 MiB, the same cap used for the pointer.
   */
  private fun writeAtomic(target: File, value: String) {
    storageCore.writeText(
      relativePath = relativeStoragePath(target),
      text = value,
      maximumBytes = 2_097_152,
      evidenceCheckpoint = "index.file_written:${target.name}"
    )
  }

  private fun readActiveRaw(): String? {
    if (storageCore.exists(relativeStoragePath(activeTarget))) {
      return storageCore.readText(relativeStoragePath(activeTarget), 2_097_152)
    }
    // The legacy pointer is decoded before it is copied, so a malformed value throws and is never
    // migrated. The file is written before the preference is removed. A crash in between leaves
    // both, and the file is read first next time.
    val legacy = activePrefs.getString("active", null) ?: return null
    decodeState(JSONObject(legacy))
    writeActiveRaw(legacy)
    check(activePrefs.edit().remove("active").commit()) { "reminder_index_legacy_pointer_cleanup_failed" }
    return legacy
  }

  private fun writeActiveRaw(value: String) {
    storageCore.writeText(
      relativePath = relativeStoragePath(activeTarget),
      text = value,
      maximumBytes = 2_097_152,
      evidenceCheckpoint = "index.pointer_written"
    )
  }

  private fun clearActiveRaw(): Boolean {
    val targetPath = relativeStoragePath(activeTarget)
    // Presence is captured before deletion, so the return value reports whether any pointer
    // existed. The legacy preference is always removed, even when only the file was present.
    val hadState = storageCore.exists(targetPath) || activePrefs.contains("active")
    if (storageCore.exists(targetPath)) {
      require(storageCore.delete(targetPath, "index.pointer_deleted")) { "reminder_index_pointer_delete_failed" }
    }
    check(activePrefs.edit().remove("active").commit()) { "reminder_index_legacy_pointer_cleanup_failed" }
    return hadState
  }


}
