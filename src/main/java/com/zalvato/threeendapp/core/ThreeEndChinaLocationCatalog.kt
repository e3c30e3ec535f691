/*
 * Loads a tab-separated location asset once, validates it and caches it. Province, city and
 * district listings, name lookup and text search then all filter that cached list, so the first
 * call with a Context pays for reading and checking the file.
 */
package com.zalvato.threeendapp.core

import android.content.Context

object ThreeEndChinaLocationCatalog {
    const val SCHEMA = "china_locations_v2026_1"
    private const val ASSET = "china_locations_v2026.tsv"

    @Volatile private var cache: List<ThreeEndLocationEntry>? = null

    /**
     * The volatile cache is read without the lock and checked again inside it, so concurrent first
     * callers parse the asset only once.
     */
    fun entries(context: Context): List<ThreeEndLocationEntry> = cache ?: synchronized(this) {
        cache ?: context.assets.open(ASSET).bufferedReader().useLines { lines ->
            lines.filter { it.isNotBlank() && !it.startsWith("#") && !it.startsWith("province_code\t") }
                .map { line ->
                    val f = line.split('\t')
                    // Every kept row must split into exactly nine fields, which map in order to
                    // the constructor; any other count throws and nothing is cached.
                    require(f.size == 9) { "地点库字段错误" }
                    ThreeEndLocationEntry(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8])
                }
                .toList()
        }.also {
            require(it.size >= 2900 && it.map { item -> item.provinceCode }.distinct().size == 34) { "地点库不完整" }
            require(it.map { item -> item.districtCode }.distinct().size == it.size) { "地点行政码重复" }
            // The cache is assigned only after both checks pass, so a bad asset throws on every
            // call instead of caching a partial list.
            cache = it
        }
    }

    fun provinces(context: Context): List<ThreeEndLocationEntry> =
        entries(context).distinctBy { it.provinceCode }

    fun cities(context: Context, provinceCode: String): List<ThreeEndLocationEntry> =
        entries(context).filter { it.provinceCode == provinceCode }.distinctBy { it.cityCode }

    fun districts(context: Context, provinceCode: String, cityCode: String): List<ThreeEndLocationEntry> =
        entries(context).filter { it.provinceCode == provinceCode && it.cityCode == cityCode }

    fun findByName(context: Context, name: String): ThreeEndLocationEntry? =
        entries(context).firstOrNull { it.fullName == name }

    fun search(context: Context, raw: String): List<ThreeEndLocationEntry> {
        val query = raw.trim()
        if (query.isEmpty()) return emptyList()
        // Exact district matches first, then exact city matches, then the rest; ties by district code.
        return entries(context).asSequence()
            .filter {
                it.provinceName.contains(query) || it.cityName.contains(query) ||
                    it.districtName.contains(query) || it.fullName.contains(query)
            }
            .sortedWith(
                compareBy<ThreeEndLocationEntry> {
                    // A row whose district name equals the query ranks 0 and one whose city name
                    // equals it ranks 1. At most 80 sorted rows are returned.
                    when {
                        it.districtName == query -> 0
                        it.cityName == query -> 1
                        else -> 2
                    }
                }.thenBy { it.districtCode }
            )
            .take(80)
            .toList()
    }
}
