/*
 * Makes one suspending store.writeString call with name and value.
 */
package prefs

internal suspend fun setStringPrefAsync(store: PrefsStore, name: String, value: String) {
    store.writeString(name, value)
}
