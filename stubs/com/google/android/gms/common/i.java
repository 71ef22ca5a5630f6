// Stand-in for a Google Play services class (R8-renamed) that the SDK only looks up by name with
// Class.forName, to learn whether the Play services client library is bundled.
package com.google.android.gms.common;

public class i {
}
