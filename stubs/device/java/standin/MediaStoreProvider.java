/*
 * Stand-in for the device's media store (Robolectric's device has none): the images provider
 * over a folder of image files. The folder is read once, when the provider is created, so rows of
 * files deleted later stay, as in a media store that has not rescanned yet.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    /** The folder whose image files (in sub-folders, the albums) the provider lists. */
    public static File root;

    private static final List<String> COLUMNS = Arrays.asList(MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED);

    private final List<Object[]> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        scan(root);
        return true;
    }

    private void scan(File folder) {
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
            } else if (file.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif)")) {
                rows.add(new Object[]{(long) rows.size() + 1, file.getName(), file.getPath(),
                        folder.getName(), file.lastModified() / 1000});
            }
        }
    }

    /** Answers a selection of the form "column =?" (or none) and a sort order "column [ASC|DESC]". */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows) {
            if (selection == null || String.valueOf(row[COLUMNS.indexOf(selection.split("=")[0].trim())]).equals(selectionArgs[0])) {
                result.add(row);
            }
        }
        if (sortOrder != null) {
            String[] order = sortOrder.trim().split("\\s+");
            final int column = COLUMNS.indexOf(order[0]);
            Comparator<Object[]> comparator = new Comparator<Object[]>() {
                @Override
                public int compare(Object[] a, Object[] b) {
                    return ((Comparable) a[column]).compareTo(b[column]);
                }
            };
            result.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? comparator.reversed() : comparator);
        }
        String[] columns = projection != null ? projection : COLUMNS.toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : result) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row[COLUMNS.indexOf(columns[i])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/image";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only media store");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only media store");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only media store");
    }
}
