package androidx.lifecycle;

// Observer wrapper that always reports itself as active.
public final class x_2 extends y_2 {
    public x_2(z_2 owner, Observer<Object> observer) {
        super(owner, observer);
    }

    /**
     * Fixed at true, independent of any state y_2 holds.
     */
    @Override
    public final boolean e() {
        return true;
    }
}
