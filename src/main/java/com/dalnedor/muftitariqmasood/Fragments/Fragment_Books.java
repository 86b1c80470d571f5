/*
 * Shows a list of three books and downloads the tapped one as a PDF, reporting progress in a
 * system notification. onCreateView wires each row to downloadNew and sets up the shared Fetch
 * instance, so it must run before any download starts. downloadNew checks the storage-write
 * permission, asking for it and returning if it is missing. Once permission is granted, it posts
 * an ongoing notification, enqueues the request (retrying once under a shorter timestamped name)
 * and registers a listener that rewrites that same notification by id until the download finishes
 * or fails. The fetch, notification and thisActivity fields are shared by every download started
 * from this fragment.
 */
package com.dalnedor.muftitariqmasood.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tonyodev.fetch.Fetch;
import com.tonyodev.fetch.listener.FetchListener;
import com.tonyodev.fetch.request.Request;
import com.dalnedor.muftitariqmasood.Helper;
import com.dalnedor.muftitariqmasood.MainActivity;
import com.dalnedor.muftitariqmasood.R;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class Fragment_Books extends Fragment {
    /**
     * Only this link is re-encoded in onCreateView; link2 and link3 are passed to the downloader
     * exactly as written.
     */
    String link1 = "https://www.bookshelf.example/AikSeZayedShadiPart1.pdf" ;
    String link2 =  "https://www.bookshelf.example/AikSeZayedShadiPart2.pdf";
    String link3 =  "https://www.bookshelf.example/FamilyPlanning.pdf";
    private Fetch fetch;
    /**
     * Holds the most recently built notification; each download and every progress update
     * overwrites it, so it reflects whichever download posted last.
     */
    Notification notification;
    /**
     * Filled on the first downloadNew call and reused afterwards, including by
     * onRequestPermissionsResult, which runs only after downloadNew has requested permission.
     */
    private Activity thisActivity = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_books,null);
        try {
            URL url = new URL(link1);
            // Rebuilding through the multi-argument URI constructor quotes characters not legal in
            // a URI, and toASCIIString also percent-encodes non-ASCII ones; on any exception link1
            // keeps its original value.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            link1 = uri.toASCIIString() ;
        } catch (Exception e) {

        }
        LinearLayout ll1 = view.findViewById(R.id.ll_book1);
        LinearLayout ll2 = view.findViewById(R.id.ll_book2);
        LinearLayout ll3 = view.findViewById(R.id.ll_book3);
        ll1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The book title from resources becomes both the notification text and the base of
                // the saved file name.
                downloadNew(link1 , getResources().getString(R.string.book_download1)) ;
            }
        });
        ll2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadNew(link2 , getResources().getString(R.string.book_download2)) ;
            }
        });
        ll3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadNew(link3 , getResources().getString(R.string.book_download3)) ;
            }
        });

        // fetch thing
        fetch = Fetch.getInstance(getActivity());
        // Settings go to the application context and allow up to three downloads at once with
        // logging on.
        new Fetch.Settings(getActivity().getApplicationContext())
                .setAllowedNetwork(200)
                .enableLogging(true)
                .setConcurrentDownloadsLimit(3)
                .apply();

        return view ;
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Only code 11111, the one downloadNew passes to requestPermissions, is handled; other
        // codes are ignored.
        switch (requestCode) {
            case 11111: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    Toast.makeText(thisActivity.getApplicationContext(),"Please Press Download Again", Toast.LENGTH_SHORT).show();

                } else {
                    // permission denied
                    Toast.makeText(thisActivity.getApplicationContext(),"Permission Denied :(", Toast.LENGTH_SHORT).show();
                }
                // A grant does not resume the download; the user has to tap the book again.
                return;
            }
        }
    }
    public void downloadNew(final String link, final String originalName) {
        Log.e("err" , "download link is  > " + link) ;
        // Cached once, so later calls and the permission callback use the same Activity.
        if (thisActivity == null)
            thisActivity = getActivity();
        //file permission
        if (ContextCompat.checkSelfPermission(thisActivity.getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            //Request the permission
            requestPermissions( new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    11111);//Any number

            // Nothing is queued while permission is pending; the download starts only on a later
            // tap.
            return;
        }

        try {
            Toast.makeText(thisActivity, "Starting Download", Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            e.printStackTrace();
        }

        //actual file download code.
        Random r = new Random() ;
        // Any int, negative included, serves as the notification id, so each download gets its own
        // notification that all later updates replace.
        final int notif_id = r.nextInt() ;

        // Every dot is removed from the title, e.g. "Vol. 2" becomes "Vol 2", so the dot before
        // the appended "pdf" extension is the only dot in the file name.
        final String name = originalName.replaceAll("\\." , "") ;
        Log.e("err" , "name is " + name) ;
        final String newName ;
        // Only the retry file name uses the shortened form: a 25-character title keeps its first
        // 18 characters, while shorter titles pass through unchanged.
        if(name.length() > 18 ){
            newName = name.substring(0,18) ;
        }else{
            newName = name ;
        }
        Log.e("err" , "new name is " + newName) ;

        //initialize notification ;
        final NotificationManager notificationManager = (NotificationManager) thisActivity.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26, so older versions skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("MTM_ID", "MTM", importance);
            try {
                notificationManager.createNotificationChannel(channel);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(thisActivity.getApplicationContext(), "MTM_ID");

        // Marked ongoing so it cannot be swiped away mid-download; the 0-of-100 bar stands until
        // the first listener update replaces the maximum with the total byte count.
        builder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                .setTicker("Downloading Book")
                .setContentTitle("Downloading Book")
                .setContentText(name)
                .setChannelId("MTM_ID")
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, false);

        notification = builder.build() ;
        notificationManager.notify(notif_id, notification);

        String outputDir = Helper.getOutputDir() ;
        // Stops before enqueuing when there is no usable output directory.
        if (outputDir == null || outputDir.isEmpty()){
            Toast.makeText(thisActivity, "Unable to create file for downloading :( Please check your storage !", Toast.LENGTH_SHORT).show();
            return;
        }
        Request request = new Request(link, outputDir, name + ".pdf");
        // The code treats an id of -1 as a rejected request.
        long enqueueId = fetch.enqueue(request);

        //  this is if download failed
        if (enqueueId == -1) {
            // The retry name is the truncated title plus a yyyyMMdd_HHmmss stamp, giving a name of
            // the form newName_yyyyMMdd_HHmmss.pdf.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            request = new Request(link, outputDir, newName + "_" + timeStamp + ".pdf");
            enqueueId = fetch.enqueue(request);
            // A second rejection ends the attempt: the notification turns into a dismissible
            // failure whose tap opens MainActivity.
            if (enqueueId == -1) {
                // complete failure
                builder.setProgress(0, 0, false)
                        .setSmallIcon(R.drawable.ic_cancel_black_24dp)
                        .setOngoing(false)
                        .setContentTitle("Download Failed")
                        .setContentIntent(PendingIntent.getActivity(getContext(), 0, new Intent(thisActivity, MainActivity.class), 0))
                        .setAutoCancel(true)
                        .setTicker("Download Failed");

                notification = builder.build();
                notificationManager.notify(notif_id, notification);
                return;
            }
        }
        //end of  this is if download failed
        final File file = new File(request.getFilePath());
        if (file.exists()) {
            Log.e("err", "file exists");
        } else {
            Log.e("err", "fille does not exists");
        }
        // Both intents are built before the listener is registered so the callback can reuse them
        // without touching the fragment.
        final PendingIntent open = PendingIntent.getActivity(getContext(), 0, Helper.returnPDFOpenIntent(file, thisActivity), 0);
        final PendingIntent openFail = PendingIntent.getActivity(getContext(), 0, new Intent(thisActivity, MainActivity.class), 0);

        // Captured in a final local so the anonymous listener can compare it against incoming
        // update ids.
        final long downloadId = enqueueId;
        // Each download adds its own listener, and every listener sees every download's updates,
        // so each one acts only on updates whose id matches its own downloadId.
        fetch.addFetchListener(new FetchListener() {
            @Override
            public void onUpdate(long id, int status, int progress, long downloadedBytes, long totalBytes, int error) {
                if (downloadId == id && status == Fetch.STATUS_DOWNLOADING) {

                    // The bar uses raw byte counts: with 5,000,000 total and 1,250,000 downloaded
                    // it shows one quarter full.
                    builder.setProgress((int) totalBytes, (int) downloadedBytes, false);
                    notification = builder.build();
                    notificationManager.notify(notif_id, notification);

                    Log.e("err", downloadedBytes + " / " + totalBytes + "==========" + progress);
                } else if (downloadId == id && status == Fetch.STATUS_DONE) {
                    Log.e("err", "status done");
                    // If configuring the completion notification throws, the fallback repeats it
                    // with an extra hint about needing a PDF viewer.
                    try {
                        builder.setProgress(0, 0, false)
                                .setSmallIcon(R.mipmap.ico_notif)
                                .setOngoing(false)
                                .setContentTitle("Download Complete")
                                .setContentText(name)
                                .setContentIntent(open)
                                .setAutoCancel(true)
                                .setTicker("Download Complete");
                    } catch (Exception e) {
                        builder.setProgress(0, 0, false)
                                .setSmallIcon(R.mipmap.ico_notif)
                                .setOngoing(false)
                                .setContentTitle("Download Complete")
                                .setContentText(name + "\nMake sure you have a pdf viewer to open this file")
                                .setContentIntent(open)
                                .setAutoCancel(true)
                                .setTicker("Download Complete");
                    }
                    // Posting under notif_id replaces the progress notification instead of adding
                    // a second one.
                    notification = builder.build();
                    notificationManager.notify(notif_id, notification);

                    // rescan the downloaded file
                    Helper.scanFile(file,thisActivity);
                    // Removing itself stops callbacks for a finished download while leaving other
                    // downloads' listeners registered.
                    fetch.removeFetchListener(this);

                } else if (downloadId == id && status == Fetch.STATUS_ERROR) {
                    Log.e("err", "status ERROR");

                    // On error the notification becomes dismissible and its tap opens MainActivity
                    // instead of the file.
                    builder.setProgress(0, 0, false)
                            .setSmallIcon(R.drawable.ic_cancel_black_24dp)
                            .setOngoing(false)
                            .setContentTitle("Download Failed")
                            .setContentText(name)
                            .setContentIntent(openFail)
                            .setAutoCancel(true)
                            .setTicker("Download Failed");
                    notification = builder.build();
                    notificationManager.notify(notif_id, notification);

                    try {
                        // The partially written file is deleted; any exception is only logged so
                        // the listener still unregisters.
                        file.delete();
                    } catch (Exception es) {
                        Log.e("err", es.toString());
                    }
                    fetch.removeFetchListener(this);
                }
            }
        });
    }

}
