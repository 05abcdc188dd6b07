/*
 * Stores value under a Double key called name in store.context's DataStore and suspends until the
 * edit commits.
 */
package prefs

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit

internal suspend fun setDoublePref(name: String, store: PrefsStore, value: Double) {
    store.context.dataStore.edit { prefs ->
        prefs[doublePreferencesKey(name)] = value
    }
}
