// Stand-ins for DataStore's MutablePreferences and Preferences.Key under the names the bodies use;
// both hand on to the real androidx.datastore.preferences classes.
package unnamed

import androidx.datastore.preferences.core.Preferences

class PreferencesKey<T>(@JvmField val key: Preferences.Key<T>)

class MutablePreferences(private val preferences: androidx.datastore.preferences.core.MutablePreferences) {
    @Suppress("UNCHECKED_CAST")
    fun set(key: PreferencesKey<*>, value: Any?) {
        preferences[key.key as Preferences.Key<Any>] = value as Any
    }
}
