/*
 * Drives Util's device queries through Robolectric shadows. A connected mobile network with
 * subtype LTE is set as active, and the telephony network type is set to LTE. getNetWorkType is
 * read before and after READ_PHONE_STATE is granted, so the permission is the only thing that
 * changes between the two reads. The same test also checks the application's version code and the
 * 64-bit CPU architecture constant.
 */
package com.valraren.Ultimatefootballmobile

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UtilTest {

    @Test
    fun reportsNetworkTypeVersionCodeAndCpuArchitecture() {
        val app = RuntimeEnvironment.getApplication()
        // Arguments: detailed state CONNECTED, type TYPE_MOBILE, subtype LTE, available true,
        // state CONNECTED.
        val mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
            TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED)
        // Robolectric's NetworkInfo has no type name; a device's says "MOBILE".
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE")
        // Both the active network and the telephony network type report LTE, so only the
        // permission changes the result below.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(mobile)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE)

        // Without READ_PHONE_STATE every mobile network counts as 2G; with it, LTE is 4G.
        assertEquals(2, Util.getNetWorkType(app))
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Nothing but the granted permission differs from the call above, so the change from 2 to
        // 3 comes from READ_PHONE_STATE alone.
        assertEquals(3, Util.getNetWorkType(app))
        assertEquals(1L, Util.getAppVersionCode(app))
        assertEquals(Util.CPU_ARCHITECTURE_TYPE_64, Util.getArchType(app))
    }
}
