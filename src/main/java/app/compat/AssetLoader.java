/*
 * Holds what is needed to load one asset: an executor, a result callback, a file name, a cache
 * file, and a byte array chosen from the device's API level when the object is built.
 * openAssetStream opens an asset through a file descriptor and tells the callback when the failure
 * names a compressed asset. dispatchResult wraps a result in a ResultDispatcher and posts it to
 * the executor, so ResultCallback.onResult runs on the executor's thread.
 */
package app.compat;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetLoader {

    public final Executor executor;
    public final ResultCallback callback;

    public final String fileName;
    /**
     * Set once in the constructor from Build.VERSION.SDK_INT through sdkFor, so code that reads it
     * must handle null.
     */
    public final byte[] sdk;
    public final File cacheFile;

    public boolean closed = false;
    public byte[] bytes;
    public AssetEntry[] entries;

    public AssetLoader(AssetManager assetManager, Executor executor,
            ResultCallback callback, String fileName, File cacheFile) {
        this.executor = executor;
        this.callback = callback;
        this.fileName = fileName;
        this.cacheFile = cacheFile;
        this.sdk = sdkFor(Build.VERSION.SDK_INT);
    }

    // Platform-specific bytes for API 26-34; null on any other level.
    private static byte[] sdkFor(int sdkInt) {
        switch (sdkInt) {
            case 26: return SdkConstants.V26;
            case 27: return SdkConstants.V27;
            // API 28, 29 and 30 fall through to the same array; for example SDK_INT 29 yields V28.
            case 28:
            case 29:
            case 30: return SdkConstants.V28;
            // API 31 through 34 all share V31.
            case 31:
            case 32:
            case 33:
            case 34: return SdkConstants.V31;
            default:
                return null;
        }
    }

    // Opens an asset by name; returns null if it cannot be opened, reporting
    // compressed assets to the callback.
    public final FileInputStream openAssetStream(AssetManager assetManager, String name)
            throws IOException {
        try {
            // openFd works only on assets stored uncompressed; for a compressed asset it throws
            // FileNotFoundException, whose message is checked below.
            return assetManager.openFd(name).createInputStream();
        } catch (FileNotFoundException fnfe) {
            String msg = fnfe.getMessage();
            // This is a plain substring test, and a null message skips the callback. Null is
            // returned either way, and other IOExceptions still reach the caller.
            if (msg != null && msg.contains("compressed")) {
                callback.onCompressedAsset();
            }
            return null;
        }
    }

    public final void dispatchResult(int resultCode, Serializable payload) {
        // onResult runs on the executor's thread, not the caller's, and the payload is passed on
        // unchanged, null included.
        this.executor.execute(new ResultDispatcher(this, resultCode, payload));
    }
}
