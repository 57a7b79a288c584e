package com.velretix.push

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.view.View

import androidx.core.content.ContextCompat

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import java.lang.ref.WeakReference

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

/**
 * VelreTix — Plugin nativo Godot de Push Notifications (Firebase Cloud Messaging).
 *
 *  - A existência do FirebaseApp é verificada via FirebaseApp.getApps(context)
 *    antes de consultar o token; sem Firebase configurado apenas loga um aviso.
 *  - O token obtido é persistido localmente e entregue ao Godot pelo sinal
 *    push_token_received.
 */
class VelreTixPushPlugin(godot: Godot) : GodotPlugin(godot) {

    companion object {
        /**
         * It is written on the main thread and read from the messaging service's thread, so writes
         * must be visible across threads.
         */
        @Volatile
        private var activeInstance: WeakReference<VelreTixPushPlugin>? = null

        /**
         * Chamado pelo FirebaseMessagingService quando o token FCM é atualizado.
         * Encaminha o token para o Godot via sinal `push_token_received`, se o plugin
         * estiver vivo. Seguro contra NPE (activeInstance null-checked).
         */
        fun notifyTokenUpdated(token: String) {
            // The weak reference does not keep a destroyed plugin alive. With no live instance the
            // token is only persisted.
            activeInstance?.get()?.emitTokenSignalSafe(token)
        }
    }

    override fun getPluginName(): String = "VelreTixPush"

    override fun getPluginSignals(): Set<SignalInfo> {
        // Sinal emitido com o token FCM. Assinatura: push_token_received(String).
        return mutableSetOf(
            SignalInfo("push_token_received", String::class.java)
        )
    }

    override fun onMainCreate(activity: Activity?): View? {
        // Registration happens before the activity null-check, so the service can reach this
        // instance even when the setup below is skipped.
        activeInstance = WeakReference(this)
        // Na criação da Activity, garantimos que o canal de notificação exista
        // e, de forma assíncrona, buscamos o token FCM para persistir localmente
        // + emitir sinal.
        val ctx = activity?.applicationContext ?: return super.onMainCreate(activity)
        VelreTixPushStorage.ensureNotificationChannel(ctx)
        fetchTokenAsync()
        return super.onMainCreate(activity)
    }

    override fun onMainDestroy() {
        // It is cleared only while it still points here, so a newer instance registered meanwhile
        // keeps its slot.
        if (activeInstance?.get() === this) {
            activeInstance = null
        }
        super.onMainDestroy()
    }

    /**
     * Emissão segura do sinal push_token_received. Falhas na emissão são
     * capturadas e registradas no log.
     */
    internal fun emitTokenSignalSafe(token: String) {
        try {
            // Emission can throw while the engine isn't ready. The token is already saved, so
            // GDScript can still read it through get_push_token.
            emitSignal("push_token_received", token)
        } catch (t: Throwable) {
            Log.w(VelreTixPushStorage.TAG,
                "Sinal push_token_received adiado: ${t.message}")
        }
    }

    /**
     * Consulta o token FCM atual de forma assíncrona via Firebase SDK.
     * Nunca bloqueia; salva localmente e emite o sinal push_token_received.
     * Sem Firebase configurado, a chamada é no-op e loga um aviso.
     */
    private fun fetchTokenAsync() {
        // Without an activity nothing is fetched and nothing is logged.
        val ctx = activity?.applicationContext ?: return
        try {
            // Verifica se FirebaseApp está disponível antes de usar o FirebaseMessaging.
            if (FirebaseApp.getApps(ctx).isEmpty()) {
                // Tenta inicializar o FirebaseApp.
                FirebaseApp.initializeApp(ctx)
                // The list is checked again after initializeApp, because that call creates nothing
                // when no configuration is present.
                if (FirebaseApp.getApps(ctx).isEmpty()) {
                    Log.w(VelreTixPushStorage.TAG,
                        "FirebaseApp nao configurado neste APK (google-services.json ausente).")
                    return
                }
            }
            // A Task listener added without an executor runs on the main thread. An empty or
            // whitespace-only result is neither saved nor signalled.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val token = task.result?.trim().orEmpty()
                    if (token.isNotEmpty()) {
                        VelreTixPushStorage.saveToken(ctx, token)
                        emitTokenSignalSafe(token)
                    }
                } else {
                    Log.w(VelreTixPushStorage.TAG,
                        "Falha ao consultar token FCM: ${task.exception?.message}")
                }
            }
        } catch (t: Throwable) {
            Log.w(VelreTixPushStorage.TAG,
                "Excecao controlada em fetchTokenAsync: ${t.message}")
        }
    }

    /**
     * Retorna o último token FCM salvo (cache, SharedPreferences ou arquivo interno).
     * Se nada encontrado, dispara fetch assíncrono e retorna "".
     */
    @UsedByGodot
    @Suppress("unused")
    fun get_push_token(): String {
        // Without an activity only the in-memory cache is returned, possibly "", and no fetch
        // starts.
        val ctx = activity?.applicationContext ?: return VelreTixPushStorage.cachedToken
        val stored = VelreTixPushStorage.loadToken(ctx)
        // On a fresh install the first call returns "". The token arrives later through
        // push_token_received.
        if (stored.isEmpty()) {
            fetchTokenAsync()
        }
        return stored
    }

    /**
     * Dispara um refresh assíncrono do token FCM. O resultado chega pelo
     * sinal push_token_received.
     */
    @UsedByGodot
    @Suppress("unused")
    fun refresh_push_token() {
        fetchTokenAsync()
    }

    /**
     * Informa ao GDScript se a permissão POST_NOTIFICATIONS (Android 13+) está
     * concedida ou se a versão Android dispensa a permissão (API < 33).
     */
    @UsedByGodot
    @Suppress("unused")
    fun has_notification_permission(): Boolean {
        val ctx = activity?.applicationContext ?: return false
        // Below API 33 this permission does not exist, so true is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }
}
