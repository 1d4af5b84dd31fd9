package au.com.elrebex.myfoodlink;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import myfoodlink.MyfoodlinkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Runs the server stand-in with the shops of a data file, and drives the app's screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithServer {
    /**
     * A fresh server per test, started before each one.
     */
    MyfoodlinkServer server;

    @Before
    public void startServer() throws Exception {
        startServer("stubs/shops.json");
    }

    void startServer(String shopsFile) throws Exception {
        server = new MyfoodlinkServer(shopsFile);
        // The app takes its endpoint from this property, so it must be set before any launch.
        System.setProperty("myfoodlink.endpoint", server.endpoint());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, where the app's network callbacks land, until done. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Gives up after about 1000 rounds of 10 ms without failing; the asserts that follow
        // report the timeout.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static ListAdapter rows(StoreList list) {
        return ((ListView) list.findViewById(R.id.store_list_view)).getAdapter();
    }

    static WebView webView(StoreActivity store) {
        return (WebView) store.findViewById(R.id.webview);
    }

    static SharedPreferences prefs(String name) {
        // The name is the package with the given name appended with no separator, e.g.
        // "au.com.elrebex.myfoodlinkStoreList"; mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("au.com.elrebex.myfoodlink" + name, 0);
    }

    /** Launches StoreList and waits until the config call has answered. */
    static StoreList launch() throws Exception {
        StoreList list = Robolectric.buildActivity(StoreList.class).setup().get();
        waitFor(() -> rows(list) != null || ShadowToast.getLatestToast() != null);
        return list;
    }

    /** Taps a shop in the list: the intent that it starts. */
    static Intent tap(StoreList list, int position) {
        shadowOf((ListView) list.findViewById(R.id.store_list_view)).performItemClick(position);
        // Null when the tap started nothing.
        return shadowOf(list).getNextStartedActivity();
    }

    /** Taps a shop in the list and opens the store screen that it starts. */
    static ActivityController<StoreActivity> open(StoreList list, int position) throws Exception {
        return start(tap(list, position));
    }

    /** Starts the store screen as Android would for the intent, and waits until it has loaded a page or failed. */
    static ActivityController<StoreActivity> start(Intent intent) throws Exception {
        ActivityController<StoreActivity> store = Robolectric.buildActivity(StoreActivity.class, intent).setup();
        waitFor(() -> shadowOf(webView(store.get())).getLastLoadedUrl() != null || ShadowToast.getLatestToast() != null);
        return store;
    }
}
