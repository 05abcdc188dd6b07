/*
 * Writes each preference type through the PrefsStore setters, rewrites two keys, then reads one
 * DataStore snapshot to check that every key holds its last value. The key is the first argument
 * for the boolean, double and long setters but the second for the string ones.
 */
package prefs

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {

  @Test
  fun eachWriteStoresItsValueAndASecondWriteReplacesIt() = runBlocking {
    val store = PrefsStore(RuntimeEnvironment.getApplication())
    setBooleanPref("flag", store, true)
    setDoublePref("ratio", store, 1.5)
    setLongPref("count", store, 7L)
    setStringPref(store, "name", "first")
    setStringPrefAsync(store, "async", "second")
    setStringPrefRetry(store, "retry", "third")
    setLongPref("count", store, 8L)
    setStringPref(store, "name", "fourth")

    val prefs = store.context.dataStore.data.first()
    assertEquals(true, prefs[booleanPreferencesKey("flag")])
    // A zero delta works because 1.5 is exact in binary floating point.
    assertEquals(1.5, prefs[doublePreferencesKey("ratio")]!!, 0.0)
    assertEquals(8L, prefs[longPreferencesKey("count")])
    assertEquals("fourth", prefs[stringPreferencesKey("name")])
    // The async and retry values must already be in the snapshot, so both writes have to land
    // before it is read.
    assertEquals("second", prefs[stringPreferencesKey("async")])
    assertEquals("third", prefs[stringPreferencesKey("retry")])
  }
}
