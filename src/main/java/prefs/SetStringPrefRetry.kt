/*
 * Calls store.writeString once with name and value, then returns.
 */
package prefs

internal suspend fun setStringPrefRetry(store: PrefsStore, name: String, value: String) {
    store.writeString(name, value)
}
