package observer;

/** Receives the value that an androidx.lifecycle.z_2 owner delivers to its wrappers. */
public interface ValueObserver {
    void onChanged(Object value);
}
