package au.com.elrebex.myfoodlink;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the server stand-in with the shops in stubs/, then StoreList as Android launches it,
 * and what its screen shows. Kept out of the test run; run it with mvn test -Dtest=Launcher.
 */
public class Launcher extends WithServer {
    @Test
    public void start() throws Exception {
        // launch returns once the list has rows or a toast showed, so rows stay null when the
        // config call failed.
        StoreList list = launch();
        System.out.println("Title: " + list.getTitle());
        ListAdapter rows = rows(list);
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            System.out.println("Store: " + rows.getItem(i));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Without Play services shadowed, the launch shows the Google Play services dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
    }
}
