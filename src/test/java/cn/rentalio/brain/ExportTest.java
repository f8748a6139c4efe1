/*
 * Checks the file flows that pass through MainActivity: a backup exported by a save-document
 * request, a backup picked for import through the WebView's file chooser, and a result image
 * either shared through ResultImageProvider or saved into the media store. Each flow is refused
 * before consent. The image work runs on a thread named "result-image", so the tests wait for it
 * with finishThread and then read the script the activity last evaluated to see the request id,
 * action and outcome reported back to the page.
 */
package cn.rentalio.brain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Backup export and import, and the result image. */
public class ExportTest extends Host {
    @Test public void backupIsWrittenFromTheSaveResult() throws Exception {
        MainActivity activity = launch().get();
        bridge(activity, "exportData", "a/b.json", "{\"v\":1}");
        // Before consent the export starts no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
        accept(activity);
        bridge(activity, "exportData", "a/b\\c.json", "{\"v\":1}");
        ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(21, save.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        // Both the forward slash and the backslash are replaced by underscores, so the suggested
        // title holds no path separators.
        assertEquals("a_b_c.json", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        File file = File.createTempFile("backup", ".json");
        // The JSON is kept until the save result arrives and is written to whatever Uri that
        // result carries; here a plain temporary file.
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(file)));
        assertEquals("{\"v\":1}", Files.readString(file.toPath()));
    }

    @Test public void importChooserAnswersThePage() throws Exception {
        MainActivity activity = launch().get();
        List<Uri[]> answers = new ArrayList<>();
        // Before consent the chooser still claims the request but answers the page at once with
        // null, so the page is not left waiting.
        assertTrue(shadowOf(web(activity)).getWebChromeClient()
            .onShowFileChooser(web(activity), answers::add, null));
        assertNull(answers.get(0));
        assertNull(shadowOf(activity).getNextStartedActivity());
        accept(activity);
        shadowOf(web(activity)).getWebChromeClient().onShowFileChooser(web(activity), answers::add, null);
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(22, open.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        Uri picked = Uri.parse("content://picked/backup.json");
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The second callback, index 1, carries the one picked Uri as a single-element array.
        assertArrayEquals(new Uri[] {picked}, answers.get(1));
    }

    /**
     * Builds a blank RGB PNG of the given size as a data URL; its prefix "data:image/png;base64,"
     * is 22 characters, which is why the tests compare image.substring(22) against the encoded
     * bytes.
     */
    private static String png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test public void shareServesTheWrittenImage() throws Exception {
        MainActivity activity = launch().get();
        accept(activity);
        String image = png(1080, 1440);
        // An action other than share or save is refused.
        assertEquals(false, bridge(activity, "resultImage", "print", "r.png", image, "r1"));
        assertEquals(true, bridge(activity, "resultImage", "share", "my result", image, "r1"));
        // A second request made while the first one's worker thread is still running is refused.
        assertEquals(false, bridge(activity, "resultImage", "share", "my result", image, "r2"));
        finishThread("result-image");
        // The started activity is a chooser whose EXTRA_INTENT holds the actual send intent, and
        // that intent carries the image Uri as its stream.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ResultImageProvider.AUTHORITY, shared.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(shared)) {
            assertEquals(image.substring(22), Base64.getEncoder().encodeToString(in.readAllBytes()));
        }
        assertTrue(lastScript(activity).contains("request:\"r1\",action:\"share\",ok:true"));
        // The provider reaches nothing but its own 32-hex names.
        try {
            // A path that tries to climb out of the provider's directory is rejected with
            // FileNotFoundException.
            activity.getContentResolver().openInputStream(
                Uri.parse("content://" + ResultImageProvider.AUTHORITY + "/../shared_prefs/a.png"));
            fail();
        } catch (FileNotFoundException expected) { }
        // A picture of the wrong size is refused with an event.
        bridge(activity, "resultImage", "share", "x", png(100, 100), "r3");
        finishThread("result-image");
        assertTrue(lastScript(activity).contains("request:\"r3\",action:\"share\",ok:false"));
    }

    /** Plays the phone's media store: rows in memory, bytes in files. */
    public static class Media extends ContentProvider {
        /**
         * Static lists, so the test can read what the provider stored without having a reference
         * to the instance.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        static final List<File> files = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Stores a copy of the values and returns an id equal to the row's index, so the first
         * insert gets id 0.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Merges the new values into the row whose index is the Uri's id, which is how the
            // IS_PENDING flag gets cleared after the bytes are written.
            rows.get((int) ContentUris.parseId(uri)).putAll(values);
            return 1;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Each open makes a fresh temporary file and records it, so files.get(0) is the file
            // written by the first open.
            try {
                File file = File.createTempFile("media", ".png");
                files.add(file);
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            } catch (java.io.IOException e) { throw new FileNotFoundException(); }
        }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] c, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
    }

    @Test public void saveWritesTheGalleryRow() throws Exception {
        // Registers Media under the "media" authority, the one MediaStore uses, so the app's
        // gallery writes land in this class.
        Robolectric.setupContentProvider(Media.class, "media");
        MainActivity activity = launch().get();
        accept(activity);
        String image = png(1080, 1440);
        assertEquals(true, bridge(activity, "resultImage", "save", "my result.png", image, "s1"));
        finishThread("result-image");
        ContentValues row = Media.rows.get(0);
        // The space in the requested name becomes an underscore in the stored display name.
        assertEquals("my_result.png", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // IS_PENDING read back as 0 shows the row was finished by a later update after its bytes
        // were written.
        assertEquals(0, (int) row.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertEquals(image.substring(22),
            Base64.getEncoder().encodeToString(Files.readAllBytes(Media.files.get(0).toPath())));
        assertTrue(lastScript(activity).contains("request:\"s1\",action:\"save\",ok:true"));
    }
}
