package androidx.lifecycle;

public abstract class y_2 {

    public boolean b;
    public final z_2 d;
    public int c;
    public final Observer<Object> a;

    /**
     * c starts at -1 for every new wrapper.
     */
    public y_2(z_2 owner, Observer<Object> observer) {
        this.d = owner;
        this.c = -1;
        this.a = observer;
    }

    /**
     * A repeated call with the current state returns early, so the owner's count moves by at most
     * one per real transition.
     */
    public final void c(boolean active) {
        if (active == this.b) {
            return;
        }
        this.b = active;

        // Adjust the owner's active count, then dispatch to this observer if it became active.
        int delta = active ? 1 : -1;
        z_2 owner = this.d;
        int oldCount = owner.c;
        owner.c = delta + oldCount;

        // The owner's d flag is set for the loop and cleared both on exit and when a Throwable
        // escapes. The loop runs until two reads of the count agree.
        if (!owner.d) {
            owner.d = true;
            while (true) {
                int count;
                try {
                    count = owner.c;
                } catch (Throwable e) {
                    owner.d = false;
                    throw e;
                }
                if (oldCount == count) {
                    owner.d = false;
                    break;
                }
                oldCount = count;
            }
        }

        // Dispatch happens only on becoming active; deactivation only lowers the count.
        if (this.b) {
            owner.c(this);
        }
    }

    public void d() {}

    public abstract boolean e();
}
