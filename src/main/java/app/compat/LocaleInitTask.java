/*
 * Runs one of three locale start-up steps, chosen by mode. Mode 0 builds a single-thread executor
 * and queues a mode 1 task on it, so the locale work leaves the calling thread. Mode 1 applies
 * SdkConstants.localeSettings through SdkConstants.applyLocales. Any other mode hands stored app
 * locales to the platform locale manager on API 33 and later, guarded by the enabled state of
 * AppLocalesMetadataHolderService. It then sets ActivityDelegate.localesInitialized on every API
 * level.
 */
package app.compat;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;

import delegate.ActivityDelegate;
import delegate.ActivityDelegateImpl;
import delegate.LanguageTagApi24;
import delegate.LocaleManagerApi33;
import locale.LocaleListHolder;
import locale.LocaleListPlatform;
import storage.AppLocalesStorage;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LocaleInitTask implements Runnable {
    public final int mode;
    public final Context context;

    public LocaleInitTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // The executor has a core size of 0, a maximum of 1 and an unbounded queue, so its
                // one worker thread starts on demand and, with a keep-alive of 0, ends once it
                // goes idle. The executor is not stored, so nothing else can queue work on it or
                // shut it down.
                Executor executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
                executor.execute(new LocaleInitTask(this.context, 1));
                return;
            }
            case 1: {
                SdkConstants.applyLocales(this.context, new LocaleHolder(), SdkConstants.localeSettings, false);
                return;
            }
            default: {
                // On API 33+, hand the stored app locales to the locale manager once,
                // then mark the metadata holder service as enabled.
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                    ComponentName componentName = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // An enabled state marks the stored locales as already handed over, so this
                    // block runs at most once per install state.
                    if (context.getPackageManager().getComponentEnabledSetting(componentName)
                            != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        LocaleListHolder locales;
                        resolve: {
                            if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                                // Walks the registered delegates through weak references, skipping
                                // cleared references and delegates without a context.
                                Iterator<WeakReference<ActivityDelegate>> iterator = ActivityDelegate.activeDelegates.iterator();
                                while (true) {
                                    Object localeManager;
                                    if (iterator.hasNext()) {
                                        ActivityDelegate delegate = iterator.next().get();
                                        if (delegate == null) {
                                            continue;
                                        }
                                        Context delegateContext = ((ActivityDelegateImpl) delegate).context;
                                        if (delegateContext == null) {
                                            continue;
                                        }
                                        localeManager = delegateContext.getSystemService(Context.LOCALE_SERVICE);
                                    } else {
                                        localeManager = null;
                                    }
                                    // The first delegate that has a context decides the result. A
                                    // non-null locale manager gives its application locales, while
                                    // a null one ends the scan with EMPTY instead of trying the
                                    // next delegate.
                                    if (localeManager != null) {
                                        LocaleList list = LocaleManagerApi33.getApplicationLocales(localeManager);
                                        locales = new LocaleListHolder(new LocaleListPlatform(list));
                                        break resolve;
                                    }
                                    break;
                                }
                                // Reached when no live delegate had a context, or when the first
                                // one's locale manager was null.
                                locales = LocaleListHolder.EMPTY;
                            } else {
                                locales = ActivityDelegate.defaultLocales;
                                if (locales == null) {
                                    locales = LocaleListHolder.EMPTY;
                                }
                            }
                        }
                        // Stored tags are pushed only when the platform reports no app locales, so
                        // a locale already set at the platform level is kept. For example, an
                        // empty platform list plus a stored tag such as fr leads to
                        // setApplicationLocales with fr.
                        if (locales.impl.localeList.isEmpty()) {
                            // The stored tag string is turned into a locale list by
                            // LanguageTagApi24.forLanguageTag before it is handed over.
                            String storedTags = AppLocalesStorage.getStoredLanguageTags(context);
                            Object localeManager = context.getSystemService(Context.LOCALE_SERVICE);
                            if (localeManager != null) {
                                // When the locale manager is null nothing is set, but the
                                // component below is still enabled, so the handover is not tried
                                // again.
                                LocaleManagerApi33.setApplicationLocales(localeManager, LanguageTagApi24.forLanguageTag(storedTags));
                            }
                        }
                        // This makes the check above skip the handover next time.
                        context.getPackageManager().setComponentEnabledSetting(componentName,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }
                }
                // This is also reached below API 33 and when the handover was skipped, so this
                // mode always ends with initialization marked as done.
                ActivityDelegate.localesInitialized = true;
                return;
            }
        }
    }
}
