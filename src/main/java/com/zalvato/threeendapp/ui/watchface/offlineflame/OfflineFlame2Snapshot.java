/*
 * Holds one parsed frame of offline flame data for the watch face. The data is read from the JSON
 * object of a live-store selection. The factories read and fromSelection choose between two
 * results: an empty snapshot (no selection, or an expired one flagged noData) and one parsed from
 * the selection's flame2 JSON, with a time for the next switch. The constructor copies top-level
 * fields eagerly with fallback defaults. RingValue and ZoneValue keep their JSON object and parse
 * it on every getter call. Time-dependent views, such as the live solar time and flame activity,
 * take the current time as a parameter.
 */
package com.zalvato.threeendapp.ui.watchface.offlineflame;

import android.content.Context;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineFlame2Snapshot {
    public static final String AXIS_STEM = "stem";
    public static final String AXIS_BRANCH = "branch";
    public static final String PILLAR_MONTH = "month";
    public static final String PILLAR_DAY = "day";
    public static final String PILLAR_HOUR = "hour";
    public static final String PILLAR_KE = "ke";
    public static final String STATE_MODE_ADJACENT = "adjacent";
    public static final String STATE_MODE_KE_CHAIN = "ke_chain";
    public static final String ICON_NONE = "none";
    public static final String ICON_LEAF = "leaf";
    public static final String ICON_FLAME = "flame";
    public static final String ICON_SWORDS = "swords";
    public static final String ICON_MONEY = "money";
    public static final String ICON_TECH = "tech";
    public static final int DIRECTION_REVERSE = -1;
    public static final int DIRECTION_FORWARD = 1;
    /**
     * Set to true only by fromSelection, after construction, when the selection has expired. The
     * empty snapshot that read builds for a null selection leaves it false.
     */
    private boolean noData = false;
    /**
     * Stays Long.MAX_VALUE unless fromSelection narrows it to the earlier of the selection's next
     * switch and its expiry.
     */
    private long nextSwitchAtEpochMillis = Long.MAX_VALUE;

    private final boolean ready;
    private final String statusText;
    public final String mansionText;
    private final String trueSolarTimeText;
    private final long sampledAtEpochMillis;
    private final boolean flameActive;
    private final long flameEndEpochMillis;
    private final String timeDifferenceText;
    private final String locationText;
    private final String chongGlyph;
    private final String locationCoordinateText;
    private final String userName;
    private final String birthLocationText;
    private final String selectedPillarCode;
    private final String selectedPillarLabel;
    private final String stateModeCode;
    private final String stateModeLabel;
    private final String axisCode;
    private final String axisLabel;
    private final Character mainGlyph;
    private final Double mainOriginalValue;
    private final Double mainStateValue;
    private final Character keStateGlyph;
    private final Double keStateValue;
    private final String changshengState;
    private final Double changshengPercent;
    private final Double flameDrivingValue;
    private final String flameDriverLabel;
    private final float flameEnergy;
    private final String calculationDetails;
    private final String focusZone;
    private final List<RingValue> ringValues;
    private final List<RingValue> stemRingValues;
    private final List<RingValue> branchRingValues;
    private final List<ZoneValue> zones;
    private final List<String> pillars;

    /**
     * Reads each field once with org.json opt* calls, so missing keys give defaults instead of
     * exceptions. Strings become empty; ready and flameActive become false; flameEndEpochMillis
     * becomes 0. The selector codes fall back to the ke pillar, ke_chain mode, branch axis and day
     * focus zone. An empty JSONObject therefore yields a not-ready snapshot with empty lists.
     */
    OfflineFlame2Snapshot(JSONObject object, long generatedAtEpochMillis) {
        ready = object.optBoolean("ready", false);
        statusText = object.optString("statusText");
        mansionText = object.optString("mansionText");
        trueSolarTimeText = object.optString("trueSolarTimeText");
        // Falls back to the time the caller passes. Both empty-snapshot paths pass 0, which later
        // turns off the live solar-time advance.
        sampledAtEpochMillis = object.optLong("sampledAtEpochMillis", generatedAtEpochMillis);
        flameActive = object.optBoolean("flameActive", false);
        flameEndEpochMillis = object.optLong("flameEndEpochMillis", 0L);
        timeDifferenceText = object.optString("timeDifferenceText");
        locationText = object.optString("locationText");
        chongGlyph = object.optString("chongGlyph");
        locationCoordinateText = object.optString("locationCoordinateText");
        userName = object.optString("userName");
        birthLocationText = object.optString("birthLocationText");
        selectedPillarCode = object.optString("selectedPillarCode", PILLAR_KE);
        selectedPillarLabel = object.optString("selectedPillarLabel", "刻");
        stateModeCode = object.optString("stateModeCode", STATE_MODE_KE_CHAIN);
        stateModeLabel = object.optString("stateModeLabel");
        axisCode = object.optString("axisCode", AXIS_BRANCH);
        axisLabel = object.optString("axisLabel");
        mainGlyph = character(object.optString("mainGlyph"));
        mainOriginalValue = number(object, "mainOriginalValue");
        mainStateValue = number(object, "mainStateValue");
        keStateGlyph = character(object.optString("keStateGlyph"));
        keStateValue = number(object, "keStateValue");
        changshengState = object.optString("changshengState");
        changshengPercent = number(object, "changshengPercent");
        flameDrivingValue = number(object, "flameDrivingValue");
        flameDriverLabel = flameDriverLabel(object);
        flameEnergy = (float) object.optDouble("flameEnergy", 0.0d);
        calculationDetails = object.optString("calculationDetails");
        focusZone = object.optString("focusZone", PILLAR_DAY);
        ringValues = rings(object.optJSONArray("ringValues"));
        List<RingValue> stemRings = rings(object.optJSONArray("stemRingValues"));
        List<RingValue> branchRings = rings(object.optJSONArray("branchRingValues"));
        // When an axis-specific array is missing or holds no objects, that axis reuses the
        // combined ringValues list instance itself.
        stemRingValues = stemRings.isEmpty() ? ringValues : stemRings;
        branchRingValues = branchRings.isEmpty() ? ringValues : branchRings;
        zones = zones(object.optJSONArray("zones"));
        pillars = strings(object.optJSONArray("pillars"));
    }

    /**
     * Asks the live store for a selection at the current time. Without one, it returns an empty
     * not-ready snapshot whose noData stays false; otherwise it defers to fromSelection.
     */
    public static OfflineFlame2Snapshot read(Context context) {
        WatchFlameLiveStore.Selection selection = WatchFlameLiveStore.INSTANCE.select(context, System.currentTimeMillis());
        if (selection == null) return new OfflineFlame2Snapshot(new JSONObject(), 0L);
        return fromSelection(selection, System.currentTimeMillis());
    }

    /**
     * An expired selection gives an empty snapshot flagged noData. Otherwise the snapshot is
     * parsed from the selection's flame2 JSON, with the selection's sample time as the fallback
     * sampledAt. The next switch is capped at expiry: next switch 9000 with expiry 7000 gives
     * 7000.
     */
    public static OfflineFlame2Snapshot fromSelection(WatchFlameLiveStore.Selection selection, long nowEpochMillis) {
        if (selection.isExpired(nowEpochMillis)) {
            OfflineFlame2Snapshot stale = new OfflineFlame2Snapshot(new JSONObject(), 0L);
            stale.noData = true;
            return stale;
        }
        OfflineFlame2Snapshot snapshot = new OfflineFlame2Snapshot(selection.getFlame2(), selection.getSampledAtEpochMillis());
        snapshot.nextSwitchAtEpochMillis = Math.min(selection.getNextSwitchAtEpochMillis(), selection.getExpiresAtEpochMillis());
        return snapshot;
    }

    public boolean isNoData() {
        return noData;
    }

    public long getNextSwitchAtEpochMillis() {
        return nextSwitchAtEpochMillis;
    }

    public static void saveSelectedPillar(Context context, String pillarCode) {
        // Intentionally a no-op.
    }

    public static void saveStateMode(Context context, String mode) {
        // Intentionally a no-op.
    }

    public static void saveAxis(Context context, String axisCode) {
        // Intentionally a no-op.
    }

    /**
     * Formats with one decimal in Locale.US, so the separator is a dot whatever the device locale.
     * Null, NaN and infinities print "--"; for example, 3.14 gives "3.1".
     */
    public static String number(Double value) {
        if (value == null || !Double.isFinite(value)) return "--";
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * Works like number but always prints a sign: 1.26 gives "+1.3" and 2 gives "+2.0".
     */
    public static String signedNumber(Double value) {
        if (value == null || !Double.isFinite(value)) return "--";
        return String.format(Locale.US, "%+.1f", value);
    }

    /**
     * Returns the first UTF-16 char of the string, or null for null or empty input, so an absent
     * glyph always reads as null.
     */
    private static Character character(String value) {
        return value == null || value.isEmpty() ? null : value.charAt(0);
    }

    /**
     * Returns null for a missing key, an explicit JSON null, or a value optDouble can't read as a
     * number. NaN and infinities are dropped as well, so any non-null result is finite.
     */
    private static Double number(JSONObject object, String name) {
        if (object == null || object.isNull(name)) return null;
        double value = object.optDouble(name, Double.NaN);
        return Double.isFinite(value) ? value : null;
    }

    /**
     * Trims the stored label and substitutes a fixed one-character default when the label is
     * missing or blank. A null object also gets the default.
     */
    static String flameDriverLabel(JSONObject object) {
        String value = object == null ? "" : object.optString("flameDriverLabel").trim();
        return value.isEmpty() ? "时" : value;
    }

    /**
     * A missing array gives an immutable empty list. Otherwise each element is converted with
     * optString, keeping positions.
     */
    private static List<String> strings(JSONArray array) {
        if (array == null) return Collections.emptyList();
        List<String> values = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) values.add(array.optString(index));
        return values;
    }

    /**
     * Entries that are not JSON objects are skipped, so the result can be shorter than the array
     * and its indices need not line up with it.
     */
    private static List<RingValue> rings(JSONArray array) {
        if (array == null) return Collections.emptyList();
        List<RingValue> values = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            if (object != null) values.add(new RingValue(object));
        }
        return values;
    }

    /**
     * Uses the same skipping rule as rings: non-object entries are dropped.
     */
    private static List<ZoneValue> zones(JSONArray array) {
        if (array == null) return Collections.emptyList();
        List<ZoneValue> values = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            if (object != null) values.add(new ZoneValue(object));
        }
        return values;
    }

    public boolean getReady() {
        return ready;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getTrueSolarTimeText() {
        return trueSolarTimeText;
    }

    /**
     * Moves the sampled true solar time forward by the wall-clock time since sampling, so the
     * displayed time keeps ticking between samples.
     */
    public String getLiveTrueSolarTimeText(long nowEpochMillis) {
        return advanceTrueSolarTime(trueSolarTimeText, sampledAtEpochMillis, nowEpochMillis);
    }

    /**
     * Returns the source text unchanged when there is no sample time, no text, or text that
     * doesn't parse as HH:mm:ss. Elapsed time is truncated to whole seconds and clamped at zero,
     * so a clock earlier than the sample leaves the text as it is. Example: "10:00:00" sampled at
     * 1_000_000 with now at 1_065_500 is 65 s later, giving "10:01:05". LocalTime wraps past
     * midnight, so "23:59:50" plus 15 s gives "00:00:05".
     */
    static String advanceTrueSolarTime(String sourceText, long sampledAt, long nowEpochMillis) {
        if (sampledAt <= 0L || sourceText == null || sourceText.isEmpty()) return sourceText;
        long elapsedSeconds = Math.max(0L, (nowEpochMillis - sampledAt) / 1_000L);
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
            return LocalTime.parse(sourceText, formatter).plusSeconds(elapsedSeconds).format(formatter);
        } catch (Exception ignored) {
            return sourceText;
        }
    }

    public boolean isFlameActive(long nowEpochMillis) {
        return isFlameActive(flameActive, flameEndEpochMillis, nowEpochMillis);
    }

    /**
     * A non-positive end means no deadline, so only the active flag counts. Otherwise the flame is
     * on strictly before the end: with end 5000, now 4999 is true and now 5000 is false.
     */
    static boolean isFlameActive(boolean active, long endEpochMillis, long nowEpochMillis) {
        return active && (endEpochMillis <= 0L || nowEpochMillis < endEpochMillis);
    }

    public long getSampledAtEpochMillis() {
        return sampledAtEpochMillis;
    }

    public long getFlameEndEpochMillis() {
        return flameEndEpochMillis;
    }

    public String getTimeDifferenceText() {
        return timeDifferenceText;
    }

    public String getLocationText() {
        return locationText;
    }

    public String getChongGlyph() {
        return chongGlyph;
    }

    public String getLocationCoordinateText() {
        return locationCoordinateText;
    }

    public String getUserName() {
        return userName;
    }

    public String getBirthLocationText() {
        return birthLocationText;
    }

    public String getSelectedPillarCode() {
        return selectedPillarCode;
    }

    public String getSelectedPillarLabel() {
        return selectedPillarLabel;
    }

    public String getStateModeCode() {
        return stateModeCode;
    }

    public String getStateModeLabel() {
        return stateModeLabel;
    }

    public String getAxisCode() {
        return axisCode;
    }

    public String getAxisLabel() {
        return axisLabel;
    }

    public Character getMainGlyph() {
        return mainGlyph;
    }

    public Double getMainOriginalValue() {
        return mainOriginalValue;
    }

    public Double getMainStateValue() {
        return mainStateValue;
    }

    public Character getKeStateGlyph() {
        return keStateGlyph;
    }

    public Double getKeStateValue() {
        return keStateValue;
    }

    public String getChangshengState() {
        return changshengState;
    }

    public Double getChangshengPercent() {
        return changshengPercent;
    }

    public List<RingValue> getRingValues() {
        return ringValues;
    }

    public List<RingValue> getStemRingValues() {
        return stemRingValues;
    }

    public List<RingValue> getBranchRingValues() {
        return branchRingValues;
    }

    public List<ZoneValue> getZones() {
        return zones;
    }

    public Double getFlameDrivingValue() {
        return flameDrivingValue;
    }

    public String getFlameDriverLabel() {
        return flameDriverLabel;
    }

    public float getFlameEnergy() {
        return flameEnergy;
    }

    public String getCalculationDetails() {
        return calculationDetails;
    }

    public String getFocusZone() {
        return focusZone;
    }

    public List<String> getPillars() {
        return pillars;
    }

    /**
     * Wraps one ring JSON object and reads each value from it on every call. It uses the
     * snapshot's defaults: empty strings, null glyphs, and null for missing or non-finite numbers.
     */
    public static final class RingValue {
        private final JSONObject value;

        RingValue(JSONObject value) {
            this.value = value;
        }

        public String getCode() {
            return value.optString("code");
        }

        public String getLabel() {
            return value.optString("label");
        }

        public String getGanzhi() {
            return value.optString("ganzhi");
        }

        public Character getGlyph() {
            return character(value.optString("glyph"));
        }

        public Double getValue() {
            return number(value, "value");
        }

        /**
         * A missing key reads as false.
         */
        public boolean getFrameSelected() {
            return value.optBoolean("frameSelected");
        }

        public String getPolarity() {
            return value.optString("polarity");
        }

        public String getElement() {
            return value.optString("element");
        }
    }

    /**
     * Wraps one zone JSON object and parses each value on every getter call.
     */
    public static final class ZoneValue {
        private final JSONObject value;

        ZoneValue(JSONObject value) {
            this.value = value;
        }

        public String getCode() {
            return value.optString("code");
        }

        public String getLabel() {
            return value.optString("label");
        }

        public String getGanzhi() {
            return value.optString("ganzhi");
        }

        public Character getGlyph() {
            return character(value.optString("glyph"));
        }

        public String getElement() {
            return value.optString("element");
        }

        public String getLowerElement() {
            return value.optString("lowerElement");
        }

        public Double getOriginalValue() {
            return number(value, "originalValue");
        }

        /**
         * A missing ratio reads as 0 and comes back as a primitive float, never null.
         */
        public float getOriginalRatio() {
            return (float) value.optDouble("originalRatio", 0.0d);
        }

        public Double getLowerValue() {
            return number(value, "lowerValue");
        }

        public float getLowerRatio() {
            return (float) value.optDouble("lowerRatio", 0.0d);
        }

        /**
         * Reads the "direction" key and defaults to DIRECTION_FORWARD (1). Any stored integer, not
         * only 1 or -1, is returned as is.
         */
        public int getLowerDirection() {
            return value.optInt("direction", DIRECTION_FORWARD);
        }

        public boolean getLeftGreen() {
            return value.optBoolean("leftGreen");
        }

        public boolean getRightGreen() {
            return value.optBoolean("rightGreen");
        }

        public boolean getDefinitionReady() {
            return value.optBoolean("definitionReady", false);
        }

        /**
         * A missing icon reads as ICON_NONE.
         */
        public String getRelativeIcon() {
            return value.optString("relativeIcon", ICON_NONE);
        }

        public String getRelativeLabel() {
            return value.optString("relativeLabel");
        }

        /**
         * When the lower-ke icon is missing, it falls back to this zone's relativeIcon, which
         * itself defaults to ICON_NONE.
         */
        public String getLowerKeRelativeIcon() {
            return value.optString("lowerKeRelativeIcon", getRelativeIcon());
        }

        public String getEvidence() {
            return value.optString("evidence");
        }
    }
}
