/*
 * Walks a paged profile directory through a caller-supplied fetch function and merges every page's
 * items into one response shaped like the first page. Each page must repeat the first page's
 * roleVersion, groups and activeProfile exactly, compared as serialized JSON. Items are keyed by
 * rowKey in arrival order. Duplicate rows, repeated cursors, more than MAX_ITEMS rows or MAX_PAGES
 * pages all throw IllegalArgumentException. On the last page, the primary, joint1 and joint2 group
 * entries are added as items.
 */
package com.zalvato.threeendapp.core

import org.json.JSONArray
import org.json.JSONObject

object ThreeEndProfileDirectoryPaging {
    const val PAGE_LIMIT = 100
    const val MAX_PAGES = 200
    const val MAX_ITEMS = 10_000

    /**
     * fetch gets null for the first page and then each returned cursor. Exceptions thrown by fetch
     * propagate unchanged.
     */
    fun collect(fetch: (cursor: String?) -> JSONObject): JSONObject {
        val items = LinkedHashMap<String, JSONObject>()
        val seen = LinkedHashSet<String>()
        var cursor: String? = null
        var result: JSONObject? = null
        var roleVersion: String? = null
        var groupsSnapshot: String? = null
        var activeSnapshot: String? = null
        repeat(MAX_PAGES) {
            val page = fetch(cursor)
            // The first page supplies every top-level field of the merged result except items and
            // page.
            if (result == null) result = page
            val currentRoleVersion = page.optString("roleVersion").trim()
            if (currentRoleVersion.isEmpty()) {
                throw IllegalArgumentException("profile_directory_role_version_invalid")
            }
            val currentGroups = page.optJSONObject("groups")
                ?: throw IllegalArgumentException("profile_directory_groups_invalid")
            val activeRaw = page.opt("activeProfile")
            // A missing activeProfile and an explicit JSON null both count as no active profile,
            // so pages may mix the two.
            val currentActive = if (activeRaw == null || activeRaw == JSONObject.NULL) {
                null
            } else {
                activeRaw as? JSONObject
                    ?: throw IllegalArgumentException("profile_directory_active_profile_invalid")
            }
            val currentGroupsSnapshot = currentGroups.toString()
            val currentActiveSnapshot = currentActive?.toString()
            if (roleVersion == null) {
                roleVersion = currentRoleVersion
                groupsSnapshot = currentGroupsSnapshot
                activeSnapshot = currentActiveSnapshot
            } else {
                if (roleVersion != currentRoleVersion) {
                    throw IllegalArgumentException("profile_directory_role_version_changed")
                }
                if (groupsSnapshot != currentGroupsSnapshot) {
                    throw IllegalArgumentException("profile_directory_groups_changed")
                }
                if (activeSnapshot != currentActiveSnapshot) {
                    throw IllegalArgumentException("profile_directory_active_changed")
                }
            }
            val pageItems = page.optJSONArray("items")
                ?: throw IllegalArgumentException("profile_directory_items_invalid")
            for (index in 0 until pageItems.length()) {
                val item = pageItems.optJSONObject(index)
                    ?: throw IllegalArgumentException("profile_directory_item_invalid")
                val rowKey = item.optString("rowKey").trim()
                if (rowKey.isEmpty()) {
                    throw IllegalArgumentException("profile_directory_row_key_invalid")
                }
                // put returns the earlier value, so a rowKey repeated on this page or any earlier
                // page throws.
                if (items.put(rowKey, item) != null) {
                    throw IllegalArgumentException("profile_directory_duplicate_row")
                }
                // The check runs after insertion, so the 10,001st row is the first to fail.
                if (items.size > MAX_ITEMS) {
                    throw IllegalArgumentException("profile_directory_too_large")
                }
            }
            val pageMeta = page.optJSONObject("page")
                ?: throw IllegalArgumentException("profile_directory_page_invalid")
            // A non-string cursor is stringified, for example the number 5 becomes "5". Null,
            // missing or blank values end the walk.
            val next = pageMeta.opt("nextCursor").takeIf { it != null && it != JSONObject.NULL }
                ?.toString()
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            if (next == null) {
                val finalPage = result ?: page
                // The merged page is a reparsed copy, so the stored first page is never mutated.
                val mergedPage = JSONObject(finalPage.toString())
                val mergedGroups = mergedPage.optJSONObject("groups")
                    ?: throw IllegalArgumentException("profile_directory_groups_invalid")
                // Group entries whose row is not already listed are appended to the items.
                listOf("primary", "joint1", "joint2").forEach { slot ->
                    val legacyItem = mergedGroups.optJSONObject(slot) ?: return@forEach
                    val rowKey = legacyItem.optString("rowKey").trim()
                    if (rowKey.isEmpty()) {
                        throw IllegalArgumentException("profile_directory_row_key_invalid")
                    }
                    // An item already listed under the same rowKey wins, and a new group entry is
                    // appended after all paged items.
                    items.putIfAbsent(rowKey, legacyItem)
                }
                if (items.size > MAX_ITEMS) {
                    throw IllegalArgumentException("profile_directory_too_large")
                }
                mergedPage.put("items", JSONArray(items.values.toList()))
                // The page metadata comes from the last page, with nextCursor forced to null.
                mergedPage.put(
                    "page",
                    JSONObject(pageMeta.toString()).put("nextCursor", JSONObject.NULL),
                )
                return mergedPage
            }
            // seen holds every cursor followed so far, so any revisit is rejected.
            if (!seen.add(next) || next == cursor) {
                throw IllegalArgumentException("profile_directory_cursor_loop")
            }
            cursor = next
        }
        // Reached only when all MAX_PAGES fetches returned a further cursor.
        throw IllegalArgumentException("profile_directory_page_limit_exceeded")
    }
}
