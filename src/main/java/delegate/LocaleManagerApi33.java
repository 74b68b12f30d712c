package delegate;

import android.app.LocaleManager;
import android.os.LocaleList;

/** Calls on the platform LocaleManager (API 33), given as the "locale" system service. */
public final class LocaleManagerApi33 {
    private LocaleManagerApi33() {}

    public static LocaleList getApplicationLocales(Object localeManager) {
        return ((LocaleManager) localeManager).getApplicationLocales();
    }

    public static void setApplicationLocales(Object localeManager, LocaleList locales) {
        ((LocaleManager) localeManager).setApplicationLocales(locales);
    }
}
