/*
 * Checks Files' read-only content provider through the ContentResolver. A name maps to a file
 * under no_backup/PowerDrive/open in the app's data folder. The file is served with a MIME type
 * taken from its extension and an OpenableColumns row. Names that are missing, outside that folder
 * or not plain files are refused. put, uri and read are static so Example and OpenerTest write,
 * address and read files the same way.
 */
package com.renlera.powerdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Files as another app reaches it: through the ContentResolver and the manifest's authority.
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Writes a file where Files serves from, beside files/ in the app's data folder. */
    static File put(String name, String text) throws IOException {
        // The folder is a sibling of getFilesDir(), found through its parent.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(),
                "no_backup/PowerDrive/open");
        // Canonicalising resolves "..", so put("../secret") writes to no_backup/PowerDrive/secret,
        // beside the served folder, for the refusal test.
        File file = new File(dir, name).getCanonicalFile();
        // Creates the folder chain, including inner/ for a name such as "inner/x".
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(text.getBytes()); }
        return file;
    }

    static Uri uri(String name) {
        // appendPath encodes the name as one segment, so a space or slash stays inside it rather
        // than splitting the path.
        return new Uri.Builder().scheme("content").authority(Files.AUTHORITY).appendPath(name).build();
    }

    static String read(ContentResolver resolver, Uri uri) throws IOException {
        // Opens read-only and closes both the descriptor and the stream. Bytes are decoded with
        // the default charset, matching put.
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void servesAFileWithItsTypeNameAndSize() throws Exception {
        // The extension is upper case, so the MIME lookup must ignore case to give
        // application/pdf.
        put("Report.PDF", "hello");
        assertEquals("hello", read(resolver, uri("Report.PDF")));
        assertEquals("application/pdf", resolver.getType(uri("Report.PDF")));
        // Only _id is asked for, yet the test looks up DISPLAY_NAME and SIZE by name, so the row
        // must carry them anyway; 5 is the byte length of "hello".
        try (Cursor c = resolver.query(uri("Report.PDF"), new String[] {"_id"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Report.PDF", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(5, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void unknownOrMissingExtensionIsOctetStream() {
        // No extension and an unknown one both fall back to application/octet-stream.
        assertEquals("application/octet-stream", resolver.getType(uri("notes")));
        assertEquals("application/octet-stream", resolver.getType(uri("notes.zzq")));
    }

    @Test
    public void refusesWhatIsNotAPlainFileInTheFolder() throws Exception {
        put("inner/x", "in a folder");
        put("../secret", "beside the folder");
        // Each case must fail both ways. The cases are a missing file, the parent folder, a real
        // file beside the folder, and a subfolder that exists.
        for (String name : new String[] {"missing.txt", "..", "../secret", "inner"}) {
            assertThrows(name, FileNotFoundException.class, () -> resolver.openFileDescriptor(uri(name), "r"));
            assertNull(name, resolver.query(uri(name), null, null, null, null));
        }
    }

    @Test
    public void neverWritesNorChanges() throws Exception {
        File file = put("kept.txt", "kept");
        // Opening with "w" still succeeds, but the descriptor refuses writes, so write throws
        // IOException.
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri("kept.txt"), "w");
             FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            assertThrows(IOException.class, () -> out.write('x'));
        }
        ContentValues values = new ContentValues();
        values.put(OpenableColumns.DISPLAY_NAME, "other.txt");
        // Insert gives null and update and delete count 0, and the file is then checked to be
        // present and unchanged.
        assertNull(resolver.insert(uri("new.txt"), values));
        assertEquals(0, resolver.update(uri("kept.txt"), values, null, null));
        assertEquals(0, resolver.delete(uri("kept.txt"), null, null));
        assertTrue(file.isFile());
        assertEquals("kept", read(resolver, uri("kept.txt")));
    }
}
