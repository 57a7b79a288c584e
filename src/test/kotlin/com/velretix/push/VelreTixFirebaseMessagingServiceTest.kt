/*
 * Tests the push messaging service on Robolectric: how new tokens are stored and announced, how
 * incoming messages become notifications, and what channel the service sets up. setUp clears the
 * memory token and starts a fresh service. newToken and post then feed that service through
 * intents or RemoteMessage bundles. savedEverywhere reads the token back from memory, preferences
 * and the token file, in that order.
 */
package com.velretix.push

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.firebase.messaging.RemoteMessage
import com.syvora.game.GodotApp
import com.syvora.game.R

import java.io.File

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VelreTixFirebaseMessagingServiceTest {

    private lateinit var service: VelreTixFirebaseMessagingService
    private lateinit var nm: NotificationManager

    @Before
    fun setUp() {
        // cachedToken lives on the shared storage object and outlives a single test, so it is
        // emptied first; otherwise an earlier test's token would answer here.
        VelreTixPushStorage.cachedToken = ""
        service = Robolectric.setupService(VelreTixFirebaseMessagingService::class.java)
        nm = service.getSystemService(NotificationManager::class.java)!!
    }

    private fun newToken(token: String) =
        service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token))

    private fun savedEverywhere(): List<String?> = listOf(
        VelreTixPushStorage.cachedToken,
        service.getSharedPreferences("velretix_push_prefs", Context.MODE_PRIVATE).getString("fcm_push_token", null),
        File(service.filesDir, "fcm_push_token.txt").readText(),
    )

    /** Posts [values] as a message, "gcm.n.*" keys making the notification payload, as FCM does. */
    private fun post(vararg values: Pair<String, String>): Notification? {
        // Clearing first makes singleOrNull see only this post; it returns null when nothing was
        // posted.
        nm.cancelAll()
        val bundle = Bundle()
        values.forEach { (k, v) -> bundle.putString(k, v) }
        // The extra key is added only when some gcm.n. key is present, so data-only bundles stay
        // without it.
        if (values.any { it.first.startsWith("gcm.n.") }) bundle.putString("gcm.n.e", "1")
        service.onMessageReceived(RemoteMessage(bundle))
        return shadowOf(nm).allNotifications.singleOrNull()
    }

    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)
    private val Notification.text get() = extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun newTokenIsSavedTrimmedAndReachesOnlyTheLivePlugin() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val plugin = VelreTixPushPlugin(startGodot(activity))
        plugin.onMainCreate(activity)

        newToken("  token-1 ")
        // Leading and trailing spaces are trimmed, and the one live plugin emits exactly one
        // signal.
        assertEquals(listOf("token-1", "token-1", "token-1"), savedEverywhere())
        assertEquals(1, tokenSignals())

        plugin.onMainDestroy()
        newToken("token-2")
        newToken("   ")
        // After destroy, token-2 is still stored everywhere but emits nothing, and the blank token
        // replaces nothing.
        assertEquals(listOf("token-2", "token-2", "token-2"), savedEverywhere())
        assertEquals(1, tokenSignals())
    }

    @Test
    fun dataMessageShowsNotificationThatOpensTheGame() {
        service.handleIntent(
            Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Nova partida")
                .putExtra("body", "Pronto")
                .putExtra("match_id", "42")
        )
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("Nova partida", n.title)
        assertEquals("Pronto", n.text)
        assertEquals(VelreTixPushStorage.CHANNEL_ID, n.channelId)
        assertEquals(R.drawable.ic_stat_velretix, n.smallIcon.resId)
        assertEquals("ic_stat_velretix", service.resources.getResourceEntryName(n.smallIcon.resId))
        // Tapping opens the game's launcher activity, carrying match_id over from the message
        // data.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(GodotApp::class.java.name, tap.component?.className)
        assertEquals("42", tap.getStringExtra("match_id"))
    }

    @Test
    fun serviceStartCreatesTheAlertChannel() {
        // Only setUp has run, so starting the service alone must have created this channel.
        val channel = nm.getNotificationChannel(VelreTixPushStorage.CHANNEL_ID)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(Notification.VISIBILITY_PUBLIC, channel.lockscreenVisibility)
        // Android reads this pattern as a wait of 0 ms, then 250 ms on, 200 ms off and 250 ms on.
        assertArrayEquals(longArrayOf(0L, 250L, 200L, 250L), channel.vibrationPattern)
        assertTrue(channel.canShowBadge())
        assertTrue(channel.canBypassDnd())
    }

    @Test
    fun titleAndBodyFallBackInOrder() {
        val all = arrayOf("title" to "data title", "body" to "data body", "message" to "data message")
        // The expected order is notification payload fields first, then data title and body. The
        // message field serves only when there is no body, and a default game title only when
        // there is no title.
        var n = post("gcm.n.title" to "n title", "gcm.n.body" to "n body", *all)!!
        assertEquals("n title" to "n body", n.title to n.text)
        n = post(*all)!!
        assertEquals("data title" to "data body", n.title to n.text)
        n = post("message" to "data message")!!
        assertEquals("VelreTix: Artilharia Tática" to "data message", n.title to n.text)
    }

    @Test
    fun onlyNotificationPayloadsPostWithoutBody() {
        // A data message without a body posts nothing, while a notification payload with only a
        // title still posts, with empty text.
        assertEquals(null, post("title" to "data only"))
        val n = post("gcm.n.title" to "n title")!!
        assertEquals("n title", n.title)
        assertEquals("", n.text)
    }

    @Test
    fun failureIsLoggedNotThrown() {
        // Built with its constructor instead of through Robolectric, the service has no context
        // attached, so showing the notification fails; the test expects that failure to be logged
        // under the plugin tag rather than thrown.
        VelreTixFirebaseMessagingService().onMessageReceived(RemoteMessage(Bundle().apply { putString("body", "x") }))
        assertTrue(pluginLogs().any { it.startsWith("Erro ao exibir notificacao FCM recebida") })
    }
}
