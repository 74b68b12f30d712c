package androidx.lifecycle;

/**
 * Owner of y_2 wrappers: holds a value and its version, and counts its active wrappers.
 */
public class z_2 {
    /** Count of active wrappers. */
    public int c;
    /** Set while the active count is being changed. */
    public boolean d;

    private final Object value;
    private final int version;

    public z_2(Object value) {
        this.value = value;
        this.version = 0;
    }

    /**
     * Delivers the current value to an active wrapper's observer, once per version; a wrapper that
     * should no longer be active is deactivated instead.
     */
    public void c(y_2 wrapper) {
        if (!wrapper.b) {
            return;
        }
        if (!wrapper.e()) {
            wrapper.c(false);
            return;
        }
        if (wrapper.c >= version) {
            return;
        }
        wrapper.c = version;
        wrapper.a.onChanged(value);
    }
}
