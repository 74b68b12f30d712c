package app.compat;

/** Handed to SdkConstants.applyLocales by LocaleInitTask; applyLocales needs nothing from it. */
public final class LocaleHolder {
}
