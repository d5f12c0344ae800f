package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the system's MediaStore provider (authority "media"), which Robolectric lacks:
 * only what Respaldo calls. Rows live in an in-memory SQLite table; each row's file is a real
 * file under external storage at relative_path/_display_name. Register it with
 * Robolectric.setupContentProvider(MediaStoreFalso.class, "media").
 */
public class MediaStoreFalso extends ContentProvider {

    SQLiteDatabase db;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE archivos (" + MediaStore.Downloads._ID + " INTEGER PRIMARY KEY, "
                + MediaStore.Downloads.DISPLAY_NAME + " TEXT, " + MediaStore.Downloads.MIME_TYPE + " TEXT, "
                + MediaStore.Downloads.RELATIVE_PATH + " TEXT)");
        return true;
    }

    @Override public Cursor query(Uri uri, String[] columnas, String donde, String[] args, String orden) {
        return db.query("archivos", columnas, donde, args, null, null, orden);
    }

    @Override public Uri insert(Uri uri, ContentValues valores) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("archivos", null, valores)));
    }

    @Override public int delete(Uri uri, String donde, String[] args) {
        archivo(uri).delete();
        return db.delete("archivos", MediaStore.Downloads._ID + " = ?", new String[]{ uri.getLastPathSegment() });
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        File f = archivo(uri);
        f.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(modo));
    }

    /** The real file of the row that the uri's last segment names. */
    File archivo(Uri uri) {
        try (Cursor c = db.query("archivos", new String[]{ MediaStore.Downloads.RELATIVE_PATH, MediaStore.Downloads.DISPLAY_NAME },
                MediaStore.Downloads._ID + " = ?", new String[]{ uri.getLastPathSegment() }, null, null, null)) {
            return c.moveToFirst()
                    ? new File(Environment.getExternalStorageDirectory(), c.getString(0) + c.getString(1))
                    : new File(Environment.getExternalStorageDirectory(), "sin-fila");
        }
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public int update(Uri uri, ContentValues valores, String donde, String[] args) { return 0; }
}
