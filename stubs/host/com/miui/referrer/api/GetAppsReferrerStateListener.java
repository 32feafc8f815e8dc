// Stand-in for the Xiaomi install-referrer listener interface, on the test class path only.
// AppsFlyer (af-android-sdk) implements it in a class that it uses only when the Xiaomi referrer
// client is present (it checks with Class.forName, and that client is not here). Android loads such
// classes lazily, but the JVM that runs Robolectric verifies AppsFlyer's init against this type, so
// without it AppsFlyer's init throws NoClassDefFoundError. The library is not served by Maven Central.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
