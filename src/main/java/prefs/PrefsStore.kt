/*
 * Writes string preferences into a preferences DataStore and suspends until the edit is stored;
 * the top-level delegate keeps a single DataStore instance for the file, as DataStore requires.
 */
package prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/** The app's preferences DataStore, one per process. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "FlutterSharedPreferences")

/**
 * Writes preferences of the app's DataStore through the context it holds.
 */
internal class PrefsStore(val context: Context) {

  /** Stores value under a string key called name; suspends until DataStore commits the edit. */
  suspend fun writeString(name: String, value: String) {
    // edit runs the lambda on a mutable copy and stores the result atomically; if the lambda or
    // the write throws, the exception reaches the caller and the stored data stays as it was.
    context.dataStore.edit { prefs ->
      prefs[stringPreferencesKey(name)] = value
    }
  }
}
