/*
 * Drives the push plugin end to end on Robolectric and prints what a game would see. startGodot
 * builds an engine for an activity, and the plugin is then taken from that engine's registry. The
 * run starts the plugin and makes the GDScript calls. It then feeds a new token and a data message
 * to the messaging service, lists the notifications posted with their tap intents, and finally
 * destroys the plugin.
 */
package com.velretix.push

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent

import org.godotengine.godot.Godot
import org.godotengine.godot.GodotHost
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** What GodotActivity does for its activity: a Godot whose onCreate runs the plugin registry. */
fun startGodot(activity: Activity): Godot {
    val godot = Godot(activity)
    // An anonymous host that answers only with the given activity and with this same engine.
    godot.onCreate(object : GodotHost {
        override fun getActivity() = activity
        override fun getGodot() = godot
    })
    return godot
}

/**
 * The start: plays the part of the native Godot engine and of Google Play services, and no more.
 * Robolectric is the device; the real Godot library loads the plugin from the manifest.
 * Run with `mvn -q test -Dtest=GodotHostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class GodotHostExample {

    @Test
    fun run() {
        // The engine: Godot for the game's activity; its plugin registry reads the manifest.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Sends Android log lines, the plugin's included, to standard output so they appear beside
        // the printed results.
        ShadowLog.stream = System.out
        startGodot(activity)
        // The registry filled during startGodot holds the plugin under the name VelreTixPush; the
        // cast fails if a different class is registered there.
        val plugin = GodotPluginRegistry.getPluginRegistry().getPlugin("VelreTixPush") as VelreTixPushPlugin
        println("Loaded plugin ${plugin.pluginName}, signals ${plugin.pluginSignals.map { it.name }}")
        plugin.onMainCreate(activity)

        // GDScript calls.
        println("get_push_token() = \"${plugin.get_push_token()}\"")
        println("has_notification_permission() = ${plugin.has_notification_permission()}")
        plugin.refresh_push_token()
        println("refresh_push_token() called")

        // Play services: a new token, then a data message.
        val service = Robolectric.setupService(VelreTixFirebaseMessagingService::class.java)
        // handleIntent dispatches by action, so this intent reaches the service's new-token
        // handling with the token extra.
        service.handleIntent(
            Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "example-fcm-token-0001")
        )
        println("get_push_token() after NEW_TOKEN = \"${plugin.get_push_token()}\"")
        // A data message: title, body and match_id travel as plain extras, with no notification
        // payload.
        service.handleIntent(
            Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Nova partida")
                .putExtra("body", "Seu esquadrão está pronto.")
                .putExtra("match_id", "42")
        )
        // Each posted notification is printed with its title, text and channel, and with the
        // activity and extras of the intent its tap would send.
        val nm = activity.getSystemService(NotificationManager::class.java)
        for (n in shadowOf(nm).allNotifications) {
            val tap = shadowOf(n.contentIntent).savedIntent
            println("Notification: title=\"${n.extras.getString("android.title")}\" " +
                "text=\"${n.extras.getString("android.text")}\" channel=${n.channelId}")
            println("  tap opens ${tap.component?.className} with extras " +
                tap.extras?.keySet()?.sorted()?.associateWith { tap.extras?.get(it) })
        }

        plugin.onMainDestroy()
        println("onMainDestroy() called")
    }
}
