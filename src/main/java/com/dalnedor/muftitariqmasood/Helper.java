/*
 * Holds app-wide settings and file helpers that other screens share. It keeps a mutable language
 * flag and fixed service addresses. It finds or creates the download folder on external storage.
 * It builds view intents that hand a local file to another app through a content URI. It asks the
 * media scanner to index a finished file.
 */
package com.dalnedor.muftitariqmasood;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;

public class Helper {

    // "PK" shows the Urdu names; MainActivity sets it from the device's country
    public static String current_lang = "EN";

    public static String service_lectures_asc = "http://www.lectures.example/lectures_asc";
    public static String service_clips_asc = "http://www.lectures.example/clips_asc";
    public static String service_video = "http://www.lectures.example/videos";
    public static String facebook_live_link = "http://www.lectures.example/live";

    // the download folder, or "" when it can't be made
    public static String getOutputDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "MuftiTariqMasood");
        // The isDirectory check comes first because mkdirs returns false when the folder already
        // exists, which would wrongly yield "".
        if (dir.isDirectory() || dir.mkdirs())
            return dir.getAbsolutePath();
        return "";
    }

    public static Intent returnPlayingIntent(File file, Activity activity) {
        return openIntent(file, activity, "audio/mp3");
    }

    public static Intent returnPDFOpenIntent(File file, Activity activity) {
        return openIntent(file, activity, "application/pdf");
    }

    private static Intent openIntent(File file, Activity activity, String type) {
        // getUriForFile throws IllegalArgumentException when no provider with this authority
        // covers the file's path.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        // The read-grant flag lets the receiving viewer open the content URI without holding
        // storage permission itself.
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    // makes a finished download known to the device's media store
    public static void scanFile(File file, Activity activity) {
        // The null MIME type lets the scanner infer the type from the file extension, and the null
        // callback means no completion notice arrives.
        MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
    }
}
