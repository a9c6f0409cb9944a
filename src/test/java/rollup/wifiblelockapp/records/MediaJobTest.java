/*
 * Drives the media records screen: syncing lock pictures and videos from the CloudServer,
 * filtering them by device, copying them to the phone's gallery and deleting them. Each test seeds
 * files on the server and opens MediaRecordsActivity. shown() stores that activity and its list in
 * fields that showsRows, editAll and gallery all read, so it must be called before any of them.
 * gallery() waits for the edit button bar to hide, then reads every MediaStore item under
 * DCIM/Lock into a map keyed and sorted by display name.
 */
package rollup.wifiblelockapp.records;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.MediaRecordsActivity;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class MediaJobTest {
    private final AppDriver d;
    private MediaRecordsActivity screen;
    private ListView list;

    public MediaJobTest() throws Exception {
        d = new AppDriver();
    }

    private void shown(MediaRecordsActivity a) {
        screen = a;
        list = a.findViewById(R.id.animrfrecyclerview);
    }

    private void showsRows(int count) throws Exception {
        // Steps.rows subtracts the list's header and footer. The lambda yields null until the
        // count matches, and the method then passes another 50 ms before returning.
        d.waitFor(count + " rows", 10000, () -> Steps.rows(list) == count ? true : null);
        d.pass(50);
    }

    /** Selects every row in edit mode and presses one of the edit buttons. */
    private void editAll(int button) {
        // Edit mode is switched on first; select-all and the action button are pressed only after
        // that.
        d.click(R.id.btn_edit);
        d.click(R.id.button_all);
        d.click(button);
    }

    /** The phone's gallery entries under DCIM/Lock: display name to content. */
    private Map<String, byte[]> gallery(Uri collection) throws Exception {
        // The button bar turning GONE marks the copy as finished. Querying earlier could read a
        // partly filled gallery.
        d.waitFor("the copy done", 5000, () -> screen.findViewById(R.id.linearlayout_button).getVisibility() == View.GONE ? true : null);
        Map<String, byte[]> found = new TreeMap<>();
        // Only items whose RELATIVE_PATH is DCIM/Lock are read, so other gallery entries never
        // count toward the sizes checked.
        try (Cursor c = screen.getContentResolver().query(collection, null, MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[]{"DCIM/Lock"}, null)) {
            while (c.moveToNext()) {
                // Each item's content URI is built from the queried collection and its _ID, so its
                // bytes can be opened.
                Uri item = ContentUris.withAppendedId(collection, c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
                try (InputStream in = screen.getContentResolver().openInputStream(item)) {
                    // A TreeMap orders entries by display name, which lets callers index values by
                    // position.
                    found.put(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)), in.readAllBytes());
                }
            }
        }
        return found;
    }

    @Test
    public void picturesSyncedFilteredCopiedToGalleryAndDeleted() throws Exception {
        CloudServer s = StandIns.server();
        // Both locks get this FEATURE_TAKE_PIC mask (b at the next steps), so each lock's files
        // take part in the sync.
        int feature = ConstantValue.FEATURE_TAKE_PIC | ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK | 1;
        CloudServer.Device a = Steps.lockOf("11200000301", "AA:BB:CC:0C:03:01", "Pic A", feature);
        // A second lock of the same owner, so the synced list spans two devices and the spinner
        // has a second device entry.
        CloudServer.Device b = s.addDevice(a.owner, "AA:BB:CC:0C:03:02", 2, "Pic B", null);
        b.feature = feature;
        // The boolean marks a video. Two pictures and one video are seeded, so the picture list
        // should show 2 rows and leave the video out.
        s.addFile(a.sn, false, new byte[]{1, 2, 3});
        s.addFile(b.sn, false, new byte[]{4, 5, 6});
        s.addFile(a.sn, true, new byte[]{7, 8, 9});
        Steps.openLock(d, "11200000301", "Pic A");
        d.click(R.id.rl_meida);
        shown(d.waitForTop(MediaRecordsActivity.class, 5000));

        Steps.pull(list);
        showsRows(2);
        Spinner spinner = screen.findViewById(R.id.spinner);
        // Three spinner entries: an all-devices entry at 0 (selecting it restores both rows), then
        // one per lock, putting the second lock at position 2.
        assertEquals(3, spinner.getCount());
        assertEquals("Pic B", spinner.getItemAtPosition(2));
        spinner.setSelection(2);
        showsRows(1);
        // Child 0 of the list is its header, so the single data row is child 1.
        assertEquals("Pic B", AppDriver.text(list.getChildAt(1), R.id.tv_dev_name));
        spinner.setSelection(0);
        showsRows(2);

        editAll(R.id.button_copy);
        Map<String, byte[]> copied = gallery(MediaStore.Images.Media.getContentUri("external"));
        assertEquals(2, copied.size());
        // The map is ordered by display name, and the first lock's file sorts before the second's,
        // so the bytes arrive in seeding order.
        assertArrayEquals(new byte[]{1, 2, 3}, copied.values().toArray(new byte[0][])[0]);
        assertArrayEquals(new byte[]{4, 5, 6}, copied.values().toArray(new byte[0][])[1]);

        editAll(R.id.button_del);
        // Delete takes effect only after the confirm dialog's right button.
        d.clickInDialog(R.id.dialog_btn_right);
        showsRows(0);
        // the server holds only what comes after: one new picture is all the next sync brings
        s.addFile(b.sn, false, new byte[]{10});
        // The pull must bring only the file added after the delete, not the deleted pictures
        // again.
        Steps.pull(list);
        showsRows(1);
    }

    /** Videos from the account page; one gone from the server is still removed from the phone. */
    @Test
    public void videosOpenedCopiedAndDeleted() throws Exception {
        CloudServer s = StandIns.server();
        CloudServer.Device a = Steps.lockOf("11200000302", "AA:BB:CC:0C:03:03", "Vid A", 1);
        // One video and one picture, so the video screen lists exactly 1 row.
        s.addFile(a.sn, true, new byte[]{7, 8, 9});
        s.addFile(a.sn, false, new byte[]{1});
        d.loginAs("11200000302", Steps.PASSWORD);
        d.click(R.id.rbtn_account);
        d.click(R.id.rl_video);
        shown(d.waitForTop(MediaRecordsActivity.class, 5000));
        assertEquals(screen.getString(R.string.video), AppDriver.text(screen.getWindow().getDecorView(), R.id.tv_title));

        Steps.pull(list);
        showsRows(1);
        // Child 1 again skips the header. The thumbnail's click sends an intent out of the app,
        // and d.outside keeps those intents with the latest last.
        list.getChildAt(1).findViewById(R.id.imageview).performClick();
        d.settle();
        Intent view = d.outside.get(d.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        // The viewer intent's data URI must serve the video's own bytes.
        try (InputStream in = screen.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(new byte[]{7, 8, 9}, in.readAllBytes());
        }

        editAll(R.id.button_copy);
        Map<String, byte[]> copied = gallery(MediaStore.Video.Media.getContentUri("external"));
        assertEquals(1, copied.size());
        assertArrayEquals(new byte[]{7, 8, 9}, copied.values().iterator().next());

        a.owner = 0; // unbound elsewhere: the server no longer knows the file for this account
        // The local row must still be cleared even though the server no longer lists the file for
        // this account.
        editAll(R.id.button_del);
        d.clickInDialog(R.id.dialog_btn_right);
        showsRows(0);
    }
}
