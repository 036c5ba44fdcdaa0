// Stand-in for Google Play services (not served here): names an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public class Api {
}
