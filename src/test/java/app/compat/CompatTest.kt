/*
 * Robolectric tests for the lifecycle observer wrapper, AssetLoader and LocaleInitTask. The locale
 * tests share static state in ActivityDelegate and the app's shared preferences, so each starts
 * with storeTags, which clears the registered delegates and stores "fr-FR,de".
 */
package app.compat

import android.app.LocaleManager
import android.content.ComponentName
import android.os.Build
import android.os.LocaleList
import androidx.lifecycle.AlwaysActiveObserver
import androidx.lifecycle.ObservableValue
import com.solbevia.TestDevice.app
import com.solbevia.TestDevice.eventually
import delegate.ActivityDelegate
import delegate.ActivityDelegateImpl
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import storage.AppLocalesStorage
import java.io.File
import java.io.Serializable

@RunWith(RobolectricTestRunner::class)
class CompatTest {

    @Test
    fun alwaysActiveObserverGetsTheValueOnce() {
        val seen = mutableListOf<Any>()
        val owner = ObservableValue("value")
        val wrapper = AlwaysActiveObserver(owner) { seen.add(it) }
        // First activation moves the count from 0 to 1, and lastVersion -1 is below version 0, so
        // "value" is delivered and lastVersion becomes 0; the repeated true returns early.
        wrapper.activeStateChanged(true)
        wrapper.activeStateChanged(true)
        assertEquals(listOf<Any>("value"), seen)
        assertEquals(1, owner.activeCount)
        wrapper.activeStateChanged(false)
        // Reactivation moves the count back to 1, but lastVersion 0 is not below version 0, so
        // nothing is delivered again.
        wrapper.activeStateChanged(true)
        assertEquals(listOf<Any>("value"), seen)
        wrapper.activeStateChanged(false)
        assertEquals(0, owner.activeCount)
    }

    @Test
    fun assetLoaderPicksBytesOpensAssetsAndDeliversOnItsExecutor() {
        val queued = mutableListOf<Runnable>()
        val results = mutableListOf<String>()
        val callback = object : ResultCallback {
            override fun onResult(resultCode: Int, payload: Serializable?) { results.add("$resultCode $payload") }
            override fun onCompressedAsset() { results.add("compressed") }
        }
        val loader = AssetLoader(app.assets, { queued.add(it) }, callback, "baseline.prof", File("cache"))
        assertNull(loader.sdk) // API 35 has none.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 31)
        // On API 31 sdk matches SdkConstants.V31; SDK_INT is set back to 35 for the rest of the
        // test.
        assertArrayEquals("015\u0000".toByteArray(), AssetLoader(app.assets, { }, callback, "", null).sdk)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)

        // The platform's own assets: one stored, one compressed.
        assertNotNull(loader.openAssetStream(app.assets, "geoid_map/expiration-distance-params.pb"))
        assertNull(loader.openAssetStream(app.assets, "missing.prof"))
        assertEquals(listOf<String>(), results)
        // A compressed asset yields null and a call to onCompressedAsset, while a missing one
        // yields null silently.
        assertNull(loader.openAssetStream(app.assets, "geoid_map/README.md"))
        assertEquals(listOf("compressed"), results)

        loader.dispatchResult(7, "payload")
        // dispatchResult only queues on the given executor; the result arrives when the queued
        // runnable runs.
        assertEquals(listOf("compressed"), results)
        queued.single().run()
        assertEquals(listOf("compressed", "7 payload"), results)
    }

    private val localeManager get() = app.getSystemService(LocaleManager::class.java)
    private val holder = ComponentName(app, "androidx.appcompat.app.AppLocalesMetadataHolderService")

    private fun storeTags() {
        ActivityDelegate.activeDelegates.clear()
        // commit writes synchronously, so the tags are stored before the task reads them.
        app.getSharedPreferences(AppLocalesStorage.PREFERENCES, 0).edit()
            .putString(AppLocalesStorage.KEY_LANGUAGE_TAGS, "fr-FR,de").commit()
    }

    @Test
    fun localeInitAppliesTheStoredLocalesOnAnotherThread() {
        storeTags()
        // Reset so eventually waits for this run's value rather than an earlier test's.
        ActivityDelegate.defaultLocales = null
        LocaleInitTask(app, 0).run()
        assertEquals("fr-FR,de", eventually { ActivityDelegate.defaultLocales }.impl.localeList.toLanguageTags())
    }

    @Test
    fun localeInitHandsTheStoredLocalesToTheSystemOnce() {
        storeTags()
        LocaleInitTask(app, 2).run()
        assertEquals("fr-FR,de", localeManager.applicationLocales.toLanguageTags())
        // 1 is COMPONENT_ENABLED_STATE_ENABLED.
        assertEquals(1, app.packageManager.getComponentEnabledSetting(holder))
        assertTrue(ActivityDelegate.localesInitialized)

        localeManager.applicationLocales = LocaleList.forLanguageTags("es")
        // localesInitialized is now true, so the second run must leave the system's "es" in place.
        LocaleInitTask(app, 2).run()
        assertEquals("es", localeManager.applicationLocales.toLanguageTags())
    }

    @Test
    fun localeInitLeavesLocalesThatTheSystemHolds() {
        storeTags()
        // A registered delegate and locales already held by the system; the stored tags must not
        // replace "it".
        ActivityDelegateImpl(app)
        localeManager.applicationLocales = LocaleList.forLanguageTags("it")
        LocaleInitTask(app, 2).run()
        assertEquals("it", localeManager.applicationLocales.toLanguageTags())
        assertEquals(1, app.packageManager.getComponentEnabledSetting(holder))
    }
}
