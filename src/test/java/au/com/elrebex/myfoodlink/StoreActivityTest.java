/*
 * Tests StoreActivity, the screen that shows a shop's site in a WebView, through WithServer's
 * launch, open and start helpers against the local server. The session ID, session URL and store
 * ID saved in the activity's preferences show the session rules. Opening a shop posts a new
 * session. Reopening the same shop validates the saved one. A session the server doesn't know, or
 * one of another shop, is replaced. Further cases cover link routing with its Authorization
 * header, the JavaScript bridge, back navigation after a restored state and
 * NetworkManager.verifySessionWithURL's callbacks.
 */
package au.com.elrebex.myfoodlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import au.com.elrebex.myfoodlink.model.SessionModel;
import au.com.elrebex.myfoodlink.model.ShopModel;

import myfoodlink.MyfoodlinkServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import java.util.concurrent.FutureTask;

public class StoreActivityTest extends WithServer {
    static SharedPreferences session() {
        return prefs(StoreActivity.PREFS_NAME);
    }

    static String sessionID() {
        // The default is null, so a missing session shows as null rather than an empty string.
        return session().getString(StoreActivity.PREFS_SESSION_ID, null);
    }

    @Test
    public void openingAShopCreatesASessionAndShowsItsPage() throws Exception {
        // Row 0 is harbour-street in the default data file.
        StoreActivity store = open(launch(), 0).get();

        assertEquals(1, server.sessions.size());
        MyfoodlinkServer.Session created = server.sessions.get(sessionID());
        assertEquals("harbour-street", created.shop);
        // No Play services shadow is set here, so nothing registers and the form carries an empty
        // push[token].
        assertEquals("", created.fields.get("push[token]"));
        assertEquals("android", created.fields.get("push[platform]"));
        assertEquals("harbour-street", session().getString(StoreActivity.PREFS_STORE_ID, null));
        String page = shadowOf(webView(store)).getLastLoadedUrl();
        assertTrue(page.endsWith("/shops/harbour-street/?session=" + sessionID()));
        // Replacing "?session=ID" in ".../shops/harbour-street/?session=ID" with "signin" gives
        // ".../shops/harbour-street/signin", the signin_url the server returns with each session.
        assertEquals(page.replace("?session=" + sessionID(), "signin"), session().getString(StoreActivity.PREFS_SESSION_URL, null));
        assertEquals("Harbour Street Grocer", store.getTitle());
        // The action bar keeps its colour in the private field mBackground, read by reflection;
        // #1B5E20 is harbour-street's background colour.
        ColorDrawable bar = ReflectionHelpers.getField(store.findViewById(R.id.action_bar_container), "mBackground");
        assertEquals(Color.parseColor("#1B5E20"), bar.getColor());
        // The session ID must never appear in Retrofit's log output.
        assertFalse(ShadowLog.getLogsForTag("Retrofit").stream().anyMatch(log -> log.msg.contains(sessionID())));
    }

    @Test
    public void resumingValidatesTheSavedSessionOfThatShopAndReplacesAnUnknownOne() throws Exception {
        StoreList list = launch();
        open(list, 0);
        String first = sessionID();

        // Reopening the same shop keeps the count at one: the saved session is validated, not
        // replaced.
        StoreActivity resumed = open(list, 0).get();
        assertEquals(1, server.sessions.size());
        assertTrue(shadowOf(webView(resumed)).getLastLoadedUrl().endsWith("?session=" + first));

        // With the map emptied, the server answers the validation with 401, so the next open has
        // to post a new session.
        server.sessions.clear();
        StoreActivity renewed = open(list, 0).get();
        assertEquals(1, server.sessions.size());
        assertNotEquals(first, sessionID());
        assertTrue(shadowOf(webView(renewed)).getLastLoadedUrl().endsWith("?session=" + sessionID()));

        // The saved session belongs to harbour-street, and the server answers 401 when the path's
        // shop differs, so greenfield gets a session of its own.
        StoreActivity other = open(list, 1).get();
        assertEquals("greenfield", server.sessions.get(sessionID()).shop);
        assertTrue(shadowOf(webView(other)).getLastLoadedUrl().endsWith("/shops/greenfield/?session=" + sessionID()));
    }

    @Test
    public void withNoSessionToHaveItToastsAndSignsOut() throws Exception {
        // "closed" is not a shop in the data file, so the server answers 404 for its session path,
        // and "stale" is not a known session either.
        prefs(StoreList.PREFS_SELECTED_STORE).edit().putString(StoreList.PREFS_SELECTED_STORE_ID, "closed").commit();
        session().edit().putString(StoreActivity.PREFS_SESSION_ID, "stale")
                .putString(StoreActivity.PREFS_SESSION_URL, "http://127.0.0.1/signin")
                .putString(StoreActivity.PREFS_STORE_ID, "closed").commit();

        // The saved selection makes the launch start the store screen at once, so its intent is
        // taken from the started activities.
        StoreActivity store = start(shadowOf(launch()).getNextStartedActivity()).get();

        assertEquals("Error loading store!", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs(StoreList.PREFS_SELECTED_STORE).getAll().isEmpty());
        // Both preference files are cleared, so the next launch shows the list again rather than
        // reopening "closed".
        assertTrue(session().getAll().isEmpty());
        assertEquals(StoreList.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeLinksCarryTheSessionAndOtherLinksOpenInTheBrowser() throws Exception {
        StoreActivity store = open(launch(), 0).get();
        WebView web = webView(store);
        ShadowWebView shadow = shadowOf(web);
        // ".../shops/harbour-street/?session=ID" becomes ".../shops/harbour-street/cart", a link
        // within the shop.
        String cart = shadow.getLastLoadedUrl().replaceFirst("\\?.*", "cart");

        // A link within the shop is loaded by the WebView itself, with the session in the
        // Authorization header.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, cart));
        assertEquals(cart, shadow.getLastLoadedUrl());
        assertEquals("MYFOODLINK app_id=\"myfoodlink-android\", session_id=\"" + sessionID() + "\"",
                shadow.getLastAdditionalHttpHeaders().get("Authorization"));
        // A link to another host is still reported as handled, but the WebView's last URL stays
        // the cart and a VIEW intent goes to the browser instead.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/cart"));
        assertEquals(cart, shadow.getLastLoadedUrl());
        Intent browser = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://elsewhere.example/cart"), browser.getData());
    }

    @Test
    public void theJavascriptBridgeSetsTheTitleAndSignsOut() throws Exception {
        StoreActivity store = open(launch(), 0).get();
        // The object registered under "Android" is the activity itself, so the bridge calls act on
        // this screen.
        StoreActivity bridge = (StoreActivity) shadowOf(webView(store)).getJavascriptInterface("Android");

        // the page calls the bridge on a thread of its own
        FutureTask<Void> call = new FutureTask<Void>(() -> bridge.setTitleText("Checkout"), null);
        new Thread(call).start();
        // get blocks until the thread has run the call, and idling the main looper then runs
        // whatever the call posted there before the title is checked.
        call.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Checkout", store.getTitle());

        bridge.signOut();
        assertTrue(prefs(StoreList.PREFS_SELECTED_STORE).getAll().isEmpty());
        assertTrue(session().getAll().isEmpty());
        Intent next = shadowOf(store).getNextStartedActivity();
        assertEquals(StoreList.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP must be set on the intent back to the list.
        assertNotEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void backGoesBackInTheWebViewThenLeavesAndTheStateIsKept() throws Exception {
        ActivityController<StoreActivity> controller = open(launch(), 0);
        StoreActivity store = controller.get();
        ShadowWebView web = shadowOf(webView(store));
        String page = web.getLastLoadedUrl();
        String cart = page.replaceFirst("\\?.*", "cart");
        // Two history entries, page then cart, give back navigation one step to take before the
        // screen leaves.
        web.pushEntryToHistory(page);
        web.pushEntryToHistory(cart);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);

        StoreList.resources = null; // the process was killed, and Android restores this screen alone
        StoreActivity restored = Robolectric.buildActivity(StoreActivity.class, store.getIntent()).setup(state).get();
        // The restored WebView is at cart, the last history entry, rather than reloading the page.
        assertEquals(cart, webView(restored).getUrl());
        // Restoring adds no session to the server.
        assertEquals(1, server.sessions.size());
        assertTrue(shadowOf(webView(restored)).getWebViewClient().shouldOverrideUrlLoading(webView(restored), cart));

        // The first back returns to the earlier entry; the second, with no history left, finishes
        // the activity.
        restored.onBackPressed();
        assertEquals(page, webView(restored).getUrl());
        assertFalse(restored.isFinishing());
        restored.onBackPressed();
        assertTrue(restored.isFinishing());
    }

    @Test
    public void verifySessionWithURLCallsBackWithTheSessionOrAFailure() throws Exception {
        StoreList list = launch();
        // The shop's session URL is the server's base plus "v1/shops/harbour-street/session".
        String url = ((ShopModel) rows(list).getItem(0)).urls.session.toString();
        open(list, 0);
        // Slot 0 takes a success and slot 1 a failure; a final array lets the anonymous callback
        // write to them.
        final Object[] answers = new Object[2];
        Callback<SessionModel> callback = new Callback<SessionModel>() {
            @Override
            public void success(SessionModel sessionModel, Response response) {
                answers[0] = sessionModel;
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                answers[1] = retrofitError;
            }
        };

        // A known session ID of the same shop makes the server answer 200 with that session.
        NetworkManager.verifySessionWithURL(url, sessionID(), callback);
        waitFor(() -> answers[0] != null);
        assertEquals(sessionID(), ((SessionModel) answers[0]).sessionID);

        // An ID the server never gave out gets 401, which reaches failure with that status on the
        // response.
        NetworkManager.verifySessionWithURL(url, "unknown", callback);
        waitFor(() -> answers[1] != null);
        assertEquals(401, ((RetrofitError) answers[1]).getResponse().getStatus());
    }
}
