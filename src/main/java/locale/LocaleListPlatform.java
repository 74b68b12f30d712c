/*
 * Holds one platform LocaleList; LocaleListHolder wraps it.
 */
package locale;

import android.os.LocaleList;

public final class LocaleListPlatform {
    public final LocaleList localeList;

    public LocaleListPlatform(LocaleList localeList) {
        this.localeList = localeList;
    }
}
