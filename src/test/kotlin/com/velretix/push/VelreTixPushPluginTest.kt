/*
 * Tests the Godot plugin against a real Godot engine on Robolectric, with no Firebase
 * configuration present. Each test starts from an empty memory token and a fresh engine.
 * startPlugin builds and starts a plugin and records it so that tearDown can destroy it. The log
 * helpers count the not-configured messages and the push_token_received emissions, which is how
 * fetches and signals are observed.
 */
package com.velretix.push

import android.Manifest
import android.app.Activity
import android.app.NotificationManager

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Log lines of the plugin itself. */
fun pluginLogs(): List<String> = ShadowLog.getLogsForTag(VelreTixPushStorage.TAG).map { it.msg }

/** How often push_token_received was emitted: the real GodotPlugin logs it as unregistered here. */
fun tokenSignals(): Int = ShadowLog.getLogsForTag("GodotPlugin")
    .count { it.throwable?.message == "Signal push_token_received is not registered for this plugin." }

@RunWith(RobolectricTestRunner::class)
class VelreTixPushPluginTest {

    private lateinit var activity: Activity
    private lateinit var godot: Godot
    /**
     * Every plugin started here is destroyed after the test, so a still-live instance cannot take
     * the next test's token signals.
     */
    private val created = mutableListOf<VelreTixPushPlugin>()

    @Before
    fun setUp() {
        VelreTixPushStorage.cachedToken = ""
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        godot = startGodot(activity)
    }

    @After
    fun tearDown() = created.forEach { it.onMainDestroy() }

    /** The plugin as the registry creates it, started as the engine starts it. */
    private fun startPlugin() = VelreTixPushPlugin(godot).also {
        it.onMainCreate(activity)
        created += it
    }

    /**
     * Counts the plugin's log lines containing this text, which the tests expect whenever a token
     * is sought without Firebase configured.
     */
    private val notConfigured get() = pluginLogs().count { "nao configurado" in it }

    @Test
    fun godotLoadsPluginFromManifestAndStartsIt() {
        val plugin = GodotPluginRegistry.getPluginRegistry().getPlugin("VelreTixPush") as VelreTixPushPlugin
        assertEquals("VelreTixPush", plugin.pluginName)
        assertEquals(listOf("push_token_received"), plugin.pluginSignals.map { it.name })

        plugin.onMainCreate(activity)
        created += plugin
        val nm = activity.getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel(VelreTixPushStorage.CHANNEL_ID))
        // Starting the plugin creates the alert channel and logs not-configured once.
        assertEquals(1, notConfigured)

        plugin.onMainDestroy()
        VelreTixPushPlugin.notifyTokenUpdated("after-destroy")
        // A destroyed plugin no longer receives notifyTokenUpdated, so nothing is emitted.
        assertEquals(0, tokenSignals())
    }

    @Test
    fun getPushTokenReturnsSavedTokenElseEmptyAndFetches() {
        val plugin = startPlugin()
        ShadowLog.clear()
        // With nothing saved, the call returns empty and tries a fetch, which logs once. After
        // saveToken has written storage, clearing memory still finds the token, and no new
        // not-configured line appears.
        assertEquals("", plugin.get_push_token())
        assertEquals(1, notConfigured)

        VelreTixPushStorage.saveToken(activity, "saved-token")
        VelreTixPushStorage.cachedToken = ""
        assertEquals("saved-token", plugin.get_push_token())
        assertEquals(1, notConfigured)
    }

    @Test
    fun refreshWithoutFirebaseOptionsLogsNotConfigured() {
        val plugin = startPlugin()
        ShadowLog.clear()
        plugin.refresh_push_token()
        assertEquals(1, notConfigured)
        assertEquals(0, tokenSignals())
    }

    @Test
    fun notificationPermissionFollowsTheGrant() {
        val plugin = startPlugin()
        assertFalse(plugin.has_notification_permission())
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(plugin.has_notification_permission())
    }

    @Test
    fun withoutActivityOnlyTheMemoryCacheAnswers() {
        // This engine never ran onCreate and the plugin never got onMainCreate, so it has no
        // activity: only the memory token answers, permission reads false and refresh does
        // nothing, not even logging.
        val plugin = VelreTixPushPlugin(Godot(activity))
        VelreTixPushStorage.saveToken(activity, "on-disk")
        VelreTixPushStorage.cachedToken = "in-memory"
        ShadowLog.clear()

        assertEquals("in-memory", plugin.get_push_token())
        assertFalse(plugin.has_notification_permission())
        plugin.refresh_push_token()
        assertEquals(emptyList<String>(), pluginLogs())
    }

    @Test
    fun destroyingAnOlderInstanceKeepsTheNewerActive() {
        val older = startPlugin()
        startPlugin()
        older.onMainDestroy()
        ShadowLog.clear()
        // The newer plugin stays active, so exactly one signal is emitted.
        VelreTixPushPlugin.notifyTokenUpdated("new-token")
        assertEquals(1, tokenSignals())
    }
}
