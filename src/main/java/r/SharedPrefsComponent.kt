package r

import prefs.PreferenceStore

/** The preferences file of the mapping ids. */
class SharedPrefsComponent : PreferenceStore("sdk_mapping_ids")
