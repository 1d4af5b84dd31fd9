/*
 * Shows one shop inside a WebView and keeps that shop's session going. On a fresh start it checks
 * the stored session if it belongs to the same shop, and otherwise creates a new one. showStore
 * then saves the session and loads the store URL. The WebViewClient keeps links to the store or
 * sign-in host inside the view, adding the Authorization header, and sends all other links to
 * another app. Pages can call setTitleText, signOut and showScanner through the "Android"
 * JavaScript bridge, and cookies are flushed on lifecycle changes and after each page load.
 */
package au.com.elrebex.myfoodlink;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import au.com.elrebex.myfoodlink.model.SessionModel;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StoreActivity extends ActionBarActivity {

    /**
     * Stays null until a session callback succeeds, and also after the activity is restored from
     * saved state, because only the WebView history is saved. Link checks fall back to the stored
     * sign-in URL while it is null.
     */
    private SessionModel session = null;

    String pushToken;

    /**
     * The prefs file is named package name plus this suffix. It holds the session id, the sign-in
     * URL and the shop id, all written in showStore and wiped in signOut.
     */
    public static final String PREFS_NAME = ".StorePreferences";
    static final String PREFS_SESSION_URL = "sessionURL";
    static final String PREFS_SESSION_ID = "sessionID";
    public static final String PREFS_STORE_ID = "storeID";

    private String storeID = null;

    /**
     * Looks the view up on every call, so it only works after setContentView.
     */
    private WebView getWebView() {
        return (WebView) findViewById(R.id.webview);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes cookies to storage before the process might be killed in the background.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CookieManager.getInstance().flush();

        // Saves the back/forward history. onCreate makes no session request when saved state
        // exists, so the page comes back only through this.
        getWebView().saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        getWebView().restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Makes cookies last across a pause. The sync manager is stopped here and started again in
        // onResume.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CookieManager.getInstance().flush();

        CookieSyncManager.getInstance().sync();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here as well as in StoreList, so the app id can be read for the Authorization header
        // whichever activity was created first in this process.
        StoreList.resources = getResources();

        Intent intent = getIntent();

        storeID = intent.getStringExtra(StoreList.EXTRA_SHOP_ID);

        setContentView(R.layout.activity_store);

        // Called before CookieManager.getInstance below, because this setting only applies when it
        // comes before the manager is first created.
        CookieManager.setAcceptFileSchemeCookies(true);

        CookieManager.getInstance().setAcceptCookie(true);
        // Must exist before getInstance is used here and in the lifecycle methods.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieSyncManager.getInstance().startSync();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            // On Lollipop and later, third-party cookies are off by default, so the store's
            // embedded content is allowed to set them.
            cookieManager.setAcceptThirdPartyCookies(getWebView(), true);
        }

        setTitle(intent.getStringExtra(StoreList.EXTRA_SHOP_TITLE));

        // JavaScript in the page sees this activity as the object "Android". Only methods marked
        // @JavascriptInterface are reachable, and they run on a WebView thread.
        getWebView().addJavascriptInterface(this, "Android");

        pushToken = intent.getStringExtra(StoreList.EXTRA_PUSH_TOKEN);

        // Color.parseColor takes strings such as "#336699" or a colour name, and throws
        // IllegalArgumentException for anything else.
        String bgColorString = intent.getStringExtra(StoreList.EXTRA_SHOP_BG);
        if (bgColorString != null) {
            int backgroundColor = Color.parseColor(bgColorString);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(backgroundColor));
        }

        WebView webView = getWebView();

        SharedPreferences settings = getSharedPreferences(getPackageName() + PREFS_NAME, MODE_PRIVATE);
        String sessionURLString = settings.getString(PREFS_SESSION_URL, null);
        String sessionIDString = settings.getString(PREFS_SESSION_ID, null);
        String shopIDString = settings.getString(PREFS_STORE_ID, null);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        String agent = webView.getSettings().getUserAgentString() + " (Myfoodlink App Android 1.0)";

        if (savedInstanceState == null) {
            // Reuses the session only when a sign-in URL is stored and the stored shop id equals
            // the opened one. For example, stored "12" and opening "12" checks the session, while
            // opening "7" makes a new one. If the check fails, a new session is created.
            if (sessionURLString != null && storeID.equals(shopIDString)) {
                // The stored session id goes into the Authorization header; validateSession sends
                // no id of its own.
                NetworkManager.getService(sessionIDString).validateSession(shopIDString, new Callback<SessionModel>() {
                    @Override
                    public void success(SessionModel sessionModel, Response response) {
                        System.out.println("Resumed Session");
                        showStore(sessionModel);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        System.out.println("Failed to reusme session");
                        createSessionAndShowPage();
                    }
                });
            } else {
                createSessionAndShowPage();
            }
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView web, String url) {
                // Links to hosts other than the store or sign-in host are handed to whatever app
                // handles them, and the WebView does not load them.
                if (!isStoreUrl(url)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                // Store links are reloaded with the current session id in the header. Before any
                // session exists, the header holds only the app id.
                String sessionID = null;

                if(session != null)
                    sessionID = session.sessionID;

                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", NetworkManager.getAuthorizationHeader(sessionID));
                web.loadUrl(url, headers);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                System.out.println("Finished loading " + url);
                // Cookies are written after every load, so a login cookie set by the page survives
                // the app being killed.
                CookieSyncManager.getInstance().sync();

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CookieManager.getInstance().flush();

                super.onPageFinished(view, url);
            }
        });

    }

    /**
     * Once a session exists, both its store URL and its sign-in URL count as store hosts. Before
     * that, only the stored sign-in URL counts.
     */
    private boolean isStoreUrl(String url) {
        String storeURL = null;
        String signInURL;
        if (session != null) {
            storeURL = session.URL.toString();
            signInURL = session.signInURL.toString();
        } else {
            signInURL = getSharedPreferences(getPackageName() + PREFS_NAME, MODE_PRIVATE).getString(PREFS_SESSION_URL, null);
        }
        return isSameHost(url, storeURL) || isSameHost(url, signInURL);
    }

    /**
     * Only the host and the scheme are compared, ignoring case. Path and port do not matter. The
     * same host with http against https gives false, and a URL with no host, such as a mailto
     * link, gives false.
     */
    private static boolean isSameHost(String url, String reference) {
        if (url == null || reference == null) return false;
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(reference);
        return target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme());
    }

    /**
     * When session creation fails, signOut clears both prefs files and goes back to StoreList.
     */
    private void createSessionAndShowPage() {
        Callback<SessionModel> callback = new Callback<SessionModel>() {
            @Override
            public void success(SessionModel sessionModel, Response response) {
                System.out.println("Got a session!");
                showStore(sessionModel);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                System.out.println("Failed to create session! " + retrofitError.toString());
                Toast.makeText(getApplicationContext(), "Error loading store!", Toast.LENGTH_SHORT).show();
                signOut();
            }
        };

        // A non-null token picks the form-encoded overload, which registers the device for push
        // with "android" as its platform.
        if (pushToken != null) {
            Log.i(StoreList.TAG, "Got a push token; including it with login.");
            NetworkManager.getService(null).createSession(storeID, pushToken, "android", callback);
        } else {
            Log.i(StoreList.TAG, "No push token; signing in without it.");
            NetworkManager.getService(null).createSession(storeID, callback);
        }
    }

    /**
     * The prefs are written with commit before the page loads, so the next launch can check this
     * session. Under PREFS_SESSION_URL it stores the sign-in URL, not the store URL.
     */
    private void showStore(SessionModel sessionModel) {
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREFS_SESSION_ID, sessionModel.sessionID);
        editor.putString(PREFS_SESSION_URL, sessionModel.signInURL.toString());
        editor.putString(PREFS_STORE_ID, this.storeID);
        editor.commit();

        // Set before loadUrl, so the link checks and header logic for that load already see the
        // new session.
        session = sessionModel;
        getWebView().loadUrl(session.URL.toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is treated as handled but does nothing here.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the script by loading a javascript: URL. WebView methods must be called on the UI
     * thread.
     */
    public void callJavascript(String script) {
        getWebView().loadUrl("javascript:" + script);
    }

    @JavascriptInterface
    public void showScanner() {
    }

    @JavascriptInterface
    public void setTitleText(final String text) {
        // Bridge calls arrive on a WebView thread, and setTitle changes the UI, so it is posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTitle(text);
            }
        });
    }

    @JavascriptInterface
    public void signOut() {
        // Clearing the selected-store prefs stops StoreList from reopening this shop
        // automatically. Clearing the session prefs makes the next visit create a new session.
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + StoreList.PREFS_SELECTED_STORE, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();

        editor = getSharedPreferences(getPackageName() + PREFS_NAME, MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();

        Intent intent = new Intent(this, StoreList.class);
        // CLEAR_TOP removes this activity and any others above StoreList from the stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back moves through the web history first, and only closes the activity when there is no
        // page to go back to.
        if (getWebView().canGoBack()) {
            getWebView().goBack();
        } else {
            super.onBackPressed();
        }
    }
}
