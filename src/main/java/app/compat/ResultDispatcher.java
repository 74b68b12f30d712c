package app.compat;

import java.io.Serializable;

// Delivers a result code and payload to the loader's callback.
public final class ResultDispatcher implements Runnable {
    public final AssetLoader owner;
    public final int code;
    public final Serializable payload;

    /**
     * A null payload is passed on as null.
     */
    public ResultDispatcher(AssetLoader owner, int code, Serializable payload) {
        this.owner = owner;
        this.code = code;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // The callback is read at run time, on whatever thread the loader's executor uses.
        owner.callback.onResult(code, payload);
    }
}
