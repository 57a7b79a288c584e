package com.velretix.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import java.io.File

/**
 * VelreTix — Storage + NotificationChannel compartilhados entre
 * VelreTixPushPlugin (plugin GDScript) e VelreTixFirebaseMessagingService
 * (serviço FCM em background).
 *
 * Persiste o token em SharedPreferences com fallback de arquivo interno.
 */
object VelreTixPushStorage {

    const val TAG = "VelreTixPush"
    private const val PREFS_NAME = "velretix_push_prefs"
    private const val KEY_FCM_TOKEN = "fcm_push_token"
    private const val TOKEN_FILENAME = "fcm_push_token.txt"

    /** Canal fixo — NotificationChannel existe a partir do Android 8.0 (API 26). */
    const val CHANNEL_ID = "velretix_alerts"
    const val CHANNEL_NAME = "Alertas e Eventos VelreTix"
    const val CHANNEL_DESC =
        "Notificações oficiais de eventos, recompensas e partidas do VelreTix"

    /** Cache em memória do último token FCM conhecido. */
    @Volatile
    var cachedToken: String = ""

    /** Cria o NotificationChannel; no-op em API < 26. */
    fun ensureNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as? NotificationManager ?: return
            // Recreating an existing channel id only updates name and description. Importance,
            // vibration and the other settings from the first creation stay, so changes here don't
            // reach existing installs.
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = CHANNEL_DESC
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                enableVibration(true)
                // The pattern is a delay followed by alternating on/off times in milliseconds:
                // wait 0, vibrate 250, pause 200, vibrate 250.
                vibrationPattern = longArrayOf(0L, 250L, 200L, 250L)
                setShowBadge(true)
                setBypassDnd(true)
            }
            nm.createNotificationChannel(channel)
        } catch (t: Throwable) {
            Log.w(TAG, "Falha ao criar NotificationChannel '$CHANNEL_ID': ${t.message}")
        }
    }

    /** Persiste o token FCM via SharedPreferences + arquivo interno (double storage). */
    fun saveToken(context: Context, token: String) {
        val clean = token.trim()
        // Blank tokens are ignored so they never overwrite a stored one.
        if (clean.isEmpty()) {
            return
        }
        // The cache is set first, so within this process loadToken still returns the token even if
        // both writes below fail.
        cachedToken = clean

        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // apply() writes asynchronously, while the file copy below is written synchronously.
            prefs.edit().putString(KEY_FCM_TOKEN, clean).apply()
        } catch (t: Throwable) {
            Log.w(TAG, "Falha ao salvar token em SharedPreferences: ${t.message}")
        }

        try {
            File(context.filesDir, TOKEN_FILENAME).writeText(clean, Charsets.UTF_8)
        } catch (t: Throwable) {
            Log.w(TAG, "Falha ao salvar token em filesDir/$TOKEN_FILENAME: ${t.message}")
        }
    }

    /** Recupera o último token salvo (cache → SharedPreferences → arquivo) ou "". */
    fun loadToken(context: Context): String {
        // Once the cache holds a value, disk is not read again for the life of the process.
        if (cachedToken.isNotEmpty()) {
            return cachedToken
        }
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val stored = prefs.getString(KEY_FCM_TOKEN, "")?.trim().orEmpty()
            if (stored.isNotEmpty()) {
                // A value found on disk is copied into the cache so later calls skip disk.
                cachedToken = stored
                return stored
            }
        } catch (t: Throwable) {
            // noop — fallback abaixo.
        }
        try {
            val file = File(context.filesDir, TOKEN_FILENAME)
            if (file.isFile) {
                val text = file.readText(Charsets.UTF_8).trim()
                if (text.isNotEmpty()) {
                    cachedToken = text
                    return text
                }
            }
        } catch (t: Throwable) {
            // noop — retorna "" abaixo.
        }
        // "" means no token was found in memory, preferences or the file.
        return ""
    }
}
