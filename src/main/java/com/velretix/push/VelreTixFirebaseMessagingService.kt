package com.velretix.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat

import com.syvora.game.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * VelreTix — Serviço de recebimento de mensagens FCM + token refresh.
 *
 * Ciclo de vida:
 *  - onCreate(): garante criação do NotificationChannel fixo 'velretix_alerts'.
 *  - onNewToken(): persiste o token novo e emite o sinal Godot push_token_received
 *    (se o plugin estiver ativo).
 *  - onMessageReceived(): exibe localmente a mensagem recebida com:
 *      * Título, corpo, ícone ic_stat_velretix;
 *      * Prioridade máxima + visibilidade pública + todos os padrões (som/vibração/luzes);
 *      * Canal 'velretix_alerts'.
 *
 * Erros ao exibir a notificação são capturados e apenas registrados no log.
 */
class VelreTixFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The channel is created whenever the service starts, so it exists before a message arrives
     * even if the game's activity never ran.
     */
    override fun onCreate() {
        super.onCreate()
        // Garante que o canal exista logo no boot do serviço.
        VelreTixPushStorage.ensureNotificationChannel(applicationContext)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the first 12 characters are logged, keeping the full token out of logcat.
        Log.i(VelreTixPushStorage.TAG, "Novo token FCM recebido (${token.take(12)}...)")
        // Saving comes before the signal, so the token is kept even when no plugin instance is
        // alive to receive it.
        VelreTixPushStorage.saveToken(applicationContext, token)
        // Entrega o token para o plugin Godot (se ativo) para ele reemitir
        // o sinal push_token_received.
        VelreTixPushPlugin.notifyTokenUpdated(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Catching Throwable means a bad message or notification failure never crashes the
        // messaging service. The message is dropped with a log line.
        try {
            // Assegura canal antes de postar a notificação.
            VelreTixPushStorage.ensureNotificationChannel(applicationContext)

            // Title order: notification payload, then data "title", then the fixed game name.
            val title = remoteMessage.notification?.title
                ?: remoteMessage.data["title"]
                ?: "VelreTix: Artilharia Tática"
            // Body order: notification body, then data "body", then data "message", otherwise "".
            val body = remoteMessage.notification?.body
                ?: remoteMessage.data["body"]
                ?: remoteMessage.data["message"]
                ?: ""

            // Data-only messages without text are skipped silently. A notification payload with a
            // blank body still posts and shows only the title.
            if (body.isBlank() && remoteMessage.notification == null) {
                return
            }

            // Intent para abrir o jogo ao tocar na notificação.
            val launchIntent: Intent? =
                packageManager.getLaunchIntentForPackage(packageName)
            // With no launch activity the notification is still shown, but tapping it opens
            // nothing.
            if (launchIntent != null) {
                launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                // Copia o payload de dados como extras do Intent.
                remoteMessage.data.forEach { (k, v) ->
                    launchIntent.putExtra(k, v)
                }
            }
            val pendingIntent: PendingIntent? =
                if (launchIntent != null) {
                    // The mask keeps the low 31 bits so toInt() is never negative, e.g.
                    // 0x1_8000_0005 becomes 5. Distinct codes stop FLAG_UPDATE_CURRENT from
                    // overwriting an earlier notification's extras.
                    val requestCode = (System.currentTimeMillis() and 0x7FFFFFFF).toInt()
                    PendingIntent.getActivity(
                        this,
                        requestCode,
                        launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or
                            PendingIntent.FLAG_IMMUTABLE
                    )
                } else {
                    null
                }

            // Ícone da notificação com fallback: drawable velretix → app icon → sistema.
            var smallIcon = R.drawable.ic_stat_velretix
            // Zero means no resource, and each fallback runs only while the icon is still 0.
            if (smallIcon == 0) {
                smallIcon = resources.getIdentifier(
                    "ic_stat_velretix", "drawable", packageName
                )
            }
            if (smallIcon == 0) {
                smallIcon = if (applicationInfo.icon != 0) applicationInfo.icon
                            else android.R.drawable.ic_dialog_info
            }

            val builder = NotificationCompat.Builder(this, VelreTixPushStorage.CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
            if (pendingIntent != null) {
                builder.setContentIntent(pendingIntent)
            }

            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            if (nm != null) {
                // This uses the same masking as the request code. Two messages in the same
                // millisecond share an id, and the later one replaces the earlier.
                val notificationId = (System.currentTimeMillis() and 0x7FFFFFFF).toInt()
                nm.notify(notificationId, builder.build())
            }
        } catch (throwable: Throwable) {
            // Nunca propaga a exceção; apenas registra o erro.
            Log.e(VelreTixPushStorage.TAG,
                "Erro ao exibir notificacao FCM recebida: ${throwable.message}")
        }
    }
}
