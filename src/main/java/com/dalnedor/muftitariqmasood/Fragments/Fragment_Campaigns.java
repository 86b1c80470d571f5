/*
 * Loads a JSON list of lecture entries from a web service with Ion, spreads each entry's fields
 * across eight parallel lists in reverse of the server order, and then hides the list until the
 * user taps one of three campaign panels. Each tap filters the full lists into the "found" lists
 * by a fixed substring, and the adapter reads only the found lists, so a row position is the same
 * index in every found list. Tapping a row opens a bottom popup with play, share and download
 * actions. Download checks the storage permission, enqueues the file with Fetch and tracks it in a
 * notification through a listener that removes itself when the download finishes or fails.
 * Pull-to-refresh clears both sets of lists and fetches again.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.tonyodev.fetch.Fetch;
import com.tonyodev.fetch.listener.FetchListener;
import com.tonyodev.fetch.request.Request;
import com.dalnedor.muftitariqmasood.Helper;
import com.dalnedor.muftitariqmasood.MainActivity;
import com.dalnedor.muftitariqmasood.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_Campaigns extends Fragment {
    ListView listView ;
    LinearLayout ll_aadaat, ll_gunah, ll_nekiyan;
    MyAdapter adapter;
    private Fetch fetch;
    private String nametosend;
    PopupWindow popupWindow = null;
    TextView textview_alert, tv_header;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Full parallel lists: index i in all eight describes one entry. Only parseJSON fills them and
     * only clearLists empties them, which keeps their lengths equal.
     */
    List<String> list_bayan_id = new ArrayList<>();
    List<String> list_date = new ArrayList<>();
    List<String> list_type = new ArrayList<>();
    List<String> list_name = new ArrayList<>();
    List<String> list_urdu_name = new ArrayList<>();
    List<String> list_download_link = new ArrayList<>();
    List<String> list_category = new ArrayList<>();
    List<String> list_duration = new ArrayList<>();

    /**
     * Filtered parallel lists shown by MyAdapter. A ListView position indexes these lists, not the
     * full ones.
     */
    List<String> list_bayan_id_found = new ArrayList<>();
    List<String> list_date_found = new ArrayList<>();
    List<String> list_type_found = new ArrayList<>();
    List<String> list_name_found = new ArrayList<>();
    List<String> list_urdu_name_found = new ArrayList<>();
    List<String> list_download_link_found = new ArrayList<>();
    List<String> list_category_found = new ArrayList<>();
    List<String> list_duration_found = new ArrayList<>();
    /**
     * Holds the last notification built by any download, so it is overwritten whenever any active
     * download posts an update.
     */
    Notification notification;
    /**
     * Cached in onViewCreated; downloadNew and callServiceToFetchContent refill it from
     * getActivity when it is still null.
     */
    public Activity thisActivity = null;//// Activity Of the APP

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        thisActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_campaigns, null);

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_container);

        textview_alert = (TextView) rootView.findViewById(R.id.textview_alert);
        tv_header = (TextView) rootView.findViewById(R.id.tv_header);
        listView = (ListView) rootView.findViewById(R.id.listview);

        ll_aadaat = rootView.findViewById(R.id.ll_aadaat);
        ll_gunah = rootView.findViewById(R.id.ll_gunah);
        ll_nekiyan = rootView.findViewById(R.id.ll_nekiyan);

        // List view Finished
        adapter = new MyAdapter(getActivity());
        listView.setAdapter(adapter);


        // The lists are fields, so they survive when the same fragment instance creates its view
        // again; a non-empty list skips a second request. Posting to the layout runs the fetch
        // after the view is attached, so the refresh spinner it starts is visible.
        if (list_bayan_id.isEmpty()) {
            swipeRefreshLayout.post(new Runnable() {
                public void run() {
                    callServiceToFetchContent();
                }
            });
        }


        // Both sets must be cleared before refetching, because parseJSON inserts without checking
        // for existing entries and copyAllFullToFound appends; skipping either clear would list
        // every entry twice.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh items
                clearLists();
                clearAllFound();
                textview_alert.setText("Refreshing");
                tv_header.setText("Campaigns");
                callServiceToFetchContent();
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("err", "clicked");

                // The position is safe for these lists because MyAdapter.getCount returns the size
                // of list_name_found.
                String downlink = list_download_link_found.get(position);
                String name = list_name_found.get(position);
                String urdu_name = list_urdu_name_found.get(position);
                String date = list_date_found.get(position);
                String duration = "";
                showLectureDetails(downlink, name, urdu_name, date, duration);


            }
        });


        setupCampaignClickListeners();


        // The Fetch settings are built and applied again each time the view is created, allowing
        // at most three downloads at once.
        fetch = Fetch.getInstance(getActivity());
        Fetch.Settings settings = new Fetch.Settings(getActivity().getApplicationContext())
                .setAllowedNetwork(200) // any network
                .enableLogging(true)
                .setConcurrentDownloadsLimit(3);

        settings.apply();

        return rootView;

    }


    /**
     * Each panel shows the list, sets its own header and filters by a fixed term; the match is
     * case-insensitive and can hit anywhere in a name, Urdu name, category or date.
     */
    private void setupCampaignClickListeners() {
        ll_aadaat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.setVisibility(View.VISIBLE);
                textview_alert.setText("");
                tv_header.setText("30 Aadaat");
                searchIt("Aadat No");
            }
        });
        ll_gunah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.setVisibility(View.VISIBLE);
                textview_alert.setText("");
                tv_header.setText("30 Gunnah");
                searchIt("Gunnah # ");
            }
        });
        ll_nekiyan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.setVisibility(View.VISIBLE);
                textview_alert.setText("");
                tv_header.setText("30 Din 30 Nekiyan");
                searchIt("30 Nekiyan");
            }
        });
    }

    /**
     * Rebuilds the found lists from scratch. An empty term copies every entry; any other term
     * keeps the entries where any of four fields contains it after both are lowercased. For
     * example, "Aadat No" matches the name "Aadat No 5" because both lowercase to text containing
     * "aadat no".
     */
    private void searchIt(String searchString) {
        clearAllFound();
        if (searchString.isEmpty()) {
            copyAllFullToFound();
        } else {
            // Bounded by list_bayan_id only; this works because parseJSON adds to every full list
            // in each pass, so all of them have the same size.
            for (int i = 0; i < list_bayan_id.size(); i++) {
                if (list_name.get(i).toLowerCase().contains(searchString.toLowerCase())
                        || list_urdu_name.get(i).toLowerCase().contains(searchString.toLowerCase())
                        || list_category.get(i).toLowerCase().contains(searchString.toLowerCase())
                        || list_date.get(i).toLowerCase().contains(searchString.toLowerCase())) {
                    list_bayan_id_found.add(list_bayan_id.get(i));
                    list_date_found.add(list_date.get(i));
                    list_type_found.add(list_type.get(i));
                    list_name_found.add(list_name.get(i));
                    list_urdu_name_found.add(list_urdu_name.get(i));
                    list_download_link_found.add(list_download_link.get(i));
                    list_category_found.add(list_category.get(i));
                }
            }
        }

        // The adapter is notified only after the found lists are complete. Scrolling to 0 keeps a
        // list that is now shorter from staying at an old offset.
        adapter.notifyDataSetChanged();
        listView.smoothScrollToPosition(0);
    }

    /**
     * Appends rather than replaces, so callers must clear the found lists first or the entries are
     * duplicated. searchIt and onRefresh both do this, and on the first load the found lists start
     * empty.
     */
    public void copyAllFullToFound() {
        list_bayan_id_found.addAll(list_bayan_id);
        list_date_found.addAll(list_date);
        list_type_found.addAll(list_type);
        list_name_found.addAll(list_name);
        list_urdu_name_found.addAll(list_urdu_name);
        list_download_link_found.addAll(list_download_link);
        list_category_found.addAll(list_category);
        list_duration_found.addAll(list_duration);
    }

    /**
     * Does not notify the adapter; each caller notifies after refilling, so the list never redraws
     * with the found lists half cleared.
     */
    public void clearAllFound() {
        list_bayan_id_found.clear();
        list_date_found.clear();
        list_type_found.clear();
        list_name_found.clear();
        list_urdu_name_found.clear();
        list_download_link_found.clear();
        list_category_found.clear();
        list_duration_found.clear();
    }


    /**
     * Builds a new popup on every tap and stores it in popupWindow, which the close button
     * dismisses. The Urdu name is used only when the language is "PK" and that name is non-empty.
     * The chosen name goes into the nametosend field, which the share and download handlers read
     * at click time.
     */
    private void showLectureDetails(final String downlink, String name, String urdu_name, String date, String duration) {
        Context mContext = getActivity().getBaseContext();
        LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = mLayoutInflater.inflate(R.layout.popup_lecture_details, null);
        // Full width and only as tall as its content; it is later anchored at the bottom of the
        // screen.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Closes the popup window when touch outside of it.
        popupWindow.setFocusable(true);

        LinearLayout ll_play = popupView.findViewById(R.id.ll_play),
                ll_share = popupView.findViewById(R.id.ll_share),
                ll_download = popupView.findViewById(R.id.ll_download);

        ImageView iv_close = popupView.findViewById(R.id.iv_close);
        final TextView tv_name_popup = popupView.findViewById(R.id.tv_name),
                tv_date_popup = popupView.findViewById(R.id.tv_date),
                tv_duration_popup = popupView.findViewById(R.id.tv_duration);

        if (Helper.current_lang.equals("PK") && !urdu_name.isEmpty()) {
            tv_name_popup.setText(urdu_name);
            // A field rather than a local, so both buttons read whatever name the most recently
            // built popup stored.
            nametosend = urdu_name;
        } else {
            tv_name_popup.setText(name);
            nametosend = name;
        }

        tv_date_popup.setText(date);
        tv_duration_popup.setText(duration);

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        ll_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays the remote link directly; the file is not downloaded first.
                playLink(downlink);
            }
        });
        ll_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareLink(downlink, nametosend);
            }
        });
        ll_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadNew(downlink, nametosend);
            }
        });

        setAnimationsAndShowWindow();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // 11111 is the same request code that downloadNew passes to requestPermissions. A grant
        // does not resume the download, so the user is asked to tap Download again.
        switch (requestCode) {
            case 11111: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity().getApplicationContext(), "Please Press Download Again", Toast.LENGTH_SHORT).show();

                } else {
                    // permission denied
                    Toast.makeText(getActivity().getApplicationContext(), "Permission Denied :(", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Asks another app to open the remote URL as mp3 audio. When no app accepts it, startActivity
     * throws and the catch shows a toast instead of crashing.
     */
    private void playLink(String download_link) {
        try {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(download_link), "audio/mp3");
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "You can not Play this file. Try Downloading it", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs the storage permission first, then posts an ongoing progress notification and enqueues
     * the file with Fetch, retrying once under a timestamped name. A listener for this download id
     * moves the same notification to complete or failed.
     */
    public void downloadNew(String downlink, String name) {
        if (thisActivity == null) {
            thisActivity = getActivity();
        }

        // Without the permission it only requests it and returns; the result arrives in
        // onRequestPermissionsResult and nothing is queued.
        if (ContextCompat.checkSelfPermission(thisActivity.getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //Asking request Permissions
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11111);
            return;
        }

        try {
            Toast.makeText(thisActivity, "Starting Download", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // A random id gives each download its own notification, so parallel downloads do not
        // replace each other's progress bars.
        final int notif_id = (new Random()).nextInt();
        // Dots are removed so that ".mp3" is the only extension; for example "Bayan 1.2" becomes
        // "Bayan 12" and the file becomes "Bayan 12.mp3".
        name = name.replaceAll("\\.", "");
        final String modifiedName = name;

        Log.e("err", "name is " + name);
        String shortname = name;
        // Names longer than 18 characters are cut to their first 18, and only the fallback file
        // name uses this short form. For example, a 25-character name keeps characters 0 to 17.
        if (shortname.length() > 18) {
            shortname = name.substring(0, 18);
        }
        final String finalName = shortname;
        Log.e("err", "new name is " + finalName);
        final NotificationManager notificationManager = (NotificationManager) thisActivity.getSystemService(Context.NOTIFICATION_SERVICE);


        // Notification channels exist only from Android O. The id "MTM_ID" must match the one
        // given to the builder below, or the notification has no channel on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("MTM_ID", "MTM", NotificationManager.IMPORTANCE_HIGH);
            try {
                notificationManager.createNotificationChannel(notificationChannel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This one builder is reused for every later state of this download (progress, complete,
        // failed), so each state keeps the settings it does not override.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(thisActivity.getApplicationContext(), "MTM_ID");
        // Starts as an ongoing notification with a determinate bar at 0 of 100, and it alerts only
        // once even though it is reposted on every progress update.
        notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                .setTicker("Downloading Lecture")
                .setContentTitle("Downloading Lecture")
                .setContentText(modifiedName)
                .setChannelId("MTM_ID")
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, false);
        notification = notificationBuilder.build();
        notificationManager.notify(notif_id, notification);
        final String output_path = Helper.getOutputDir();
        Request request = new Request(downlink, output_path, modifiedName + ".mp3");


        // An id of -1 means the request was not queued. The retry names the file with the short
        // name, an underscore and the current time in yyyyMMdd_HHmmss form, which gives a
        // different file name from the first try.
        long enqueueId = fetch.enqueue(request);
        if (enqueueId == -1) {
            DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
            final String date = df.format(new Date());
            request = new Request(downlink, output_path, shortname + "_" + date + ".mp3");
            enqueueId = fetch.enqueue(request);
            if (enqueueId == -1) {
                // After a second failure the notification becomes dismissable, opens MainActivity
                // when tapped, and the method returns before any listener is added.
                notificationBuilder.setProgress(0, 0, false)
                        .setSmallIcon(R.drawable.ic_cancel_black_24dp)
                        .setOngoing(false)
                        .setContentTitle("Download Failed")
                        .setContentIntent(PendingIntent.getActivity(getContext(), 0, new Intent(thisActivity, MainActivity.class), 0))
                        .setAutoCancel(true)
                        .setTicker("Download Failed");
                notification = notificationBuilder.build();
                notificationManager.notify(notif_id, notification);
                return;
            }
        }

        // Uses the path of whichever request was actually queued, so the retry name is used when
        // the first enqueue failed. This File is later played, scanned or deleted.
        final File file = new File(request.getFilePath());
        if (file.exists()) {
            Log.e("err", "file exists");
        } else {
            Log.e("err", "fille does not exists");
        }

        // pi is set as the tap action after a successful download and pifailed after an error;
        // both are built now because the listener below runs later.
        final PendingIntent pi = PendingIntent.getActivity(getContext(), 0, Helper.returnPlayingIntent(file, thisActivity), 0);
        final PendingIntent pifailed = PendingIntent.getActivity(getContext(), 0, new Intent(thisActivity, MainActivity.class), 0);
        final long downloadId = enqueueId;
        // Fetch passes updates for every download to every listener, so each listener filters on
        // its own downloadId. It removes itself on done or error, and listeners for other
        // downloads stay registered.
        fetch.addFetchListener(new FetchListener() {
            @Override
            public void onUpdate(long id, int status, int progress, long downloadedBytes, long fileSize, int error) {
                if (downloadId == id && status == Fetch.STATUS_DOWNLOADING) {
                    // The bar's maximum is the file size in bytes; for example, 5,000,000
                    // downloaded of 10,000,000 draws the bar half full.
                    notificationBuilder.setProgress((int) fileSize, (int) downloadedBytes, false);
                    notification = notificationBuilder.build();
                    notificationManager.notify(notif_id, notification);
                    Log.e("err", downloadedBytes + " / " + fileSize + "==========" + progress);
                } else if (downloadId == id && status == Fetch.STATUS_DONE) {

                    Log.e("err", "status done");

                    // If setting the tap action throws, the catch builds the finished notification
                    // without one and adds a hint to open an audio player instead.
                    try {
                        notificationBuilder.setProgress(0, 0, false)
                                .setSmallIcon(R.mipmap.ico_notif)
                                .setOngoing(false)
                                .setContentTitle("Download Complete")
                                .setContentText(modifiedName)
                                .setContentIntent(pi)
                                .setAutoCancel(true)
                                .setTicker("Download Complete");
                    } catch (Exception e) {
                        notificationBuilder.setProgress(0, 0, false)
                                .setSmallIcon(R.mipmap.ico_notif)
                                .setOngoing(false)
                                .setContentTitle("Download Complete")
                                .setContentText(modifiedName + "\nOpen your Audio Player to play this bayan")
                                .setAutoCancel(true)
                                .setTicker("Download Complete");
                    }
                    notification = notificationBuilder.build();
                    notificationManager.notify(notif_id, notification);

                    // Runs only on success, after the notification is updated, and then the
                    // listener removes itself so later updates for other ids are ignored.
                    Helper.scanFile(file, thisActivity);//Update the File for the playlist to add it
                    fetch.removeFetchListener(this);
                } else if (downloadId == id && status == Fetch.STATUS_ERROR) {

                    Log.e("err", "status ERROR");
                    notificationBuilder.setProgress(0, 0, false)
                            .setSmallIcon(R.drawable.ic_cancel_black_24dp)
                            .setOngoing(false)
                            .setContentTitle("Download Failed")
                            .setContentText(modifiedName)
                            .setContentIntent(pifailed)
                            .setAutoCancel(true)
                            .setTicker("Download Failed");
                    notification = notificationBuilder.build();
                    notificationManager.notify(notif_id, notification);
                    // The file is deleted after an error, inside a try so that a failed delete is
                    // only logged and the listener is still removed.
                    try {
                        file.delete();
                    } catch (Exception ee) {
                        Log.e("err", ee.toString());
                    }
                    fetch.removeFetchListener(this);
                }
            }
        });
    }

    /**
     * Reads only the found lists, so whatever searchIt or copyAllFullToFound leaves there is
     * exactly what the list shows. The item id is simply the position.
     */
    class MyAdapter extends BaseAdapter {
        private Context context;
        public MyAdapter(Context c) {
            context = c;
        }
        public int getCount() {
            return list_name_found.size();
        }
        public Object getItem(int position) {
            return list_name_found.get(position);
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row when one is given and inflates a new one only when none is.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.listitem_lectures, parent, false);
            }
            TextView tv_count = v.findViewById(R.id.tv_index),
                    tv_name = v.findViewById(R.id.tv_name),
                    tv_date = v.findViewById(R.id.tv_date);

            // Shows a 1-based index, so position 0 is labelled "1. ".
            tv_count.setText(position + 1 + ". ");
            tv_date.setText(list_date_found.get(position));

            String urduName = list_urdu_name_found.get(position);
            // Trimming makes a whitespace-only Urdu name fall back to the English name.
            if (Helper.current_lang.equals("PK") && !urduName.trim().isEmpty()) {
                tv_name.setText(urduName);
            } else {
                tv_name.setText(list_name_found.get(position));
            }
            return v;
        }

    }

    /**
     * Shares plain text with the name as subject and the name plus link as body, through a
     * chooser. Any exception while starting it shows a toast instead.
     */
    private void shareLink(String link, String name) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, name);
            sendIntent.putExtra(Intent.EXTRA_TEXT, name + "\nDownload the bayan from this link: " + "\n" + link);
            startActivity(Intent.createChooser(sendIntent, "Share via"));
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Whoops :/ Something Happened ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Slide transitions are set on Android M and later; older versions use a style animation
     * instead. The popup is anchored to the bottom of the activity's decor view, so it works no
     * matter which view was tapped.
     */
    private void setAnimationsAndShowWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.setEnterTransition(new Slide());
            popupWindow.setExitTransition(new Slide());
        } else {
            popupWindow.setAnimationStyle(R.style.popupWindowsAnimation);
        }
        View dv = getActivity().getWindow().getDecorView().getRootView();
        popupWindow.showAtLocation(dv, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Notifies the adapter even though the adapter reads the found lists; onRefresh clears those
     * right after this.
     */
    private void clearLists() {
        list_bayan_id.clear();
        list_date.clear();
        list_type.clear();
        list_name.clear();
        list_urdu_name.clear();
        list_download_link.clear();
        list_category.clear();
        list_duration.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Turns the spinner on before the activity check so the refresh is visible, then loads the
     * service response as a string with Ion. The callback stops the spinner on success and on
     * failure, and parses only when no exception was reported.
     */
    private void callServiceToFetchContent() {
        swipeRefreshLayout.setRefreshing(true);

        if (thisActivity == null) {
            thisActivity = getActivity();
            // Without an activity there is no context for Ion, so the method shows a message
            // asking for a swipe refresh and returns without a request.
            if (thisActivity == null) {
                textview_alert.setText("Whoops :/ Please Swipe down to Refresh");
                return;
            }
        }


        Ion.with(thisActivity.getApplicationContext())
                .load(Helper.service_clips_asc)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.e("err", "result of postdevid" + result);
                        swipeRefreshLayout.setRefreshing(false);
                        if (e == null) {
                            Log.e("err", result);
                            parseJSON(result);
                            Log.e("err", "success");
                        } else {
                            Log.e("err", "exc" + e.toString());
                            // A failed request leaves the lists as they were; the message asks the
                            // user to check the connection or refresh.
                            textview_alert.setText("Whoops :/ Please check your Internet connection\nor Swipe down to Refresh");
                        }
                    }
                });
    }

    /**
     * Reads the "reply" array; a missing array or malformed JSON throws, and the catch shows
     * "Unknown Server Response". optString returns an empty string for a missing field, so every
     * list gets one value per entry. Inserting at index 0 reverses the order, so server entries A,
     * B, C are stored as C, B, A.
     */
    private void parseJSON(String result) {
        try {
            JSONObject object = new JSONObject(result);
            JSONArray array = object.optJSONArray("reply");
            for (int i = 0; i < array.length(); i++) {
                String bayan_id = array.getJSONObject(i).optString("bayan_id"),
                        date = array.getJSONObject(i).optString("date"),
                        type = array.getJSONObject(i).optString("type"),
                        name = array.getJSONObject(i).optString("name"),
                        urdu_name = array.getJSONObject(i).optString("urdu_name"),
                        download_link = array.getJSONObject(i).optString("download_link"),
                        category = array.getJSONObject(i).optString("category"),
                        duration = array.getJSONObject(i).optString("duration");
                // Any link that contains neither scheme anywhere is treated as relative and gets
                // the fixed base address in front of it.
                if (!download_link.contains("http://") && !download_link.contains("https://")) {
                    download_link = "http://www.lectures.example/" + download_link;
                }

                //Replace all whitespace characters with %20 so the link works when the user opens it
                download_link = download_link.replaceAll("\\s", "%20");

                list_bayan_id.add(0, bayan_id);
                list_date.add(0, date);
                list_type.add(0, type);
                list_name.add(0, name);
                list_urdu_name.add(0, urdu_name);
                list_download_link.add(0, download_link);
                list_category.add(0, category);
                list_duration.add(0, duration);
            }
            // Copies every entry into the found lists, which are empty at this point on the first
            // load and after onRefresh, then hides the list so that nothing appears until a
            // campaign panel is tapped.
            copyAllFullToFound();
            listView.setVisibility(View.GONE);
            textview_alert.setText("Please select a campaign\nfrom above");
        } catch (Exception ee) {
            Log.e("err", "p4 > " + ee);
            Toast.makeText(getActivity().getApplicationContext(), "Unknown Server Response !", Toast.LENGTH_SHORT).show();
        }
    }




}
