/*
 * Shows the list of shops from the server config and opens the chosen one in StoreActivity,
 * passing the shop id, colours, title and push token as intent extras. On start it reopens the
 * last shop saved in the selected-store prefs without animation, while the config request is still
 * running. If Play Services is available, it loads the push registration id, which is stored
 * together with the app version code, and registers in the background when none is valid.
 * StoreActivity.signOut clears the selected-store prefs, which ends the automatic reopening.
 */
package au.com.elrebex.myfoodlink;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import au.com.elrebex.myfoodlink.model.ConfigModel;
import au.com.elrebex.myfoodlink.model.ShopModel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StoreList extends ActionBarActivity {
    /**
     * The EXTRA_ keys name the intent extras that StoreActivity reads in its onCreate.
     */
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_SHOP_ID = "au.com.elrebex.myfoodlink.SHOP_ID";
    public static final String EXTRA_SHOP_FG = "au.com.elrebex.myfoodlink.SHOP_BG";
    public static final String EXTRA_SHOP_BG = "au.com.elrebex.myfoodlink.SHOP_FG";
    public static final String EXTRA_SHOP_TITLE = "au.com.elrebex.myfoodlink.SHOP_TITLE";
    public static final String EXTRA_PUSH_TOKEN = "au.com.elrebex.myfoodlink.PUSH_TOKEN";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * The prefs file is package name plus this suffix, and the keys below are stored in it.
     * showShop writes it only when saveInSettings is true.
     */
    public static final String PREFS_SELECTED_STORE = ".SelectedStore";
    public static final String PREFS_SELECTED_STORE_ID = "id";
    public static final String PREFS_SELECTED_STORE_FG = "foregroundColor";
    public static final String PREFS_SELECTED_STORE_BG = "backgroundColor";
    public static final String PREFS_SELECTED_STORE_TITLE = "title";

    AtomicInteger msgId = new AtomicInteger();
    Context context;

    /**
     * Empty when no valid id is stored. registerInBackground sets it after registration succeeds.
     */
    String regid;

    /**
     * Read by NetworkManager.getAuthorizationHeader to get the app id, so it must be set before
     * any request is sent.
     */
    static Resources resources;

    static final String TAG = "Myfoodlink";

    GoogleCloudMessaging gcm;
    SharedPreferences prefs;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Request code passed to the Play Services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();
        resources = getResources();

        // If Play Services is missing, gcm stays null and no registration is tried.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(context);

            // An empty id means nothing is stored, or it was stored under a different app version.
            // Either way the device registers again.
            if (regid.isEmpty()) {
                registerInBackground();
            } else {
                Log.i(TAG, "Push token is " + regid);
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }

        setContentView(R.layout.activity_store_list);
        final ListView listView = (ListView) findViewById(R.id.store_list_view);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The items come from the ArrayAdapter built from the config, so each one is a
                // ShopModel.
                ShopModel s = (ShopModel) parent.getItemAtPosition(position);
                System.out.println("Selected " + s.name);

                String shopID = s.id;
                String navigationFG  = s.theme.navigationFG;
                String navigationBG = s.theme.navigationBG;
                String name = s.name;

                // A shop the user taps is saved for next time and opened with the normal
                // animation.
                showShop(shopID, navigationFG, navigationBG, name, true, true);
            }
        });

        Callback<ConfigModel> callback = new Callback<ConfigModel>() {
            @Override
            public void success(ConfigModel configModel, Response response) {
                System.out.println("Woo");
                ShopModel[] shops = configModel.shops;

                // ArrayAdapter shows each shop using its toString() in a plain one-line row.
                ArrayAdapter<ShopModel> adapter =
                        new ArrayAdapter<ShopModel>(StoreList.this, android.R.layout.simple_list_item_1,
                                shops);

                // With exactly one shop it is opened straight away, saved but not animated. The
                // list is still filled, so it shows when the user comes back.
                if(shops.length == 1) {
                    showShop(shops[0], true, false);
                }

                listView.setAdapter(adapter);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Toast.makeText(context, "Error loading stores!", Toast.LENGTH_SHORT).show();
            }
        };

        // Fetches the shop config without a session id. Retrofit delivers the callback on the main
        // thread, after the rest of onCreate has run.
        NetworkManager.getService(null).getConfig(callback);

        // reload the last opened store
        Map<String, ?> settings = getSharedPreferences(getPackageName() + PREFS_SELECTED_STORE, MODE_PRIVATE).getAll();
        // The keys exist only after a saved showShop. The stored shop opens at once, without
        // animation and without being saved again.
        if(settings.get(PREFS_SELECTED_STORE_ID) != null) {
            String id = (String)settings.get(PREFS_SELECTED_STORE_ID);
            String navigationFG = (String)settings.get(PREFS_SELECTED_STORE_FG);
            String navigationBG = (String)settings.get(PREFS_SELECTED_STORE_BG);
            String name = (String)settings.get(PREFS_SELECTED_STORE_TITLE);

            showShop(id, navigationFG, navigationBG, name, false, false);
        }
    }

    /**
     * Takes the id, colours and name from the ShopModel and its theme; shop.theme must not be
     * null.
     */
    private void showShop(ShopModel shop, boolean saveInSettings, boolean animate) {
        String shopID = shop.id;
        String navigationFG  = shop.theme.navigationFG;
        String navigationBG = shop.theme.navigationBG;
        String name = shop.name;

        showShop(shopID, navigationFG, navigationBG, name, saveInSettings, animate);
    }

    /**
     * The push token is read again on every open. It may be "" when no valid registration is
     * stored.
     */
    private void showShop(String id, String navigationFG, String navigationBG, String name, boolean saveInSettings, boolean animate) {
        Intent intent = new Intent(this, StoreActivity.class);
        intent.putExtra(EXTRA_SHOP_ID, id);
        intent.putExtra(EXTRA_SHOP_FG, navigationFG);
        intent.putExtra(EXTRA_SHOP_BG, navigationBG);
        intent.putExtra(EXTRA_SHOP_TITLE, name);
        intent.putExtra(EXTRA_PUSH_TOKEN, getRegistrationId(context));

        // Turns off the transition animation, used for automatic opens, so the list does not
        // visibly slide away.
        if (!animate)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if(saveInSettings) {
            SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + PREFS_SELECTED_STORE, MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PREFS_SELECTED_STORE_TITLE, name);
            editor.putString(PREFS_SELECTED_STORE_FG, navigationFG);
            editor.putString(PREFS_SELECTED_STORE_BG, navigationBG);
            editor.putString(PREFS_SELECTED_STORE_ID, id);
            editor.commit();
        }

        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_store_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // Opens the site in an outside browser app.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shopapp.example"));
            startActivity(browserIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false for any result other than SUCCESS. A recoverable problem shows a dialog to fix
     * it; otherwise the activity is finished. onCreate still goes on after this returns.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Never returns null. For example, an id stored under versionCode 1 gives "" once the app is
     * at versionCode 2, and the default Integer.MIN_VALUE makes an id with no stored version give
     * "" too.
     */
    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        // This file is separate from the selected-store and session prefs, so signOut does not
        // clear the push registration.
        return getSharedPreferences(getPackageName() + StoreList.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Reads versionCode from the package manager for this app's own package. NameNotFoundException
     * is rethrown unchecked.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);

            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * register is a blocking network call, so it runs in an AsyncTask instead of on the main
     * thread.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // Covers the case where gcm was never set.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // If this throws IOException, nothing is stored, so the next launch tries to
                    // register again.
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    // Persist the regID - no need to register again.
                    sendRegistrationIdToBackend();
                    // Saved with the current version code, so getRegistrationId accepts this id
                    // until the app version changes.
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Runs on the UI thread with the success or error text from doInBackground.
                Log.i(TAG, msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Only logs the id. The token reaches the server as the push token extra that StoreActivity
     * sends with createSession.
     */
    private void sendRegistrationIdToBackend() {
        Log.i(TAG, "Registration id = " + regid);
    }

    /**
     * Stores the id and the version code together, using commit.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

}
