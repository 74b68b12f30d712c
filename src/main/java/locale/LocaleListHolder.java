/*
 * Wraps a LocaleListPlatform, read through impl.localeList; EMPTY wraps the platform's empty
 * LocaleList.
 */
package locale;

import android.os.LocaleList;

public final class LocaleListHolder {
    public static final LocaleListHolder EMPTY =
            new LocaleListHolder(new LocaleListPlatform(LocaleList.getEmptyLocaleList()));

    public final LocaleListPlatform impl;

    public LocaleListHolder(LocaleListPlatform impl) {
        this.impl = impl;
    }
}
