// Stand-in for Google Play services maps' LocationSource under the ProGuard name some callers use:
// d.a_2 is LocationSource.OnLocationChangedListener.
package com.google.android.gms.maps;

public interface d {

    interface a_2 extends LocationSource.OnLocationChangedListener {
    }
}
