package delegate;

import android.os.LocaleList;

public final class LanguageTagApi24 {
    private LanguageTagApi24() {}

    /** A list from comma-separated language tags, such as "fr-FR,de"; empty for "". */
    public static LocaleList forLanguageTag(String tags) {
        return LocaleList.forLanguageTags(tags);
    }
}
