// Stand-in for the Play services call result interface.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
