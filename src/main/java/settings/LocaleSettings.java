package settings;

/** The settings that SdkConstants.applyLocales is given; it needs none yet. */
public final class LocaleSettings {
}
