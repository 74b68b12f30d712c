package storage;

import android.content.Context;

/** The app's stored language tags, kept in its shared preferences. */
public final class AppLocalesStorage {
    private AppLocalesStorage() {}

    public static final String PREFERENCES = "app_locales";
    public static final String KEY_LANGUAGE_TAGS = "language_tags";

    /** Comma-separated language tags, such as "fr-FR,de"; empty when none are stored. */
    public static String getStoredLanguageTags(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_LANGUAGE_TAGS, "");
    }
}
