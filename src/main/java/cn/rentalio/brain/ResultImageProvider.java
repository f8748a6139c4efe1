/*
 * Serves, read-only, the result PNGs that ResultImageExporter writes to the cache shared_results
 * folder. file maps a URI to a file only when the authority matches and the path is a single
 * 32-hex-digit .png name. openFile and query both go through it, and inserts, updates and deletes
 * throw.
 */
package cn.rentalio.brain;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class ResultImageProvider extends ContentProvider {
    public static final String AUTHORITY = "cn.rentalio.brain.results";
    @Override public boolean onCreate() { return true; }
    private File file(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        // The pattern admits no slash or dot segments, so substring(1) can only name a file
        // directly inside shared_results.
        if (!AUTHORITY.equals(uri.getAuthority()) || path == null || !path.matches("/[a-f0-9]{32}\\.png")) throw new FileNotFoundException();
        File file = new File(new File(getContext().getCacheDir(), "shared_results"), path.substring(1));
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }
    @Override public String getType(Uri uri) { return "image/png"; }
    /**
     * Only mode "r" is accepted. Any other mode, including "rw", throws FileNotFoundException.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { if (!"r".equals(mode)) throw new FileNotFoundException("Read only"); return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY); }
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
        // Returns one row, using display name and size when no columns are asked for. The display
        // name is a fixed string, not the random file name, and unknown columns get null. A
        // rejected or missing file yields null.
        try { File file = file(uri); String[] names = columns == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : columns; MatrixCursor cursor = new MatrixCursor(names); Object[] row = new Object[names.length]; for (int i = 0; i < names.length; i++) row[i] = OpenableColumns.DISPLAY_NAME.equals(names[i]) ? "轻松练脑-成绩.png" : OpenableColumns.SIZE.equals(names[i]) ? file.length() : null; cursor.addRow(row); return cursor; }
        catch (FileNotFoundException missing) { return null; }
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
