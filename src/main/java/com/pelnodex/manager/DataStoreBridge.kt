/*
 * Stores byte arrays under string keys as NO_WRAP Base64 strings in a Preferences DataStore named
 * "service". init must run first; until then put, get and delete throw IllegalStateException. Each
 * call blocks the calling thread with runBlocking until the DataStore write or read finishes.
 */
package com.pelnodex.manager

import android.content.Context
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "service")

object DataStoreBridge {
    private var appContext: Context? = null

    @JvmStatic
    fun init(context: Context) {
        // Keeps the application context, not the passed one, so no Activity is held by this
        // object.
        appContext = context.applicationContext
    }

    @JvmStatic
    fun put(key: String, value: ByteArray): Boolean {
        val ctx = appContext ?: throw IllegalStateException("DataStoreBridge not initialized")
        val encoded = Base64.encodeToString(value, Base64.NO_WRAP)
        val prefKey = stringPreferencesKey(key)
        runBlocking {
            ctx.dataStore.edit { prefs ->
                prefs[prefKey] = encoded
            }
        }
        // Reached only after the edit finishes; a failed write throws instead of returning false.
        return true
    }

    @JvmStatic
    fun get(key: String): ByteArray? {
        val ctx = appContext ?: throw IllegalStateException("DataStoreBridge not initialized")
        val prefKey = stringPreferencesKey(key)
        val encoded = runBlocking {
            // Takes one snapshot of the stored data; an absent key gives null.
            ctx.dataStore.data.first()[prefKey]
        } ?: return null
        return Base64.decode(encoded, Base64.NO_WRAP)
    }

    @JvmStatic
    fun delete(key: String): Boolean {
        val ctx = appContext ?: throw IllegalStateException("DataStoreBridge not initialized")
        val prefKey = stringPreferencesKey(key)
        runBlocking {
            ctx.dataStore.edit { prefs ->
                prefs.remove(prefKey)
            }
        }
        return true
    }
}
