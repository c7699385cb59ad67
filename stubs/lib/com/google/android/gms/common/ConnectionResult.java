// Stand-in for Play services ConnectionResult: never produced here, the stand-in client always connects.
package com.google.android.gms.common;

public final class ConnectionResult {
}
