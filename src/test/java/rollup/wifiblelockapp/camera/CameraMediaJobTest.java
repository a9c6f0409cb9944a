/*
 * Covers two flows through a CameraLock's media pages. In the cloud album, a picture and a video
 * added to TuyaCloud are opened, and the picture's size and the video's bytes are checked. In the
 * local records, a snapshot and a recording taken from the live view are listed, opened, copied to
 * the shared gallery and deleted. Results are checked on the screens, in the MediaStore and in
 * DBUtils' media records.
 */
package rollup.wifiblelockapp.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.tuya.smart.standin.TuyaCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.TuyaCloudMediasActivity;
import rollup.wifiblelockapp.activity.TuyaMediaRecordsActivity;
import rollup.wifiblelockapp.activity.TuyaPicActivity;
import rollup.wifiblelockapp.activity.TuyaVideoActivity;
import rollup.wifiblelockapp.activity.tuyaT31.TuyaCameraT31Activity;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class CameraMediaJobTest {
    /**
     * Set by each test to a new CameraLock, whose driver c.d and device are used throughout.
     */
    private CameraLock c;

    /**
     * Encodes a w by h bitmap of one colour as a JPEG at quality 90; the sizes let the 64-wide
     * picture be told apart from the video's 32-wide thumbnail.
     */
    private static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The cloud album: a picture opens decrypted, a video decrypted and playing. */
    @Test
    public void cloudAlbum() throws Exception {
        c = new CameraLock("16000000401", "AA:BB:CC:10:04:01", CameraLock.T31);
        TuyaCloud.addAlbumPicture(c.tuyaDevId, 1, jpeg(64, 48));
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p', 1, 2, 3, 4, 5};
        TuyaCloud.addAlbumVideo(c.tuyaDevId, 2, jpeg(32, 24), clip);
        List<byte[]> played = new ArrayList<>();
        // For the data source being prepared, the provider finds the matching file in the app's
        // cache directory and records its bytes, then reports a 1000 ms clip with no preparation
        // delay. played thus holds what the video screen wrote to the cache and opened.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            for (File f : c.d.app.getCacheDir().listFiles()) {
                if (DataSource.toDataSource(f.getPath()).equals(ds)) {
                    try {
                        played.add(Files.readAllBytes(f.toPath()));
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        c.open();
        c.d.click(R.id.rl_meida);
        TuyaCloudMediasActivity album = c.d.waitForTop(TuyaCloudMediasActivity.class, 5000);
        GridView grid = album.findViewById(R.id.gridview);
        c.d.waitFor("album listed", 5000, () -> grid.getAdapter().getCount() == 2);

        grid.performItemClick(null, 1, 1); // the picture (the newest first)
        TuyaPicActivity pic = c.d.waitForTop(TuyaPicActivity.class, 5000);
        // waitFor polls until the decrypted image view has a bitmap and returns it; a width of 64
        // shows the full picture, not the 32-wide thumbnail.
        Bitmap shown = c.d.waitFor("picture decrypted", 5000, () -> {
            BitmapDrawable dr = (BitmapDrawable) ((android.widget.ImageView) pic.findViewById(R.id.decrypt_image_view)).getDrawable();
            return dr == null ? null : dr.getBitmap();
        });
        assertEquals(64, shown.getWidth());
        // Clicking the picture closes its screen and goes back to the album.
        c.d.click(R.id.decrypt_image_view);
        c.d.waitForTop(TuyaCloudMediasActivity.class, 3000);

        grid.performItemClick(null, 0, 0);
        TuyaVideoActivity video = c.d.waitForTop(TuyaVideoActivity.class, 5000);
        // The hidden progress bar marks the video as started; the first bytes the player opened
        // must equal clip.
        c.d.waitFor("video playing", 5000, () -> video.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        assertArrayEquals(clip, played.get(0));
    }

    /** Snapshots and recordings of the live view are listed, opened, copied to the gallery and deleted. */
    @Test
    public void localRecords() throws Exception {
        c = new CameraLock("16000000402", "AA:BB:CC:10:04:02", CameraLock.T31);
        c.open();
        TuyaCameraT31Activity cam = c.liveView(TuyaCameraT31Activity.class); // the page has woken the camera through the cloud
        // A snapshot is taken, then a recording is started and stopped by two clicks on rl_video,
        // each step confirmed by its toast.
        c.d.click(R.id.rl_pic);
        c.d.waitForToast(R.string.photograph_suc, 3000);
        c.d.click(R.id.rl_video);
        c.d.waitForToast(R.string.video_record_recording, 3000);
        AppDriver.passTimeGuard(TuyaCameraT31Activity.class, cam, "lastOptTimestamps");
        c.d.click(R.id.rl_video);
        c.d.waitForToast(R.string.video_record_recording_suc, 3000);
        c.d.click(com.tuya.sdk.log.R.id.btn_back);

        c.d.click(R.id.rl_meida);
        c.d.waitForTop(TuyaCloudMediasActivity.class, 5000);
        c.d.click(R.id.btn_local_media);
        TuyaMediaRecordsActivity records = c.d.waitForTop(TuyaMediaRecordsActivity.class, 5000);
        RecyclerView list = records.findViewById(R.id.animrfrecyclerview);
        // The records screen is ready when its empty view is gone and a row exists at position 1,
        // so both records are listed.
        c.d.waitFor("2 records", 5000, () -> records.findViewById(R.id.rl_no_data).getVisibility() == View.GONE
                && list.findViewHolderForAdapterPosition(1) != null);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        c.d.settle();
        // Opening a record must leave an ACTION_VIEW intent as the newest entry in c.d.outside.
        Intent view = c.d.outside.get(c.d.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());

        c.d.click(R.id.btn_edit);
        c.d.click(R.id.button_all);
        c.d.click(R.id.button_copy);
        c.d.waitForToast(R.string.to_album, 5000);
        // Copying both records puts two non-empty files under DCIM/Lock; the != check means
        // exactly one name ends in .jpg, so one picture and one video were copied.
        List<String> copied = gallery(records, MediaStore.Files.getContentUri("external"));
        assertEquals(copied.toString(), 2, copied.size());
        assertTrue(copied.toString(), copied.get(0).endsWith(".jpg") != copied.get(1).endsWith(".jpg"));

        c.d.click(R.id.btn_edit);
        c.d.click(R.id.button_all);
        c.d.click(R.id.button_del);
        c.d.clickInDialog(R.id.dialog_btn_right);
        c.d.waitFor("no records", 5000, () -> records.findViewById(R.id.rl_no_data).getVisibility() == View.VISIBLE
                || list.findViewHolderForAdapterPosition(0) == null);
        // After the delete, no media rows remain for the device, looked up by its serial number
        // with the colons removed.
        assertTrue(DBUtils.getTuyaMedias(c.d.app, c.device.sn.replace(":", "")).isEmpty());
    }

    /** The names of the non-empty gallery entries the app put under DCIM/Lock. */
    private static List<String> gallery(TuyaMediaRecordsActivity screen, Uri collection) throws Exception {
        // Selects the rows of the collection whose RELATIVE_PATH is DCIM/Lock, builds each row's
        // content URI from its _ID and reads the item. Only items with at least one byte are
        // named, so entries without content are left out. The cursor and the streams close through
        // try-with-resources.
        List<String> names = new ArrayList<>();
        try (Cursor cur = screen.getContentResolver().query(collection, null, MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[]{"DCIM/Lock"}, null)) {
            while (cur.moveToNext()) {
                Uri item = ContentUris.withAppendedId(collection, cur.getLong(cur.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
                try (InputStream in = screen.getContentResolver().openInputStream(item)) {
                    if (in.readAllBytes().length > 0) {
                        names.add(cur.getString(cur.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
                    }
                }
            }
        }
        return names;
    }
}
