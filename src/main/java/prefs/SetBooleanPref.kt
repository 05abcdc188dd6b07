/*
 * Stores value under a Boolean key called name in store.context's DataStore and suspends until the
 * edit commits.
 */
package prefs

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit

internal suspend fun setBooleanPref(name: String, store: PrefsStore, value: Boolean) {
    store.context.dataStore.edit { prefs ->
        prefs[booleanPreferencesKey(name)] = value
    }
}
