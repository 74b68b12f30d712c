/*
 * A delegate that holds a context; constructing one registers it in activeDelegates.
 */
package delegate;

import android.content.Context;

public class ActivityDelegateImpl extends ActivityDelegate {
    public final Context context;

    public ActivityDelegateImpl(Context context) {
        this.context = context;
    }
}
