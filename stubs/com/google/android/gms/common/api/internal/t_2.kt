// Stand-in for a Google Play services internal marker interface (obfuscated name t_2).
package com.google.android.gms.common.api.internal

interface t_2
