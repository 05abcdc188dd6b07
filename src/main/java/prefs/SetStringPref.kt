/*
 * Forwards to store.writeString and, unlike the numeric setters, takes store before name.
 */
package prefs

internal suspend fun setStringPref(store: PrefsStore, name: String, value: String) {
    store.writeString(name, value)
}
