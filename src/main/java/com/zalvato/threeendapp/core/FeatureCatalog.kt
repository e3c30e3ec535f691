package com.zalvato.threeendapp.core

/**
 * Single fixed catalog; ruleConfirmed defaults to true, so flame_mountain is the only unconfirmed
 * entry.
 */
object FeatureCatalog {
    /**
     * Entries run from guest up to advanced, but nothing here enforces that order or rejects a
     * duplicate id.
     */
    val definitions: List<FeatureDefinition> = listOf(
        // Entry surfaces are guest-visible; personal tools are ordinary-user features;
        // history/chart/calendar surfaces need membership, the rest advanced access.
        FeatureDefinition("intro", AccessLevel.GUEST),
        FeatureDefinition("register", AccessLevel.GUEST),
        FeatureDefinition("sponsor", AccessLevel.GUEST),
        FeatureDefinition("my_info", AccessLevel.ORDINARY),
        FeatureDefinition("basic_ganzhi", AccessLevel.ORDINARY),
        FeatureDefinition("shake", AccessLevel.ORDINARY),
        FeatureDefinition("share", AccessLevel.ORDINARY),
        FeatureDefinition("dynamic_ganzhi", AccessLevel.MEMBER),
        FeatureDefinition("liuyao_history", AccessLevel.MEMBER),
        FeatureDefinition("charts", AccessLevel.MEMBER),
        FeatureDefinition("calendar_segments", AccessLevel.MEMBER),
        FeatureDefinition("challenge", AccessLevel.ADVANCED),
        FeatureDefinition("advanced_rules", AccessLevel.ADVANCED),
        // No access level assigned and its rule is not confirmed.
        FeatureDefinition("flame_mountain", minimumLevel = null, ruleConfirmed = false)
    )
}
