/*
 * Process-wide settings reader. init must run once before getInstance, which returns null until
 * then, and it keeps the application context so no Activity is held.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in its SharedPreferences.
 */
public class AppSettings {
    /**
     * The tests write packageServer into this same file.
     */
    public static final String PREFERENCES = "settings";

    private static AppSettings instance;

    private final SharedPreferences preferences;

    private AppSettings(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new AppSettings(context.getApplicationContext());
    }

    public static AppSettings getInstance() {
        return instance;
    }

    public int getInt(String key, int def) {
        return preferences.getInt(key, def);
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }
}
