package r

typealias SharedPrefsComponent = prefs.PreferenceStore
