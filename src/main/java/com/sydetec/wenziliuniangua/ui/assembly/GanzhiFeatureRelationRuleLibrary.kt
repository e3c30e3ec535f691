/*
 * Classifies the directed relation between two stem or branch glyphs as 助, 生, 克, 泄 or 耗, and uses
 * it to group a chart's pillars around the day stem. relation first tries
 * specialRelationSignature, whose ordered rules override the element table built on element.
 * evaluateDayRule reads the year, month, day and hour pillars, scores them against the day stem
 * and picks one MatchReason and one MatchGroup. The returned DayRuleEvaluation is the shared state
 * that automaticMagenta and classifyNodeRelation need afterwards, so evaluateDayRule must run
 * first. selfCheck replays fixed cases through the same path.
 */
package com.sydetec.wenziliuniangua.ui.assembly

object GanzhiFeatureRelationRuleLibrary {

    /**
     * Relations that count as support for the day stem; drainRelations holds those that count as
     * drain, and MatchGroup picks which set is tested.
     */
    private val supportRelations = setOf("生", "助")
    private val drainRelations = setOf("克", "泄", "耗")
    /**
     * Labels accepted by automaticMagenta; any other label makes it return false.
     */
    private val ruleLabels = setOf("年", "月", "日", "时", "刻", "分")
    private val chenChouGlyphs = setOf('辰', '丑')
    private val xuWeiGlyphs = setOf('戌', '未')
    private val wuJiGlyphs = setOf('戊', '己')
    /**
     * Ordered pairs with both directions listed, read by specialRelationSignature and by selfCheck
     * to derive its expected results.
     */
    private val mutualControlPairs = setOf(
        '丑' to '戌',
        '戌' to '丑',
        '辰' to '未',
        '未' to '辰'
    )
    /**
     * 辰→戌 resolves here as 耗 rather than 泄 because this set is checked before the chen-chou/xu-wei
     * drain rule.
     */
    private val mutualConsumePairs = setOf(
        '己' to '丑',
        '丑' to '己',
        '戊' to '辰',
        '辰' to '戊',
        '辰' to '戌',
        '戌' to '辰',
        '丑' to '未',
        '未' to '丑'
    )
    /**
     * Only runs from 申/酉 toward 未/戌; the reverse direction is caught earlier by the 未/戌-to-metal
     * rule as 克.
     */
    private val shenYouConsumeWeiXuPairs = setOf(
        '申' to '未',
        '申' to '戌',
        '酉' to '未',
        '酉' to '戌'
    )
    /**
     * The one day stem each of these four branches may be replaced by in
     * resolveSpecialFollowGlyph.
     */
    private val earthBranchSpecialTarget = mapOf(
        '辰' to '壬',
        '戌' to '丙',
        '丑' to '癸',
        '未' to '丁'
    )

    /**
     * Chooses which relation set automaticMagenta tests; NONE makes it return false for every
     * glyph.
     */
    enum class MatchGroup {
        SUPPORT,
        DRAIN,
        NONE
    }

    /**
     * evaluateDayRule takes the first reason that holds, in this order: the 丁 special rule, then
     * the A checks, then the B checks.
     */
    enum class MatchReason {
        SPECIAL_SUPPORT,
        SPECIAL_REVERSE_DRAIN,
        A_ALL,
        A_ONLY_MONTH_BRANCH,
        B_ALL,
        B_ONE_AND_THREE,
        B_ONLY_MONTH_BRANCH,
        NONE
    }

    /**
     * An empty specialRuleId means the relation came from the element table.
     */
    data class NodeRelationSignature(
        val relation: String,
        val specialRuleId: String = ""
    )

    /**
     * aChecks and bChecks each hold four flags, in the order month branch, month stem, day branch,
     * hour stem. activeSpecialBranch is non-null only while the 丁 rule is active.
     */
    data class DayRuleEvaluation(
        val targetDayStem: Char?,
        val dayBranch: Char?,
        val aChecks: List<Boolean>,
        val bChecks: List<Boolean>,
        val bMonthBranchValid: Boolean,
        val bOneAndThree: Boolean,
        val dingSpecialEligible: Boolean,
        val dingSpecialPositive: Boolean,
        val activeSpecialBranch: Char?,
        val matchGroup: MatchGroup,
        val matchReason: MatchReason,
        val monthBranchWarning: Boolean
    )

    /**
     * 特殊规则优先于普通五行规则；返回 null 表示未命中任何特殊规则。
     */
    fun specialRelation(
        fromGlyph: Char?,
        toGlyph: Char?,
        samePillar: Boolean
    ): String? = specialRelationSignature(fromGlyph, toGlyph, samePillar)?.relation

    /**
     * Rules are checked top to bottom and the first hit wins, so order settles overlaps: for 未→申
     * the 未/戌-to-metal rule gives 克 before any pair set is consulted. Returns null when either
     * glyph is null or nothing matches.
     */
    private fun specialRelationSignature(
        fromGlyph: Char?,
        toGlyph: Char?,
        samePillar: Boolean
    ): NodeRelationSignature? {
        if (fromGlyph == null || toGlyph == null) return null
        if (fromGlyph in setOf('未', '戌') && toGlyph in setOf('庚', '辛', '申', '酉')) {
            return NodeRelationSignature(relation = "克", specialRuleId = "WEI_XU_CONTROL_METAL")
        }
        if (fromGlyph to toGlyph in shenYouConsumeWeiXuPairs) {
            return NodeRelationSignature(relation = "耗", specialRuleId = "SHEN_YOU_CONSUME_WEI_XU")
        }
        if (fromGlyph to toGlyph in mutualControlPairs) {
            return NodeRelationSignature(relation = "克", specialRuleId = "CHOU_XU_CHEN_WEI_MUTUAL_CONTROL")
        }
        if (fromGlyph to toGlyph in mutualConsumePairs) {
            return NodeRelationSignature(relation = "耗", specialRuleId = "JI_CHOU_WU_CHEN_MUTUAL_CONSUME")
        }
        if (fromGlyph in chenChouGlyphs && toGlyph in xuWeiGlyphs ||
            fromGlyph in xuWeiGlyphs && toGlyph in chenChouGlyphs
        ) {
            return NodeRelationSignature(relation = "泄", specialRuleId = "CHEN_CHOU_XU_WEI_MUTUAL_DRAIN")
        }
        // Catches the chen/chou and wu/ji pairs not already in mutualConsumePairs, such as 丑→戊 and
        // 己→辰, in either direction.
        if (fromGlyph in chenChouGlyphs && toGlyph in wuJiGlyphs ||
            fromGlyph in wuJiGlyphs && toGlyph in chenChouGlyphs
        ) {
            return NodeRelationSignature(relation = "泄", specialRuleId = "CHEN_CHOU_WU_JI_MUTUAL_DRAIN")
        }
        // Directional: xu/wei toward wu/ji gives 助, while the reverse below gives 泄.
        if (fromGlyph in xuWeiGlyphs && toGlyph in wuJiGlyphs) {
            return NodeRelationSignature(relation = "助", specialRuleId = "XU_WEI_SUPPORT_WU_JI")
        }
        if (fromGlyph in wuJiGlyphs && toGlyph in xuWeiGlyphs) {
            return NodeRelationSignature(relation = "泄", specialRuleId = "WU_JI_DRAIN_XU_WEI")
        }

        // 以下规则只在同柱时生效
        if (!samePillar) return null

        var effective: NodeRelationSignature? = null
        // Same-pillar rules match only the listed pairs. 辰→壬 in one pillar gives 生 with id
        // SAME_PILLAR_辰_壬, but 辰→癸 returns null and falls to the element table.
        if (fromGlyph in setOf('辰', '丑') && toGlyph in setOf('庚', '辛')) {
            effective = NodeRelationSignature(
                relation = "生",
                specialRuleId = "CHEN_CHOU_SAME_PILLAR_GENERATE_METAL"
            )
        } else if (fromGlyph == '戌' && toGlyph == '丙' || fromGlyph == '未' && toGlyph == '丁') {
            effective = NodeRelationSignature(
                relation = "助",
                specialRuleId = "SAME_PILLAR_XU_WEI_SUPPORT_FIRE_STEM"
            )
        } else if (fromGlyph == '辰' && toGlyph == '壬' || fromGlyph == '丑' && toGlyph == '癸') {
            effective = NodeRelationSignature(
                relation = "生",
                specialRuleId = "SAME_PILLAR_${fromGlyph}_$toGlyph"
            )
        }
        return effective
    }

    /**
     * Returns "" when either glyph has no element, null included. Otherwise the element pair
     * decides: 甲→丙 is 木→火, giving 生, and 庚→甲 is 金→木, giving 克.
     */
    fun relation(
        fromGlyph: Char?,
        toGlyph: Char?,
        samePillar: Boolean = false
    ): String {
        specialRelationSignature(fromGlyph, toGlyph, samePillar)?.let { return it.relation }
        val left = element(fromGlyph)
        val right = element(toGlyph)
        if (left.isBlank() || right.isBlank()) return ""

        return when ("$left→$right") {
            "木→木", "火→火", "土→土", "金→金", "水→水" -> "助"
            "木→火", "火→土", "土→金", "金→水", "水→木" -> "生"
            "木→土", "火→金", "土→水", "金→木", "水→火" -> "克"
            "木→水", "火→木", "土→火", "金→土", "水→金" -> "泄"
            "木→金", "火→水", "土→木", "金→火", "水→土" -> "耗"
            else -> ""
        }
    }

    /**
     * values holds pillar strings in the order year, month, day, hour, with the stem at index 0
     * and the branch at index 1. Entries past index 3 are ignored. Missing pillars or characters
     * become null, which makes the related checks false. Only raw glyphs are scored here; branch
     * substitution happens later. applySpecialRules only decides whether the 丁 rule sets the
     * reason, and both 丁 flags are reported either way.
     */
    fun evaluateDayRule(
        values: List<String>,
        applySpecialRules: Boolean = true
    ): DayRuleEvaluation {
        val year = values.getOrElse(0) { "" }
        val month = values.getOrElse(1) { "" }
        val day = values.getOrElse(2) { "" }
        val hour = values.getOrElse(3) { "" }
        val dm = day.getOrNull(0)
        val yearBranch = year.getOrNull(1)
        val monthStem = month.getOrNull(0)
        val monthBranch = month.getOrNull(1)
        val dayBranch = day.getOrNull(1)
        val hourStem = hour.getOrNull(0)
        val hourBranch = hour.getOrNull(1)
        // The hour stem counts in aChecks and bChecks only when its own branch does not control it
        // within the pillar. A missing hour stem or branch makes this false.
        val hourStemCountsAsSingle = doesNotControl(hourBranch, hourStem, samePillar = true)
        // Eligibility needs day stem 丁 with both the month branch and the day branch equal to 未;
        // the year and hour pillars play no part.
        val dingSpecialEligible = dm == '丁' && monthBranch == '未' && dayBranch == '未'
        val dingHourBookMatchesDm = hourBranch != null &&
            dm != null &&
            element(hourBranch) == element(dm)
        val dingHourStemSupportsDudeDm = isSupport(hourStem, dm)
        val dingHourCanExpressWind = doesNotControl(hourBranch, hourStem, samePillar = true)
        // The hour qualifies if its branch shares the day stem's element, or if the hour stem
        // supports the day stem and is not controlled by its own branch.
        val dingHourAllowsSupport = dingHourBookMatchesDm ||
            (dingHourStemSupportsDudeDm && dingHourCanExpressWind)
        val dingSpecialPositive = dingSpecialEligible &&
            isSupport(monthStem, dm) &&
            dingHourAllowsSupport
        val dingSpecialActive = applySpecialRules && dingSpecialEligible

        // The month branch can count as drain only when the year branch does not control it and
        // either the month stem or the day branch does not control it. A missing year branch makes
        // this false.
        val bMonthBranchToDm = doesNotControl(yearBranch, monthBranch) &&
            (doesNotControl(monthStem, monthBranch, true) || doesNotControl(dayBranch, monthBranch))
        // The month branch is treated as sharing a pillar with the day stem only when it equals
        // the day branch.
        val monthBranchToDmRelation = relationToDayTarget("月", true, monthBranch, dayBranch, dm)
        val dayBranchToDmRelation = relationToDayTarget("日", true, dayBranch, dayBranch, dm)
        val aChecks = listOf(
            monthBranchToDmRelation in supportRelations,
            isSupport(monthStem, dm),
            dayBranchToDmRelation in supportRelations,
            hourStemCountsAsSingle && isSupport(hourStem, dm)
        )
        val bChecks = listOf(
            bMonthBranchToDm && monthBranchToDmRelation in drainRelations,
            isDrain(monthStem, dm),
            dayBranchToDmRelation in drainRelations,
            hourStemCountsAsSingle && isDrain(hourStem, dm)
        )
        val aAll = aChecks.all { it }
        val bAll = bChecks.all { it }
        // True only when exactly one flag is set and that flag is the month branch.
        val aOnlyMonthBranch = aChecks.count { it } == 1 && aChecks[0]
        val bOnlyMonthBranch = bChecks.count { it } == 1 && bChecks[0]
        val bOneAndThree = bChecks[0] && bChecks[2]
        // The first true condition wins, so an active 丁 rule overrides every A and B result.
        // Example: pillars 甲酉, 丙未, 庚午, 丁巳 set all four bChecks and no aChecks, giving B_ALL.
        val matchReason = when {
            dingSpecialActive && dingSpecialPositive -> MatchReason.SPECIAL_SUPPORT
            dingSpecialActive -> MatchReason.SPECIAL_REVERSE_DRAIN
            aAll -> MatchReason.A_ALL
            aOnlyMonthBranch -> MatchReason.A_ONLY_MONTH_BRANCH
            bAll -> MatchReason.B_ALL
            bOneAndThree -> MatchReason.B_ONE_AND_THREE
            bOnlyMonthBranch -> MatchReason.B_ONLY_MONTH_BRANCH
            else -> MatchReason.NONE
        }
        // Groups follow this table exactly, so A_ONLY_MONTH_BRANCH lands in DRAIN and
        // B_ONLY_MONTH_BRANCH in SUPPORT.
        val matchGroup = when (matchReason) {
            MatchReason.SPECIAL_SUPPORT,
            MatchReason.A_ALL,
            MatchReason.B_ONLY_MONTH_BRANCH -> MatchGroup.SUPPORT
            MatchReason.SPECIAL_REVERSE_DRAIN,
            MatchReason.A_ONLY_MONTH_BRANCH,
            MatchReason.B_ALL,
            MatchReason.B_ONE_AND_THREE -> MatchGroup.DRAIN
            MatchReason.NONE -> MatchGroup.NONE
        }
        // This uses relation directly, so a missing glyph yields "" rather than counting as
        // control. The warning can arise only when the month branch already counted as support.
        val monthBranchWarning = aChecks[0] && relation(yearBranch, monthBranch) == "克" &&
            (relation(monthStem, monthBranch, true) == "克" || relation(dayBranch, monthBranch) == "克")

        return DayRuleEvaluation(
            targetDayStem = dm,
            dayBranch = dayBranch,
            aChecks = aChecks,
            bChecks = bChecks,
            bMonthBranchValid = bMonthBranchToDm,
            bOneAndThree = bOneAndThree,
            dingSpecialEligible = dingSpecialEligible,
            dingSpecialPositive = dingSpecialPositive,
            activeSpecialBranch = if (dingSpecialActive) '未' else null,
            matchGroup = matchGroup,
            matchReason = matchReason,
            monthBranchWarning = monthBranchWarning
        )
    }

    /**
     * 按日干判定的分组，判断该柱的干或支与日干的关系是否落在对应关系集合中。
     */
    fun automaticMagenta(
        label: String,
        pillar: String,
        branchSide: Boolean,
        evaluation: DayRuleEvaluation
    ): Boolean {
        // The glyph is taken from the pillar, possibly replaced by the day stem, then related to
        // the day stem under the same same-pillar rule evaluateDayRule uses. Under the B_ALL
        // example, a 年 stem of 壬 gives 壬→庚 泄, so the result is true.
        if (label !in ruleLabels) return false
        val charIndex = if (branchSide) 1 else 0
        val glyph = pillar.getOrNull(charIndex) ?: return false
        // While the 丁 rule is active, a 未 glyph becomes 丁 and relates to the day stem as 助. It
        // therefore counts under SPECIAL_SUPPORT and not under SPECIAL_REVERSE_DRAIN.
        val effectiveGlyph = resolveSpecialFollowGlyph(glyph, evaluation.targetDayStem, evaluation.activeSpecialBranch)
        val relationToDm = relationToDayTarget(label, branchSide, effectiveGlyph, evaluation.dayBranch, evaluation.targetDayStem)
        return when (evaluation.matchGroup) {
            MatchGroup.SUPPORT -> relationToDm in supportRelations
            MatchGroup.DRAIN -> relationToDm in drainRelations
            MatchGroup.NONE -> false
        }
    }

    /**
     * 给出该柱干或支对日干的关系及命中的特殊规则 id；无法判定时返回 null。
     */
    fun classifyNodeRelation(
        label: String,
        pillar: String,
        branchSide: Boolean,
        evaluation: DayRuleEvaluation
    ): NodeRelationSignature? {
        // Unlike automaticMagenta, any label is accepted. The result is null when the glyph or the
        // day stem is missing.
        val glyph = pillar.getOrNull(if (branchSide) 1 else 0) ?: return null
        val dayStem = evaluation.targetDayStem ?: return null
        val effectiveGlyph = resolveSpecialFollowGlyph(glyph, dayStem, evaluation.activeSpecialBranch)
        val samePillar = dayTargetSamePillar(label, branchSide, effectiveGlyph, evaluation.dayBranch)
        // A replaced glyph equals the day stem, so this relates the stem to itself. For the four
        // target stems the element table gives 助, reported under a FOUR_TOMB_FOLLOW id that names
        // the original branch.
        if (effectiveGlyph != glyph) {
            val followRelation = relation(effectiveGlyph, dayStem, samePillar = samePillar)
                .takeIf { it.isNotBlank() }
                ?: return null
            return NodeRelationSignature(
                relation = followRelation,
                specialRuleId = "FOUR_TOMB_FOLLOW_${glyph}_$dayStem"
            )
        }
        // Looked up separately to keep the special rule id, which relation would drop.
        specialRelationSignature(glyph, dayStem, samePillar)?.let { return it }
        return relation(glyph, dayStem, samePillar = samePillar).takeIf { it.isNotBlank() }
            ?.let { NodeRelationSignature(relation = it) }
    }

    /**
     * 特殊规则生效且四库地支对应的目标天干恰为日干时，该地支按日干取用；否则原样返回。
     */
    fun resolveSpecialFollowGlyph(
        glyph: Char,
        targetDayStem: Char?,
        activeSpecialBranch: Char?
    ): Char {
        // All three conditions are needed: an active branch equal to the glyph, a known day stem,
        // and that stem being the glyph's entry in earthBranchSpecialTarget. ('未','丁','未') returns
        // 丁, but ('未','丙','未') returns 未.
        val expectedTarget = earthBranchSpecialTarget[glyph]
        return if (activeSpecialBranch != null && glyph == activeSpecialBranch && targetDayStem != null &&
            expectedTarget == targetDayStem
        ) {
            targetDayStem
        } else {
            glyph
        }
    }

    private fun dayTargetSamePillar(
        label: String,
        branchSide: Boolean,
        sourceGlyph: Char,
        dayBranch: Char?
    ): Boolean {
        // The day pillar's branch always shares a pillar with the day stem. A month branch does so
        // only when it is the same glyph as the day branch. Stems and all other labels never do.
        val isSamePillar = label == "日" && branchSide ||
            label == "月" && branchSide && dayBranch != null && sourceGlyph == dayBranch
        return isSamePillar
    }

    private fun relationToDayTarget(
        label: String,
        branchSide: Boolean,
        sourceGlyph: Char?,
        dayBranch: Char?,
        dayStem: Char?
    ): String {
        // "" matches neither relation set, so a missing glyph counts as neither support nor drain.
        if (sourceGlyph == null || dayStem == null) return ""
        val samePillar = dayTargetSamePillar(label, branchSide, sourceGlyph, dayBranch)
        return relation(sourceGlyph, dayStem, samePillar = samePillar)
    }

    private fun isSupport(from: Char?, target: Char?) = relation(from, target) in supportRelations

    private fun isDrain(from: Char?, target: Char?) = relation(from, target) in drainRelations

    /**
     * Null on either side yields false, so a missing glyph fails the check rather than passing it.
     */
    private fun doesNotControl(from: Char?, target: Char?, samePillar: Boolean = false): Boolean =
        from != null && target != null && relation(from, target, samePillar) != "克"

    /**
     * Covers the ten stems and twelve branches. Any other character, or null, yields "", and
     * relation then returns "" unless a special rule matched first.
     */
    private fun element(glyph: Char?): String = when (glyph) {
        '甲', '乙', '寅', '卯' -> "木"
        '丙', '丁', '巳', '午' -> "火"
        '戊', '己', '辰', '戌', '丑', '未' -> "土"
        '庚', '辛', '申', '酉' -> "金"
        '壬', '癸', '亥', '子' -> "水"
        else -> ""
    }

    /**
     * 规则自检：所有断言均成立时返回 true。
     */
    fun selfCheck(): Boolean {
        val metal = listOf('庚', '辛')
        val jinMatrixGlyphs = metal + listOf('申', '酉')
        val water = listOf('壬', '癸', '亥', '子')
        val scopes = listOf(false, true)

        // Each metal stem and branch must generate every water glyph, outside a shared pillar.
        val metalGeneratesWaterPass = jinMatrixGlyphs.all { source ->
            water.all { target -> relation(source, target) == "生" }
        }
        // 未 and 戌 must control all four metal glyphs in both scopes, through the first special
        // rule.
        val xuweiMatrixPass = listOf('未', '戌').all { source ->
            jinMatrixGlyphs.all { target ->
                relation(source, target, true) == "克" &&
                    relation(source, target, false) == "克"
            }
        }
        // In the reverse direction, 庚/辛 toward 未/戌 hits no special rule and the table gives 金→土 泄.
        // 申/酉 must hit SHEN_YOU_CONSUME_WEI_XU and give 耗.
        val reverseBoundaryPass = scopes.all { samePillar ->
            listOf('未', '戌').all { target ->
                metal.all { source ->
                    relation(source, target, samePillar) == "泄" &&
                        specialRelationSignature(source, target, samePillar) == null
                } &&
                    listOf('申', '酉').all { source ->
                        relation(source, target, samePillar) == "耗" &&
                            specialRelationSignature(source, target, samePillar)?.specialRuleId ==
                            "SHEN_YOU_CONSUME_WEI_XU"
                    }
            }
        }
        // Expected values come from the pair sets themselves, falling back to 泄, and are checked
        // in both scopes and both directions.
        val chenChouXuWeiPass = scopes.all { samePillar ->
            chenChouGlyphs.all { source ->
                xuWeiGlyphs.all { target ->
                    val expectedForward = when (source to target) {
                        in mutualControlPairs -> "克"
                        in mutualConsumePairs -> "耗"
                        else -> "泄"
                    }
                    val expectedReverse = when (target to source) {
                        in mutualControlPairs -> "克"
                        in mutualConsumePairs -> "耗"
                        else -> "泄"
                    }
                    relation(source, target, samePillar) == expectedForward &&
                        relation(target, source, samePillar) == expectedReverse
                }
            }
        }
        val chenChouWuJiPass = scopes.all { samePillar ->
            chenChouGlyphs.all { source ->
                wuJiGlyphs.all { target ->
                    val expectedForward = if (source to target in mutualConsumePairs) "耗" else "泄"
                    val expectedReverse = if (target to source in mutualConsumePairs) "耗" else "泄"
                    relation(source, target, samePillar) == expectedForward &&
                        relation(target, source, samePillar) == expectedReverse
                }
            }
        }
        // Each listed pair must resolve through its own rule id, so an earlier rule that captured
        // a pair would fail this check.
        val mutualConsumeIdentityPass = scopes.all { samePillar ->
            mutualConsumePairs.all { (source, target) ->
                relation(source, target, samePillar) == "耗" &&
                    specialRelationSignature(source, target, samePillar)
                        ?.specialRuleId == "JI_CHOU_WU_CHEN_MUTUAL_CONSUME"
            }
        }
        val mutualControlIdentityPass = scopes.all { samePillar ->
            mutualControlPairs.all { (source, target) ->
                relation(source, target, samePillar) == "克" &&
                    specialRelationSignature(source, target, samePillar)
                        ?.specialRuleId == "CHOU_XU_CHEN_WEI_MUTUAL_CONTROL"
            }
        }
        val xuWeiWuJiDirectionalPass = scopes.all { samePillar ->
            xuWeiGlyphs.all { source ->
                wuJiGlyphs.all { target ->
                    relation(source, target, samePillar) == "助" &&
                        relation(target, source, samePillar) == "泄"
                }
            }
        }
        // Spot checks on overlaps: 辰→戌 must resolve as mutual consume even though both glyphs also
        // sit in the chen-chou/xu-wei groups.
        val earthSupplementIdentityPass =
            specialRelationSignature('辰', '戌', false)?.specialRuleId ==
                "JI_CHOU_WU_CHEN_MUTUAL_CONSUME" &&
            specialRelationSignature('戌', '辰', true)?.specialRuleId ==
                "JI_CHOU_WU_CHEN_MUTUAL_CONSUME" &&
            specialRelationSignature('丑', '戊', false)?.specialRuleId ==
                "CHEN_CHOU_WU_JI_MUTUAL_DRAIN" &&
            specialRelationSignature('己', '辰', true)?.specialRuleId ==
                "CHEN_CHOU_WU_JI_MUTUAL_DRAIN" &&
            specialRelationSignature('未', '己', false)?.specialRuleId ==
                "XU_WEI_SUPPORT_WU_JI" &&
            specialRelationSignature('戊', '戌', true)?.specialRuleId == "WU_JI_DRAIN_XU_WEI"
        // The same-pillar rules must match only their listed pairs; 戌→丁 or 辰→癸, for example, must
        // not produce 生.
        val samePillarPass = relation('辰', '庚', samePillar = true) == "生" &&
            relation('丑', '辛', samePillar = true) == "生" &&
            relation('戌', '丙', samePillar = true) == "助" &&
            relation('未', '丁', samePillar = true) == "助" &&
            relation('辰', '壬', samePillar = true) == "生" &&
            relation('丑', '癸', samePillar = true) == "生" &&
            relation('戌', '丁', samePillar = true) != "生" &&
            relation('未', '丙', samePillar = true) != "生" &&
            relation('辰', '癸', samePillar = true) != "生" &&
            relation('丑', '壬', samePillar = true) != "生"
        // A fire stem toward its branch stays on the element table in either scope (丁→未 is 火→土,
        // 生). The branch toward the stem gives 助 only within one pillar and 泄 otherwise.
        val fireTombSamePillarScopePass =
            relation('丁', '未', samePillar = true) == "生" &&
            relation('未', '丁', samePillar = true) == "助" &&
            relation('丙', '戌', samePillar = true) == "生" &&
            relation('戌', '丙', samePillar = true) == "助" &&
            specialRelation('丁', '未', false) == null &&
            specialRelation('未', '丁', false) == null &&
            specialRelation('丙', '戌', false) == null &&
            specialRelation('戌', '丙', false) == null &&
            relation('丁', '未', false) == "生" &&
            relation('未', '丁', false) == "泄" &&
            relation('丙', '戌', false) == "生" &&
            relation('戌', '丙', false) == "泄"
        // Substitution must happen only with an active branch and the matching day stem.
        val fourTombFollowBoundaryPass =
            resolveSpecialFollowGlyph('未', '丁', '未') == '丁' &&
            resolveSpecialFollowGlyph('未', '丁', null) == '未' &&
            resolveSpecialFollowGlyph('戌', '丙', null) == '戌' &&
            resolveSpecialFollowGlyph('辰', '壬', null) == '辰' &&
            resolveSpecialFollowGlyph('丑', '癸', null) == '丑' &&
            resolveSpecialFollowGlyph('未', '丙', '未') == '未'
        // Entries past the hour pillar are ignored. These four pillars give B_ALL, hence the DRAIN
        // group with day stem 庚.
        val drainExample = evaluateDayRule(listOf("甲酉", "丙未", "庚午", "丁巳", "戊申", "己酉"), applySpecialRules = false)
        // Under that DRAIN group, water glyphs (泄 toward 庚) and 未/戌 (克 by special rule) count,
        // while metal (助) does not. 辰/丑 give 生 toward 庚, both as a 年 branch and as a same-pillar 日
        // branch.
        val metalDrainGanzhiProjectionPass =
            listOf('壬', '癸').all { stem -> automaticMagenta("年", "${stem}寅", false, drainExample) } &&
                listOf('子', '亥').all { branch -> automaticMagenta("年", "甲$branch", true, drainExample) } &&
                metal.none { stem -> automaticMagenta("年", "${stem}寅", false, drainExample) } &&
                listOf('申', '酉').none { branch -> automaticMagenta("年", "甲$branch", true, drainExample) } &&
                listOf('辰', '丑').all { branch ->
                    !automaticMagenta("年", "甲$branch", true, drainExample) &&
                        !automaticMagenta("日", "庚$branch", true, drainExample)
                } &&
                listOf('未', '戌').all { branch -> automaticMagenta("年", "甲$branch", true, drainExample) }
        // 丙未 as a 月 branch is not in the same pillar, since 未 differs from day branch 午, so the
        // special 克 applies. metalDrainGanzhiProjectionPass is folded in here rather than in the
        // final conjunction.
        val sharedDecisionPass = drainExample.matchGroup == MatchGroup.DRAIN &&
            automaticMagenta("月", "丙未", true, drainExample) &&
            automaticMagenta("分", "己戌", true, drainExample) &&
            !automaticMagenta("年", "甲辰", true, drainExample) &&
            !automaticMagenta("刻", "乙丑", true, drainExample) &&
            metalDrainGanzhiProjectionPass
        return metalGeneratesWaterPass &&
            xuweiMatrixPass &&
            reverseBoundaryPass &&
            chenChouXuWeiPass &&
            chenChouWuJiPass &&
            mutualConsumeIdentityPass &&
            mutualControlIdentityPass &&
            xuWeiWuJiDirectionalPass &&
            earthSupplementIdentityPass &&
            samePillarPass &&
            fireTombSamePillarScopePass &&
            fourTombFollowBoundaryPass &&
            sharedDecisionPass
    }
}
