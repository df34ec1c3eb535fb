// Stand-in for the Play services API client: a plain handle, nothing connects.
package com.google.android.gms.common.api;

public class GoogleApiClient {
}
