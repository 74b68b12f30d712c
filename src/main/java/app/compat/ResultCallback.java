/*
 * Receives loader results and notice of assets stored compressed.
 */
package app.compat;

import java.io.Serializable;

public interface ResultCallback {

    void onResult(int resultCode, Serializable payload);

    void onCompressedAsset();
}
