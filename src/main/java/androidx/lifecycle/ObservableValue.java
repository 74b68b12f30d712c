package androidx.lifecycle;

/**
 * Owner of ObserverWrappers: holds a value and its version, and counts its active wrappers.
 */
public class ObservableValue {
    /** Count of active wrappers. */
    public int activeCount;
    /** Set while the active count is being changed. */
    public boolean changingActiveState;

    private final Object value;
    private final int version;

    public ObservableValue(Object value) {
        this.value = value;
        this.version = 0;
    }

    /**
     * Delivers the current value to an active wrapper's observer, once per version; a wrapper that
     * should no longer be active is deactivated instead.
     */
    public void considerNotify(ObserverWrapper wrapper) {
        if (!wrapper.active) {
            return;
        }
        if (!wrapper.shouldBeActive()) {
            wrapper.activeStateChanged(false);
            return;
        }
        if (wrapper.lastVersion >= version) {
            return;
        }
        wrapper.lastVersion = version;
        wrapper.observer.onChanged(value);
    }
}
