/*
 * Keeps one boolean in the private notification_state preferences file; a missing key reads as
 * false, so a fresh install reports not shown.
 */
package biz.welnorix.solmevan;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the notification was shown, kept in SharedPreferences so it holds across restarts.
 */
public class NotificationState {
    private static final String PREFS_NAME = "notification_state";
    private static final String KEY_SHOWN = "notification_shown";

    private final SharedPreferences preferences;

    public NotificationState(Context context) {
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isNotificationShown() {
        return preferences.getBoolean(KEY_SHOWN, false);
    }

    public void setNotificationShown(boolean shown) {
        // apply updates the in-memory value at once and writes it to disk in the background.
        preferences.edit().putBoolean(KEY_SHOWN, shown).apply();
    }
}
