/*
 * Checks loadToken's fallback order on the Robolectric application: memory first, then the
 * preferences entry, then the token file, then an empty string. saveToken fills all three. Each
 * later step clears the memory cache and removes one layer so the next one answers.
 */
package com.velretix.push

import android.content.Context

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VelreTixPushStorageTest {

    @Test
    fun loadFallsBackFromMemoryToPreferencesToFileToEmpty() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("velretix_push_prefs", Context.MODE_PRIVATE)
        VelreTixPushStorage.saveToken(context, "saved")
        // Only the preferences entry now differs, so each answer shows which layer it came from.
        prefs.edit().putString("fcm_push_token", "in-prefs").commit()

        assertEquals("saved", VelreTixPushStorage.loadToken(context))
        VelreTixPushStorage.cachedToken = ""
        assertEquals("in-prefs", VelreTixPushStorage.loadToken(context))
        VelreTixPushStorage.cachedToken = ""
        prefs.edit().clear().commit()
        assertEquals("saved", VelreTixPushStorage.loadToken(context))
        VelreTixPushStorage.cachedToken = ""
        File(context.filesDir, "fcm_push_token.txt").delete()
        assertEquals("", VelreTixPushStorage.loadToken(context))
    }
}
