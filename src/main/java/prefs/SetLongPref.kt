/*
 * Stores value under a Long key called name in store.context's DataStore and suspends until the
 * edit commits.
 */
package prefs

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey

internal suspend fun setLongPref(name: String, store: PrefsStore, value: Long) {
    store.context.dataStore.edit { prefs ->
        prefs[longPreferencesKey(name)] = value
    }
}
