/*
 * Returns fixed values: the state is always the phone constant, the presentation never has the
 * watch selected and has a zero ready time, and the listener methods keep no state.
 */
package com.zalvato.threeendapp.ui.watchface.offlineflame;

import android.content.Context;
import android.content.SharedPreferences;

final class OfflineFlameHandoffState {
	static final String STATE_PHONE = "phone";
	static final String STATE_WATCH = "watch";

	private OfflineFlameHandoffState() {
	}

	static Presentation presentation(Context ctx) { return new Presentation(false, 0L); }

	static String state(Context ctx) { return STATE_PHONE; }

	static void unregister(Context ctx, SharedPreferences.OnSharedPreferenceChangeListener listener) {
	}

	static SharedPreferences.OnSharedPreferenceChangeListener register(Context ctx, Runnable onChanged) {
		// The returned listener ignores every preference change, so onChanged is never run;
		// unregister takes such a listener and does nothing.
		return (prefs, key) -> {};
	}

	static final class Presentation {
		final boolean watchSelected;
		final long readyUntil;

		Presentation(boolean watchSelected, long readyUntil) {
			this.watchSelected = watchSelected;
			this.readyUntil = readyUntil;
		}
	}
}
