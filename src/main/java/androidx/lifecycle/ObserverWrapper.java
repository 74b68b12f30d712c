package androidx.lifecycle;

public abstract class ObserverWrapper {

    public boolean active;
    public final ObservableValue owner;
    public int lastVersion;
    public final Observer<Object> observer;

    /**
     * lastVersion starts at -1 for every new wrapper.
     */
    public ObserverWrapper(ObservableValue owner, Observer<Object> observer) {
        this.owner = owner;
        this.lastVersion = -1;
        this.observer = observer;
    }

    /**
     * A repeated call with the current state returns early, so the owner's count moves by at most
     * one per real transition.
     */
    public final void activeStateChanged(boolean active) {
        if (active == this.active) {
            return;
        }
        this.active = active;

        // Adjust the owner's active count, then dispatch to this observer if it became active.
        int delta = active ? 1 : -1;
        int oldCount = owner.activeCount;
        owner.activeCount = delta + oldCount;

        // The owner's changingActiveState flag is set for the loop and cleared both on exit and
        // when a Throwable escapes. The loop runs until two reads of the count agree.
        if (!owner.changingActiveState) {
            owner.changingActiveState = true;
            while (true) {
                int count;
                try {
                    count = owner.activeCount;
                } catch (Throwable e) {
                    owner.changingActiveState = false;
                    throw e;
                }
                if (oldCount == count) {
                    owner.changingActiveState = false;
                    break;
                }
                oldCount = count;
            }
        }

        // Dispatch happens only on becoming active; deactivation only lowers the count.
        if (this.active) {
            owner.considerNotify(this);
        }
    }

    public void detachObserver() {}

    public abstract boolean shouldBeActive();
}
