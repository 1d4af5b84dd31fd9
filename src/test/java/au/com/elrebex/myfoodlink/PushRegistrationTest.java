/*
 * Tests push registration in StoreList against the local server. With Google Play services
 * reported present through a Robolectric shadow, a launch stores a registration token and
 * appVersion 1 in StoreList's preferences. That token then travels as an intent extra and as the
 * push[token] form field of the new session. A token saved under another appVersion is replaced.
 * Without the shadow, Play services' own dialog shows, nothing is saved and the shop list still
 * loads.
 */
package au.com.elrebex.myfoodlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import myfoodlink.MyfoodlinkServer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

public class PushRegistrationTest extends WithServer {
    /** A device with Google Play services; Robolectric's has none. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            // The context is ignored, so every check during these tests reports Play services as
            // available.
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * prefs prefixes the package name, so this opens the file
     * "au.com.elrebex.myfoodlinkStoreList".
     */
    static SharedPreferences gcm() {
        return prefs(StoreList.class.getSimpleName());
    }

    static String registered() {
        // The default is the empty string, which is why the tests wait on isEmpty rather than on
        // null.
        return gcm().getString(StoreList.PROPERTY_REG_ID, "");
    }

    @Test
    @Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
    public void aLaunchRegistersAndTheTokenTravelsIntoTheSession() throws Exception {
        StoreList list = launch();
        // waitFor idles the main looper every 10 ms for up to 1000 rounds, about ten seconds,
        // until a token appears.
        waitFor(() -> !registered().isEmpty());
        String token = registered();
        assertFalse(token.isEmpty());
        assertEquals(1, gcm().getInt("appVersion", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Intent intent = tap(list, 0);
        assertEquals(token, intent.getStringExtra(StoreList.EXTRA_PUSH_TOKEN));
        start(intent);
        // Only one shop was opened, so the map holds exactly one session.
        MyfoodlinkServer.Session session = server.sessions.values().iterator().next();
        assertEquals(token, session.fields.get("push[token]"));
        assertEquals("android", session.fields.get("push[platform]"));
    }

    @Test
    @Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
    public void aTokenSavedUnderAnotherVersionCountsAsNone() throws Exception {
        // appVersion 0 differs from the 1 a launch saves, so "old" has to count as no token.
        gcm().edit().putString(StoreList.PROPERTY_REG_ID, "old").putInt("appVersion", 0).commit();

        StoreList list = launch();
        waitFor(() -> !registered().equals("old"));

        assertNotEquals("old", registered());
        assertEquals(1, gcm().getInt("appVersion", 0));
        assertEquals(registered(), list.getRegistrationId(list));
    }

    @Test
    public void withoutPlayServicesTheirDialogShowsAndNothingRegisters() throws Exception {
        StoreList list = launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Get Google Play services", shadowOf(dialog).getTitle());
        // Without the shadow nothing is written, not even appVersion.
        assertTrue(gcm().getAll().isEmpty());
        assertEquals(3, rows(list).getCount());
    }
}
