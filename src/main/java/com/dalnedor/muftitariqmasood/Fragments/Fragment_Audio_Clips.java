/*
 * Shows a searchable list of audio lectures loaded as JSON from a web service, and lets the user
 * play, share or download a chosen lecture from a popup at the bottom of the screen. Parsed
 * records are kept in eight parallel "full" lists that share one index per lecture; the search box
 * copies matching entries into the "found" lists, and the adapter and row-click handler read only
 * from those. Pull-to-refresh clears both sets of lists and fetches again. A download first checks
 * storage permission, then posts a progress notification and queues a Fetch request, retrying once
 * under a shortened, timestamped name. A listener keeps updating that same notification until the
 * download finishes or fails.
 */
package com.dalnedor.muftitariqmasood.Fragments;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All list data lives in instance fields rather than in the view, so it survives view re-creation
 * while this fragment object lives; onCreateView fetches only when the full lists are empty.
 */
public class Fragment_Audio_Clips extends Fragment {

    SwipeRefreshLayout swipeRefreshLayout;
    TextView textview_alert;
    /**
     * Holds the latest detail popup; the close button dismisses whatever popup is in this field at
     * click time.
     */
    PopupWindow popupWindow = null;
    ListView listView;
    EditText tv_header;
    MyAdapter adapter;
    /**
     * Assigned in onCreateView from Fetch.getInstance, so onCreateView must run before downloadNew
     * or the listener can use it.
     */
    private Fetch fetch;

    /**
     * Last notification built by any download in this fragment; every progress, completion or
     * failure update overwrites it before posting.
     */
    Notification notification;

    /**
     * Full lists filled only by parseJSON and emptied by clearLists; parseJSON adds one entry per
     * lecture to each list, so index i names the same lecture in all eight.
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
     * Displayed subset: the adapter takes its row count from list_name_found, and the row-click
     * handler reads link, name, Urdu name and date from these lists by row position.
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
     * Title shown in the most recent popup, Urdu or English; the share and download buttons read
     * it when clicked, not when the popup is built.
     */
    String nametosend;

    /**
     * Activity captured once the view exists, used as the context for downloads and their
     * notifications; downloadNew falls back to getActivity if it is still null.
     */
    public Activity thisActivity = null;


    public Fragment_Audio_Clips() {
        // Required empty public constructor
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        thisActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root is not given layout params from the
        // container.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_audio_clips, null);
        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        textview_alert = (TextView) root.findViewById(R.id.textview_alert);
        tv_header = (EditText) root.findViewById(R.id.tv_header);
        listView = (ListView) root.findViewById(R.id.listview);
        final ImageView iv_clear = (ImageView) root.findViewById(R.id.iv_clear);
        // The adapter reads the fragment's found lists directly, so it starts with zero rows until
        // data arrives.
        adapter = new MyAdapter(getActivity());
        listView.setAdapter(adapter);


        // Fetch only when nothing is loaded yet, so returning to a live fragment reuses its lists.
        // Posting to the refresh layout runs the fetch from the view's message queue after this
        // method returns, once the layout is attached.
        if(list_bayan_id.isEmpty())
        {
            swipeRefreshLayout.post(new Runnable() {
                @Override public void run() {
                    callServiceToFetchContent();
                }});
        }

        // Lists are cleared before refetching because parseJSON only appends; without this each
        // refresh would duplicate every lecture. Clearing the search text also triggers the text
        // watcher, which filters against the now-empty full lists.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clearLists();
                clearAllFound();
                tv_header.setText("");
                callServiceToFetchContent();
            }
        });


        // Position i indexes the found lists, matching what the adapter shows; duration is passed
        // as an empty string, so the popup's duration field stays blank.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.e("err","clicked");
                String link = list_download_link_found.get(i);
                String name = list_name_found.get(i);
                String u_name = list_urdu_name_found.get(i);
                String date = list_date_found.get(i);
                showLectureDetails(link,name,u_name,date,"");
            }
        });


        tv_header.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke reruns the whole filter over the full lists; the clear icon is
                // visible only while the box holds text.
                String newText = charSequence.toString();
                searchIt(newText);

                if(newText.isEmpty())
                {
                    iv_clear.setVisibility(View.GONE);
                }else{
                    iv_clear.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Clearing resets the box, restores the full list and hides the icon.
        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_header.setText("");
                searchIt("");
                iv_clear.setVisibility(View.GONE);
            }
        });


        // Download manager setup: logging on and at most three downloads at once; the settings are
        // applied to the application context every time the view is created.
        fetch = Fetch.getInstance(getActivity());

        new Fetch.Settings(getActivity().getApplicationContext())
                .setAllowedNetwork(200)
                .enableLogging(true)
                .setConcurrentDownloadsLimit(3)
                .apply();

        return root;
    }

    /**
     * Case-insensitive substring match of the query against name, Urdu name, category and date.
     * Example: query "Ram" lowercases to "ram", which is found in "ramadan talk", so that lecture
     * is kept. An empty query copies everything back. Found lists are cleared first so results
     * from earlier keystrokes do not pile up.
     */
    private void searchIt(String newText) {
        clearAllFound();

        if(newText.isEmpty())
        {
            copyAllFullToFound();
        }else{

            // The loop bound comes from list_bayan_id and indexes the other full lists with the
            // same i, so it relies on all full lists having equal length.
            for (int i =0; i< list_bayan_id.size(); i++)
            {
                if(list_name.get(i).toLowerCase().contains(newText.toLowerCase())
                        || list_urdu_name.get(i).toLowerCase().contains(newText.toLowerCase())
                        || list_category.get(i).toLowerCase().contains(newText.toLowerCase())
                        || list_date.get(i).toLowerCase().contains(newText.toLowerCase()))
                {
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

        // Makes the ListView re-read getCount and rebuild its visible rows from the found lists.
        adapter.notifyDataSetChanged();
    }


    /**
     * Appends rather than replaces, so callers must clear the found lists first or entries appear
     * twice; searchIt and the refresh path both clear them beforehand.
     */
    public void copyAllFullToFound()
    {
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
     * Empties the found lists without notifying the adapter; callers are expected to call
     * notifyDataSetChanged afterwards.
     */
    public void clearAllFound()
    {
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
     * Builds and shows the detail popup for one lecture. Play uses the captured link directly,
     * while share and download pair that link with the nametosend field as it stands at click
     * time.
     */
    private void showLectureDetails(final String link, final String name, final String urdu_name, String date, String duration) {

        // Inflate the custom layout
        LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //  Inflate the custom layout/view
        @SuppressLint("InflateParams")
        View customView = inflater.inflate(R.layout.popup_lecture_details, null);

        //  Initialize a new instance of popup window
        popupWindow = new PopupWindow(
                customView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // A focusable popup receives key input, such as the back key, instead of the window behind
        // it.
        popupWindow.setFocusable(true);

        LinearLayout ll_play = (LinearLayout) customView.findViewById(R.id.ll_play);
        LinearLayout ll_share = (LinearLayout) customView.findViewById(R.id.ll_share);
        LinearLayout ll_download = (LinearLayout) customView.findViewById(R.id.ll_download);
        ImageView iv_close = (ImageView) customView.findViewById(R.id.iv_close);
        TextView tv_name = (TextView) customView.findViewById(R.id.tv_name);
        TextView tv_date = (TextView) customView.findViewById(R.id.tv_date);
        TextView tv_duration = (TextView) customView.findViewById(R.id.tv_duration);
        // Uses the Urdu title only when the app language is "PK" and an Urdu name exists;
        // otherwise the English name is used for both display and nametosend.
        nametosend ="";

        if(Helper.current_lang.equals("PK") && !urdu_name.isEmpty())
        {
            tv_name.setText(urdu_name);
            nametosend = urdu_name;
        }else
        {
            tv_name.setText(name);
            nametosend = name;
        }


        tv_date.setText(date);
        tv_duration.setText(duration);

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        ll_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playLink(link);
            }
        });


        ll_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareLink(link,nametosend);
            }
        });

        ll_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadNew(link,nametosend);
            }
        });


        setAnimationsAndShowWindow();

    }

    /**
     * 11111 is the request code sent by downloadNew. Granting permission does not resume anything,
     * because downloadNew already returned, so the user is asked to tap Download again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 11111: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(getActivity().getApplicationContext(),"Please Press Download Again",Toast.LENGTH_SHORT).show();

                } else {

                    Toast.makeText(getActivity().getApplicationContext(), "Permission Denied :(", Toast.LENGTH_SHORT).show();

                }
                return;
            }

        }
    }

    /**
     * Passes the remote URL to any app that handles ACTION_VIEW for audio/mp3; if no app can take
     * it, startActivity throws and the user is told to download instead.
     */
    private void playLink(String link) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(link), "audio/mp3");
            startActivity(intent);

        }catch(Exception ex)
        {
            Toast.makeText(getActivity(),"You can not Play this file. Try Downloading it",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns early after requesting storage permission, so the download starts only on a later
     * tap once permission is granted.
     */
    public void downloadNew(final String link, String name) {

        if(thisActivity==null)
        {
            thisActivity = getActivity();
        }

        if (ContextCompat.checkSelfPermission(thisActivity.getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11111);
            return;
        }
        try{
            Toast.makeText(thisActivity, "Starting Download", Toast.LENGTH_SHORT).show();
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Dots are stripped so ".mp3" is the only extension; for example "Part 1.2" becomes "Part
        // 12". shortName keeps at most the first 18 characters and is used only for the fallback
        // file name.
        final String finalName = name.replaceAll("\\.","");
        final String shortName;
        // A random ID gives each download its own notification; every later update for this
        // download reuses the same ID so it replaces that entry.
        final int notif_id = new Random().nextInt();
        Log.e("err","name is "+finalName);

        if(finalName.length()>18) {
            shortName = finalName.substring(0, 18);
        }else{
            shortName = finalName;
        }
        Log.e("err","new name is "+shortName);

        final NotificationManager notificationManager =
                (NotificationManager) thisActivity.getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and later need a channel before posting; later downloads create it again with
        // the same ID, which does not add a second channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "MTM_ID";
            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "MTM",
                    NotificationManager.IMPORTANCE_HIGH);
            try{
                notificationManager.createNotificationChannel(mChannel);
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        // The builder is kept and changed by the listener below, so progress and result updates
        // reuse its earlier settings and replace the same notification.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(thisActivity.getApplicationContext(),"MTM_ID");
        notificationBuilder
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                .setTicker("Downloading Lecture")
                .setContentTitle("Downloading Lecture")
                .setContentText(finalName)
                .setChannelId("MTM_ID")
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, false);
        notification = notificationBuilder.build();
        notificationManager.notify(notif_id, notification);

        String folder_path = Helper.getOutputDir();

        if(folder_path==null || folder_path.isEmpty())
        {
            Toast.makeText(thisActivity, "Unable to create file for downloading :( Please check your storage !", Toast.LENGTH_SHORT).show();
        }
        else {
            // The code treats an enqueue result of -1 as a rejected request and retries once with
            // shortName, an underscore, a yyyyMMdd_HHmmss timestamp and ".mp3".
            Request request = new Request(link, folder_path,finalName+".mp3");
            long enqueuedId = fetch.enqueue(request);
            if(enqueuedId==-1)
            {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                request = new Request(link, folder_path, shortName+"_"+timeStamp+".mp3");
                enqueuedId = fetch.enqueue(request);
                if(enqueuedId==-1) {
                    // Second rejection: the ongoing notification becomes a dismissible "Download
                    // Failed" entry that opens MainActivity, and nothing is queued.
                    notificationBuilder.setProgress(0, 0, false)
                            .setSmallIcon(R.drawable.ic_cancel_black_24dp)
                            .setOngoing(false)
                            .setContentTitle("Download Failed")
                            .setContentIntent(PendingIntent.getActivity(getContext(),0,new Intent(thisActivity,MainActivity.class),0) )
                            .setAutoCancel(true)
                            .setTicker("Download Failed");
                    notification = notificationBuilder.build();
                    notificationManager.notify(notif_id, notification);
                    return;
                }
            }

            // Path of whichever request was accepted, original or fallback name; its existence is
            // only logged here.
            final File file = new File(request.getFilePath());
            if(file.exists())
            {
                Log.e("err","file exists");
            }else
            {
                Log.e("err","fille does not exists");
            }

            // Both pending intents are built before the listener so it can attach them later:
            // success opens Helper.returnPlayingIntent for the file, failure opens MainActivity.
            final PendingIntent pi_success = PendingIntent.getActivity(getContext(),0, Helper.returnPlayingIntent(file, thisActivity),0);
            final PendingIntent pi_fail = PendingIntent.getActivity(getContext(),0,new Intent(thisActivity,MainActivity.class),0);

            final long downloadId = enqueuedId;
            // The listener is added to the shared Fetch instance and receives updates for every
            // download, so each branch checks downloadId and ignores other downloads. It removes
            // itself once its download reaches done or error.
            fetch.addFetchListener(new FetchListener() {
                @Override
                public void onUpdate(long id, int status, int progress, long downloadedBytes, long fileSize, int error) {
                    if (downloadId == id && status == Fetch.STATUS_DOWNLOADING)
                    {
                        // The progress bar uses raw byte counts as max and current; for example,
                        // 5,000,000 of 20,000,000 bytes shows a quarter-filled bar.
                        notificationBuilder.setProgress((int) fileSize, (int) downloadedBytes, false);
                        notification = notificationBuilder.build();
                        notificationManager.notify(notif_id, notification);

                        Log.e("err", downloadedBytes + " / " + fileSize + "==========" + progress);
                    }
                    else if (downloadId == id && status == Fetch.STATUS_DONE)
                    {
                        Log.e("err", "status done");
                        // Both builder chains mark completion and open pi_success; they differ
                        // only in content text, and the fallback adds a hint to use an audio
                        // player.
                        try {
                            notificationBuilder.setProgress(0, 0, false)
                                    .setSmallIcon(R.mipmap.ico_notif)
                                    .setOngoing(false)
                                    .setContentTitle("Download Complete")
                                    .setContentText(finalName)
                                    .setContentIntent(pi_success)
                                    .setAutoCancel(true)
                                    .setTicker("Download Complete");
                        }catch (Exception ex)
                        {
                            notificationBuilder.setProgress(0, 0, false)
                                    .setSmallIcon(R.mipmap.ico_notif)
                                    .setOngoing(false)
                                    .setContentTitle("Download Complete")
                                    .setContentText(finalName + "\n" + "Open your Audio Player to play this bayan")
                                    .setContentIntent(pi_success)
                                    .setAutoCancel(true)
                                    .setTicker("Download Complete");
                        }
                        notification = notificationBuilder.build();
                        notificationManager.notify(notif_id, notification);
                        // The finished file is passed to Helper.scanFile together with the
                        // activity once the completion notification is posted.
                        Helper.scanFile(file,thisActivity);
                        fetch.removeFetchListener(this);
                    }
                    else if (downloadId == id && status == Fetch.STATUS_ERROR)
                    {
                        Log.e("err", "status ERROR");
                        notificationBuilder.setProgress(0, 0, false)
                                .setSmallIcon(R.drawable.ic_cancel_black_24dp)
                                .setOngoing(false)
                                .setContentTitle("Download Failed")
                                .setContentText(finalName)
                                .setContentIntent(pi_fail)
                                .setAutoCancel(true)
                                .setTicker("Download Failed");
                        notification = notificationBuilder.build();
                        notificationManager.notify(notif_id, notification);

                        // On error the target file is deleted and any exception is only logged,
                        // then the listener detaches.
                        try {
                            file.delete();
                        }catch (Exception ex)
                        {
                            Log.e("err",ex.toString());
                        }
                        fetch.removeFetchListener(this);
                    }
                }
            });

        }


    }

    /**
     * Shares a plain-text message with the title as subject and the title plus link as body; the
     * chooser lets the user pick the app, and any exception shows a toast.
     */
    private void shareLink(String link, String name) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, name);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, name+"\nDownload the bayan from this link: \n"+link);

            startActivity(Intent.createChooser(sharingIntent, "Share via"));
        }catch(Exception ex)
        {
            Toast.makeText(getActivity(), "Whoops :/ Something Happened ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * PopupWindow transitions exist only from API 23, so older versions use a style animation
     * instead. The popup is anchored to the decor view at the bottom with no offset.
     */
    private void setAnimationsAndShowWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.setEnterTransition(new Slide());
            popupWindow.setExitTransition(new Slide());
        } else {
            popupWindow.setAnimationStyle(R.style.popupWindowsAnimation);
        }

        //  Finally, showing the popup window at the bottom of screen
        View root = getActivity().getWindow().getDecorView().getRootView();
        popupWindow.showAtLocation(
                root, // Location to display popup window
                Gravity.BOTTOM, // Exact position of layout to display popup
                0, // X offset
                0// Y offset
        );
    }


    /**
     * Empties only the full lists; the found lists, which the adapter actually reads, must be
     * cleared separately, as the refresh listener does.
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

    /*
             * CALL SERVICE TO FETCH THE AUDIO CLIPS
             * */
    private void callServiceToFetchContent() {
        // The spinner is turned on before the request and turned off in the callback on both
        // success and failure.
        swipeRefreshLayout.setRefreshing(true);
        Ion.with(getActivity().getApplicationContext())
                .load(Helper.service_clips_asc)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.e("err", "result of postdevid" + result);
                        swipeRefreshLayout.setRefreshing(false);

                        // On success the alert text is cleared and the body parsed; on failure the
                        // full lists stay empty, so the next view creation fetches again.
                        if (e == null) {
                            Log.e("err", result);
                            textview_alert.setText("");
                            parseJSON(result);
                            Log.e("err", "success");
                        } else {
                            Log.e("err", "exc" + e.toString());
                            textview_alert.setText("Whoops :/ Please check your Internet connection\nor Swipe down to Refresh");
                        }
                    }

                });

    }

    /**
     * Expects an object whose "reply" array holds lecture objects. optString returns an empty
     * string for a missing key, so every item adds exactly one entry to each list. A missing
     * "reply" yields null, and calling length() on it throws, which the catch turns into the
     * "Unknown Server Response" toast.
     */
    private void parseJSON(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.optJSONArray("reply");

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject inner = jsonArray.getJSONObject(i);

                String bayan_id = inner.optString("bayan_id");
                String date = inner.optString("date");
                String type = inner.optString("type");
                String name = inner.optString("name");
                String urdu_name = inner.optString("urdu_name");
                String download_link = inner.optString("download_link");
                String category = inner.optString("category");
                String duration = inner.optString("duration");
                // Links without a scheme get a fixed base URL in front, then each whitespace
                // character becomes %20; for example "audio/Friday talk.mp3" ends as the base plus
                // "audio/Friday%20talk.mp3".
                if(!download_link.contains("http://") && !download_link.contains("https://"))
                {
                    download_link = "http://www.lectures.example/"+download_link;
                }
                download_link = download_link.replaceAll("\\s", "%20");


                list_bayan_id.add(bayan_id);
                list_date.add(date);
                list_type.add(type);
                list_name.add(name);
                list_urdu_name.add(urdu_name);
                list_download_link.add(download_link);
                list_category.add(category);
                list_duration.add(duration);

            }


            // After parsing, the found lists receive every lecture so the whole list shows.
            copyAllFullToFound();

            adapter.notifyDataSetChanged();


        } catch (Exception ex) {
            Log.e("err", "p4 > " + ex);
            Toast.makeText(getActivity().getApplicationContext(),"Unknown Server Response !",Toast.LENGTH_SHORT).show();
        }


    }


    /**
     * Reads the enclosing fragment's found lists directly instead of keeping its own copy.
     */
    class MyAdapter extends BaseAdapter {


        private Context context;

        public MyAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount() {
            return list_name_found.size();
        }

        @Override
        public Object getItem(int i) {
            return list_name_found.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The ID is the row position, not the lecture's bayan_id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            View row = view;

            // Reuses the recycled row when the ListView supplies one and inflates only when it is
            // null.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.listitem_lectures, viewGroup, false);
            }

            TextView tv_index, tv_name, tv_date;

            tv_index = (TextView) row.findViewById(R.id.tv_index);
            tv_name = (TextView) row.findViewById(R.id.tv_name);
            tv_date = (TextView) row.findViewById(R.id.tv_date);

            // Numbering is 1-based; position 0 shows "1. ".
            tv_index.setText((i + 1) + ". ");
            tv_date.setText(list_date_found.get(i));

            String urdu_name = list_urdu_name_found.get(i);
            // Here the Urdu name is trimmed before the empty check, so a name of only spaces falls
            // back to the English name.
            if (Helper.current_lang.equals("PK") && !urdu_name.trim().isEmpty()) {
                tv_name.setText(urdu_name);
            }else
            {
                tv_name.setText(list_name_found.get(i));
            }

            return row;
        }
    }


}
