package androidx.lifecycle;

// Observer wrapper that always reports itself as active.
public final class AlwaysActiveObserver extends ObserverWrapper {
    public AlwaysActiveObserver(ObservableValue owner, Observer<Object> observer) {
        super(owner, observer);
    }

    /**
     * Fixed at true, independent of any state ObserverWrapper holds.
     */
    @Override
    public final boolean shouldBeActive() {
        return true;
    }
}
