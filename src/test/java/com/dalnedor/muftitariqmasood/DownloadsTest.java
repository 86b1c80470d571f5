/*
 * Downloads from the lecture, short clip, campaign and book screens are tested end to end. Each
 * test taps a download, checks the starting toast and the progress notification, waits for the
 * completion notification and compares the saved file byte for byte with the one the local server
 * serves. Storage permission is granted first, except in the test of the permission prompt, which
 * answers the request by hand. FileProvider's cached roots are cleared before each test, and after
 * each one the Fetch listener list must be empty, so a screen that does not unregister fails the
 * test that left it.
 */
package com.dalnedor.muftitariqmasood;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;

import com.tonyodev.fetch.Fetch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadsTest extends AppTest {

    // FileProvider keeps each authority's roots for good, but every test has a storage folder of its own
    @Before
    public void forgetFileProviderRoots() {
        // Clearing the static sCache map makes the next content URI read its roots again from this
        // test's folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    // a download that has ended leaves no listener behind to hold its fragment
    @After
    public void noDownloadListenerIsLeft() {
        // Fetch.getInstance hands out one shared instance, so its listener list carries over
        // between tests; it is read by reflection as Fetch has no getter for it.
        assertTrue(ReflectionHelpers.<List<?>>getField(Fetch.getInstance(activity), "listeners").isEmpty());
    }

    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private List<Notification> notifications(String title) {
        // Every notification posted so far is scanned and kept only where EXTRA_TITLE equals
        // title; one without a title never matches, as the comparison starts from title.
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> found = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications())
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE)))
                found.add(notification);
        return found;
    }

    // taps a download and checks what it shows before the download itself runs
    private void startDownload(View button, String title) {
        button.performClick();
        // These are checked right after the click with no idle, so the click handler itself must
        // show the toast and post the progress notification with a maximum of 100; get(0) throws
        // if no notification has that title.
        assertEquals("Starting Download", ShadowToast.getTextOfLatestToast());
        Notification downloading = notifications(title).get(0);
        assertEquals(100, downloading.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    // the notifications come in no set order: their ids are random
    private List<Notification> waitForNotifications(String title, int count) throws Exception {
        // Only the title is counted, so with two downloads this waits until both completion
        // notifications exist.
        waitFor(() -> notifications(title).size() == count);
        return notifications(title);
    }

    // the saved file holds the served bytes, the notification opens it and the media scanner knows it
    private void assertSaved(Notification complete, String savedName, String servedName, String type) throws Exception {
        File saved = new File(Helper.getOutputDir(), savedName);
        // Served files live under stubs/backend/data/files; the saved name can differ from the
        // served one, as Salam.mp3 is saved as Saying Salam.mp3.
        assertArrayEquals(Files.readAllBytes(new File("stubs/backend/data/files", servedName).toPath()),
                Files.readAllBytes(saved.toPath()));
        Intent open = shadowOf(complete.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(type, open.getType());
        // The opened URI encodes spaces, so "Rights of Parents.mp3" must end it as
        // Rights%20of%20Parents.mp3; the actual URI is the message on failure.
        assertTrue(open.getDataString(), open.getDataString().endsWith("/" + savedName.replace(" ", "%20")));
        // The saved file's absolute path must be among those handed to MediaScannerConnection.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
    }

    @Test
    public void aLectureIsSavedAndASecondDownloadGetsATimestampedName() throws Exception {
        grantStorage();
        ListView list = openList(R.id.ll_lectures, 3);
        View popup = popup(list, 2);
        startDownload(popup.findViewById(R.id.ll_download), "Downloading Lecture");
        Notification first = waitForNotifications("Download Complete", 1).get(0);
        assertSaved(first, "Rights of Parents.mp3", "Rights of Parents.mp3", "audio/mp3");

        // The same button is tapped while the first file exists; Fetch.enqueue refuses a target
        // that already exists, so the second download must go to a new name.
        startDownload(popup.findViewById(R.id.ll_download), "Downloading Lecture");
        List<Notification> complete = waitForNotifications("Download Complete", 2);
        // With the first completion taken out, the one left at index 0 is the second download's.
        complete.remove(first);
        String[] names = new File(Helper.getOutputDir()).list();
        // Sorting puts "Rights of Parents.mp3" first because '.' sorts before '_', so names[1] is
        // the copy named with eight digits, an underscore and six digits.
        Arrays.sort(names);
        assertEquals(2, names.length);
        assertTrue(names[1], names[1].matches("Rights of Parents_\\d{8}_\\d{6}\\.mp3"));
        assertSaved(complete.get(0), names[1], "Rights of Parents.mp3", "audio/mp3");
    }

    @Test
    public void aShortClipIsSaved() throws Exception {
        grantStorage();
        ListView list = openList(R.id.ll_short_clips, 5);
        startDownload(popup(list, 0).findViewById(R.id.ll_download), "Downloading Lecture");
        assertSaved(waitForNotifications("Download Complete", 1).get(0), "Saying Salam.mp3", "Salam.mp3", "audio/mp3");
    }

    @Test
    public void aCampaignClipIsSaved() throws Exception {
        grantStorage();
        openCampaigns();
        ListView list = openList(R.id.ll_aadaat, 2);
        startDownload(popup(list, 0).findViewById(R.id.ll_download), "Downloading Lecture");
        assertSaved(waitForNotifications("Download Complete", 1).get(0), "Aadat No 2 Backbiting.mp3", "Aadat 2.mp3", "audio/mp3");
    }

    @Test
    public void aBookIsSaved() throws Exception {
        grantStorage();
        tap(R.id.ll_books);
        // MainActivity.books is the Books fragment the tap just made; its link1 field is pointed
        // at the local server before its download tile is tapped.
        ReflectionHelpers.setField(MainActivity.books, "link1", backend.url() + "/files/AikSeZayedShadiPart1.pdf");
        startDownload(activity.findViewById(R.id.ll_book1), "Downloading Book");
        assertSaved(waitForNotifications("Download Complete", 1).get(0), "Aik Se Zayed Shadi Part 1.pdf",
                "AikSeZayedShadiPart1.pdf", "application/pdf");
    }

    // answers the permission request as the system does
    private void answerPermissionRequest(int result) {
        // The request shows up as an activity started for result; its intent is sent back with the
        // names and results extras the system's permission screen returns, which the activity
        // turns into a permission result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        idle();
    }

    @Test
    public void withoutPermissionItIsAskedFor() throws Exception {
        ListView list = openList(R.id.ll_short_clips, 5);
        View download = popup(list, 0).findViewById(R.id.ll_download);
        // No permission was granted in this test, so the click must ask for storage and start no
        // download.
        download.performClick();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertTrue(notifications("Downloading Lecture").isEmpty());
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals("Permission Denied :(", ShadowToast.getTextOfLatestToast());

        download.performClick();
        // Granting does not resume the download: the app asks for the tile to be pressed again.
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals("Please Press Download Again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileTheServerLacksFailsAndLeavesNothing() throws Exception {
        grantStorage();
        openCampaigns();
        // The one Nekiyan clip points at a file the server does not have.
        ListView list = openList(R.id.ll_nekiyan, 1);
        startDownload(popup(list, 0).findViewById(R.id.ll_download), "Downloading Lecture");
        Notification failed = waitForNotifications("Download Failed", 1).get(0);
        assertEquals(MainActivity.class.getName(), shadowOf(failed.contentIntent).getSavedIntent().getComponent().getClassName());
        // Fetch reads the error status before it opens an output file, so no file is written.
        assertFalse(new File(Helper.getOutputDir(), "30 Nekiyan Day 1 Smiling.mp3").exists());
        assertTrue(notifications("Download Complete").isEmpty());
    }
}
