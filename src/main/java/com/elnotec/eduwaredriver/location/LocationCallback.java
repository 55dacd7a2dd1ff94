/*
 * Notifies a listener when location becomes unavailable, ready, or changes.
 */
package com.elnotec.eduwaredriver.location;

public interface LocationCallback {

    void onLocationUnavailable();

    void onLocationReady();

    void onLocationChanged();
}
