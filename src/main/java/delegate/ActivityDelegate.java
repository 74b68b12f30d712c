package delegate;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import locale.LocaleListHolder;

public abstract class ActivityDelegate {
    /** Weak references to the delegates created so far; each adds itself. */
    public static final List<WeakReference<ActivityDelegate>> activeDelegates =
            new CopyOnWriteArrayList<>();
    /** The app locales last applied; null until then. */
    public static volatile LocaleListHolder defaultLocales;
    public static volatile boolean localesInitialized;

    protected ActivityDelegate() {
        activeDelegates.add(new WeakReference<>(this));
    }
}
