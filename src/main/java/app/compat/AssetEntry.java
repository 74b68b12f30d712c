package app.compat;

/** An entry of AssetLoader.entries. */
public final class AssetEntry {
}
