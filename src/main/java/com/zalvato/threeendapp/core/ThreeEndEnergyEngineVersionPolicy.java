/*
 * Whitelists engine versions: isSupported returns true only for an exact, case-sensitive match
 * with one of two fixed identifiers, and false for null or anything else.
 */
package com.zalvato.threeendapp.core;

public final class ThreeEndEnergyEngineVersionPolicy {
    private ThreeEndEnergyEngineVersionPolicy() {}

    public static boolean isSupported(String engineVersion) {
        return "flame2-snapshot-v1-exact-v5-candidate-20260906".equals(engineVersion)
                || "flame2-snapshot-v2-a483-exact-candidate-20260927".equals(engineVersion);
    }
}
