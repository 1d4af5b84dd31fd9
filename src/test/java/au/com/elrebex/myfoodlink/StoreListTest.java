/*
 * Tests StoreList, the launch screen that fetches the shop config from the local server and lists
 * the shops by name. It covers the list order, the toast when the config call fails, a config with
 * one shop that opens that shop at once, and the intent extras and saved selection written on a
 * tap. It also covers a saved selection that reopens its store without animation, and the settings
 * item that opens the browser.
 */
package au.com.elrebex.myfoodlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Menu;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class StoreListTest extends WithServer {
    @Test
    public void launchShowsTheShopsOfTheConfigByName() throws Exception {
        ListAdapter rows = rows(launch());

        // The server keeps shops in a LinkedHashMap and lists them in that order, so the rows
        // follow the data file.
        assertEquals(3, rows.getCount());
        assertEquals("Harbour Street Grocer", rows.getItem(0).toString());
        assertEquals("Greenfield Organics", rows.getItem(1).toString());
        assertEquals("Corner Fresh Market", rows.getItem(2).toString());
    }

    @Test
    public void aFailedConfigCallToasts() throws Exception {
        // With the server stopped, the config call fails, and launch returns once the toast
        // appears.
        server.stop();
        launch();

        assertEquals("Error loading stores!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aConfigWithOneShopOpensItAtOnceAndSavesIt() throws Exception {
        // The default server is replaced by one whose data file holds only "solo".
        server.stop();
        Path shops = Files.createTempFile("shops", ".json");
        Files.write(shops, "[{\"id\": \"solo\", \"name\": \"Solo Shop\", \"theme\": {\"navigation_b_g\": \"#000000\", \"navigation_f_g\": \"#FFFFFF\"}}]"
                .getBytes(StandardCharsets.UTF_8));
        // startServer also points the endpoint property at the new server before the launch.
        startServer(shops.toString());

        // With a single shop no tap is needed: the launch itself starts the store.
        Intent intent = shadowOf(launch()).getNextStartedActivity();

        assertEquals("solo", intent.getStringExtra(StoreList.EXTRA_SHOP_ID));
        assertEquals("solo", prefs(StoreList.PREFS_SELECTED_STORE).getString(StoreList.PREFS_SELECTED_STORE_ID, null));
    }

    @Test
    public void tappingAShopStartsItsStoreAndSavesTheSelection() throws Exception {
        Intent intent = tap(launch(), 1);

        assertEquals(StoreActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("greenfield", intent.getStringExtra(StoreList.EXTRA_SHOP_ID));
        // Foreground and background come from the shop's theme colours in the data file.
        assertEquals("#212121", intent.getStringExtra(StoreList.EXTRA_SHOP_FG));
        assertEquals("#8BC34A", intent.getStringExtra(StoreList.EXTRA_SHOP_BG));
        assertEquals("Greenfield Organics", intent.getStringExtra(StoreList.EXTRA_SHOP_TITLE));
        // No token is registered in these tests, so the extra is the empty string.
        assertEquals("", intent.getStringExtra(StoreList.EXTRA_PUSH_TOKEN));
        // A tap starts the store with animation; only a saved selection suppresses it.
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION);
        SharedPreferences selected = prefs(StoreList.PREFS_SELECTED_STORE);
        assertEquals("greenfield", selected.getString(StoreList.PREFS_SELECTED_STORE_ID, null));
        assertEquals("Greenfield Organics", selected.getString(StoreList.PREFS_SELECTED_STORE_TITLE, null));
        assertEquals("#212121", selected.getString(StoreList.PREFS_SELECTED_STORE_FG, null));
        assertEquals("#8BC34A", selected.getString(StoreList.PREFS_SELECTED_STORE_BG, null));
    }

    @Test
    public void aSavedSelectionReopensThatStoreWithoutAnimation() throws Exception {
        // No foreground colour is saved, so the reopen is checked only on the values that were.
        prefs(StoreList.PREFS_SELECTED_STORE).edit()
                .putString(StoreList.PREFS_SELECTED_STORE_ID, "corner-fresh")
                .putString(StoreList.PREFS_SELECTED_STORE_TITLE, "Corner Fresh Market")
                .putString(StoreList.PREFS_SELECTED_STORE_BG, "#C62828")
                .commit();

        Intent intent = shadowOf(launch()).getNextStartedActivity();

        assertEquals("corner-fresh", intent.getStringExtra(StoreList.EXTRA_SHOP_ID));
        assertEquals("Corner Fresh Market", intent.getStringExtra(StoreList.EXTRA_SHOP_TITLE));
        assertEquals("#C62828", intent.getStringExtra(StoreList.EXTRA_SHOP_BG));
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    @Test
    public void theSettingsItemOpensTheBrowserAtTheSite() throws Exception {
        StoreList list = launch();
        // A RoboMenu filled by onCreateOptionsMenu supplies the settings item to select.
        Menu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        Intent intent = shadowOf(list).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://www.shopapp.example"), intent.getData());
    }
}
