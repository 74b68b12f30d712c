package app.compat;

import android.content.Context;

import delegate.ActivityDelegate;
import delegate.LanguageTagApi24;
import locale.LocaleListHolder;
import locale.LocaleListPlatform;
import settings.LocaleSettings;
import storage.AppLocalesStorage;

public final class SdkConstants {
    private SdkConstants() {}

    // Version headers of the platform's profile format, each followed by a zero byte.
    public static final byte[] V26 = {'0', '0', '5', 0};
    public static final byte[] V27 = {'0', '0', '9', 0};
    public static final byte[] V28 = {'0', '1', '0', 0};
    public static final byte[] V31 = {'0', '1', '5', 0};

    public static final LocaleSettings localeSettings = new LocaleSettings();

    /**
     * Applies the app locales stored for this context: afterwards ActivityDelegate.defaultLocales
     * holds them.
     */
    public static void applyLocales(Context context, LocaleHolder holder, LocaleSettings settings,
            boolean force) {
        String tags = AppLocalesStorage.getStoredLanguageTags(context);
        ActivityDelegate.defaultLocales =
                new LocaleListHolder(new LocaleListPlatform(LanguageTagApi24.forLanguageTag(tags)));
    }
}
