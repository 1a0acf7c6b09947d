package com.renlera.powerdrive;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

// Hands a file served by the Files provider to whichever app the user picks to view it, granting
// read access to the content:// URI. Returns an empty string, or a message if no app can open it.
public final class Opener {
    public static String open(View v, String name) {
        Context ctx = v.getContext();
        // appendPath encodes the name as a single segment; Files decodes it and rejects names that
        // contain "/".
        Uri uri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(Files.AUTHORITY)
                .appendPath(name)
                .build();
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, Files.typeOf(name));
        // Only read access is granted, and Files opens the file read-only regardless.
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            ctx.startActivity(Intent.createChooser(view, "Open " + name));
            return "";
        } catch (ActivityNotFoundException e) {
            return "No app on this phone opens " + name + ".";
        }
    }
}
