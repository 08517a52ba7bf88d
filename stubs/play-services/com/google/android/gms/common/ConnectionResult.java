// Stand-in for Google Play services' ConnectionResult (the Play services app of a phone is not
// here): only the type that NotificationReceiver's onConnectionFailed takes.
package com.google.android.gms.common;

public class ConnectionResult {
}
