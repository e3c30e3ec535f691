/*
 * Decides whether to show a warning that both sides of a joint comparison use the same profile. It
 * compares the two content hashes after trimming them and lowercasing them in the root locale.
 */
package com.zalvato.threeendapp.ui.joint;

import java.util.Locale;

final class JointSameProfileHint {
    static final String TEXT = "A 与 B 是同一条信息，结果为本人自比；看两人联合请给 B 换一条。";
    static final int COLOR = 0xFFFF9A3C;

    private JointSameProfileHint() {}

    static boolean shouldShow(String contentHashA, String contentHashB) {
        if (contentHashA == null || contentHashB == null) return false;
        String a = contentHashA.trim().toLowerCase(Locale.ROOT);
        String b = contentHashB.trim().toLowerCase(Locale.ROOT);
        // Blank hashes never match, so two empty entries don't trigger the hint; "ABC " and "abc"
        // do.
        return !a.isEmpty() && a.equals(b);
    }
}
