/*
 * Loads a list of lectures from a web service, shows it in a searchable list, and offers play,
 * video, share and download actions for each entry. The JSON reply is parsed into eleven parallel
 * full lists, one per field, which are then copied into matching found lists. Search rebuilds only
 * the found lists, and the adapter and row clicks read only those. Tapping a row opens a bottom
 * popup whose buttons hand that row's link, title and YouTube id to the play, video, share or
 * download methods. Downloads go through the Fetch library, with a status-bar notification that a
 * listener updates on progress, completion or failure. Swipe-to-refresh clears both sets of lists
 * before a new request, because parsing appends rows.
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
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.dalnedor.muftitariqmasood.VideoWebview;
import com.dalnedor.muftitariqmasood.YoutubeCustomActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_Lectures extends Fragment {

    SwipeRefreshLayout swipeRefreshLayout;
    TextView textview_alert;
    ListView listView;
    MyAdapter adapter;
    /**
     * Replaced each time a lecture's details are shown; the close button dismisses whichever popup
     * is current.
     */
    PopupWindow popupWindow = null;
    private EditText tv_header;

    /**
     * Holds the last notification built by downloadNew; every build for any download overwrites
     * it.
     */
    Notification notification;

    /**
     * Full data set from the service, one list per JSON field; index i in every list belongs to
     * the same lecture, so every add or clear must touch all eleven together.
     */
    List<String> list_bayan_id = new ArrayList<>(), list_date = new ArrayList<>(), list_type = new ArrayList<>(),
            list_name = new ArrayList<>(), list_urdu_name = new ArrayList<>(), list_download_link = new ArrayList<>(),
            list_category = new ArrayList<>(), list_duration = new ArrayList<>(), list_tags = new ArrayList<>(),
            list_count = new ArrayList<>(), list_youtubeid = new ArrayList<>();

    /**
     * Subset of the full lists that matches the current search, kept index-aligned the same way;
     * the adapter and click handler read only these, so a row position is a found index, not a
     * full-list index.
     */
    List<String> list_bayan_id_found = new ArrayList<>(), list_date_found = new ArrayList<>(), list_type_found = new ArrayList<>(),
            list_name_found = new ArrayList<>(), list_urdu_name_found = new ArrayList<>(), list_download_link_found = new ArrayList<>(),
            list_category_found = new ArrayList<>(), list_duration_found = new ArrayList<>(), list_tags_found = new ArrayList<>(),
            list_count_found = new ArrayList<>(), list_youtubeid_found = new ArrayList<>();

    /**
     * Cached host activity, set in onViewCreated; downloadNew and callServiceToFetchContent fall
     * back to getActivity() when it is still null.
     */
    public Activity thisActivity = null;

    /**
     * Download manager obtained in onCreateView; downloadNew enqueues requests on it and attaches
     * progress listeners.
     */
    Fetch fetch;
    /**
     * Title chosen by showLectureDetails for the open popup; the play, share and download handlers
     * read it at click time, so it reflects the last popup shown.
     */
    private String nametosend;

    /**
     * Inflates the layout, wires the list, search box, buttons and swipe-to-refresh, and
     * configures Fetch. The first load starts only when the full list is empty, so a recreated
     * view on a fragment object that still holds data makes no new request.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_lectures, null);
        swipeRefreshLayout = (SwipeRefreshLayout) viewGroup.findViewById(R.id.swipe_container);
        textview_alert = (TextView) viewGroup.findViewById(R.id.textview_alert);
        tv_header = (EditText) viewGroup.findViewById(R.id.tv_header);
        listView = (ListView) viewGroup.findViewById(R.id.listview);
        Button btn_imp = (Button) viewGroup.findViewById(R.id.btn_imp);
        final ImageView iv_clear = (ImageView) viewGroup.findViewById(R.id.iv_clear);

        // When the language setting is "PK" the search text is aligned to the end edge.
        if (Helper.current_lang.equals("PK"))
            tv_header.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        // A new adapter is made for each view; it reads the fragment's found lists directly, so no
        // data is passed in.
        adapter = new MyAdapter(getActivity());
        listView.setAdapter(adapter);

        if (list_bayan_id.isEmpty()) {
            // Posted to the layout's message queue so the fetch, which switches the refresh
            // spinner on, starts after the view has been laid out.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    callServiceToFetchContent();
                }
            });
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The search box is emptied so that the new data, which parseJSON copies in full
                // to the found lists, matches an empty filter.
                tv_header.setText("");
                // Both full and found lists are emptied before refetching, because parseJSON and
                // copyAllFullToFound append rather than replace.
                clearLists();
                clearAllFound();
                callServiceToFetchContent();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("err", "clicked");

                // position indexes the found lists, which the adapter displays, so every value is
                // taken from those and not from the full lists.
                String downloadlink = list_download_link_found.get(position),
                        name = list_name_found.get(position),
                        nameurdu = list_urdu_name_found.get(position),
                        date = list_date_found.get(position),
                        youtubeid = list_youtubeid_found.get(position);
                Log.e("err", "d"+date);

                // An empty duration is passed, so the popup's duration text is blank.
                String duration = "";
                showLectureDetails(downloadlink, name, nameurdu, date, duration, youtubeid);
            }
        });


        tv_header.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Every keystroke re-filters the whole list and toggles the clear icon, which is
            // hidden only when the box is empty.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                String s1 = s.toString();

                searchIt(s1);

                if (s1.isEmpty())
                    iv_clear.setVisibility(View.GONE);
                else
                    iv_clear.setVisibility(View.VISIBLE);
            }
        });

        // Fills the box with the word Important and filters on it; the term is matched against
        // names, categories, dates, tags and row numbers like any typed text.
        btn_imp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_header.setText("Important");
                searchIt("Important");
                iv_clear.setVisibility(View.VISIBLE);
            }
        });

        // Resets the filter to show every row and hides the clear icon.
        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_header.setText("");
                searchIt("");
                iv_clear.setVisibility(View.GONE);
            }
        });

        // Settings are applied each time the view is created; the concurrent limit of three caps
        // how many downloads started by downloadNew run in parallel.
        fetch = Fetch.getInstance(getActivity());
        final Fetch.Settings fetchSettings = new Fetch.Settings(getActivity().getApplicationContext())
                .setAllowedNetwork(200).enableLogging(true).setConcurrentDownloadsLimit(3);

        fetchSettings.apply();

        return viewGroup;
    }


    /**
     * Rebuilds the found lists from the full lists: empty text copies every row, otherwise a row
     * is kept when the text occurs in its name, urdu_name, category, date, tags or row number.
     * Type, link, duration and YouTube id are copied but not searched. Example: typing "2" keeps
     * row 2, row 12 and any row whose date contains a 2, since count holds 1-based row numbers as
     * strings.
     */
    private void searchIt(String s1) {
        clearAllFound();

        if (s1.isEmpty()) {
            copyAllFullToFound();
        } else {
            for (int i = 0; i < list_bayan_id.size(); i++) {
                // Both the query and each field are lower-cased with the default locale, so
                // matching ignores case.
                s1 = s1.toLowerCase();
                if (list_name.get(i).toLowerCase().contains(s1) ||
                        list_urdu_name.get(i).toLowerCase().contains(s1) ||
                        list_category.get(i).toLowerCase().contains(s1) ||
                        list_date.get(i).toLowerCase().contains(s1) ||
                        list_tags.get(i).toLowerCase().contains(s1) ||
                        list_count.get(i).toLowerCase().contains(s1)) {
                    // All eleven found lists get the same row appended, keeping them index-aligned
                    // for the adapter and click handler.
                    list_bayan_id_found.add(list_bayan_id.get(i));
                    list_date_found.add(list_date.get(i));
                    list_type_found.add(list_type.get(i));
                    list_name_found.add(list_name.get(i));
                    list_urdu_name_found.add(list_urdu_name.get(i));
                    list_download_link_found.add(list_download_link.get(i));
                    list_category_found.add(list_category.get(i));
                    list_count_found.add(list_count.get(i));
                    list_tags_found.add(list_tags.get(i));
                    list_duration_found.add(list_duration.get(i));
                    list_youtubeid_found.add(list_youtubeid.get(i));
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Appends every full-list row to the found lists without clearing them, so callers clear the
     * found lists first: searchIt does so directly, and the refresh listener does before parseJSON
     * calls this.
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
        list_tags_found.addAll(list_tags);
        list_count_found.addAll(list_count);
        list_youtubeid_found.addAll(list_youtubeid);
    }

    /**
     * Empties only the filtered lists; the full data set stays so the next search can rebuild from
     * it.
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
        list_tags_found.clear();
        list_count_found.clear();
        list_youtubeid_found.clear();
    }


    /**
     * Caches the host activity once the view exists; later callbacks use thisActivity for
     * contexts, toasts and the popup's anchor window.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        thisActivity = getActivity();
    }

    /**
     * Builds a bottom popup for one lecture, picks the displayed title, and binds the play, video,
     * share and download actions to the link and YouTube id of the clicked row. Nothing is shown
     * until setAnimationsAndShowWindow runs at the end.
     */
    private void showLectureDetails(final String downloadlink, String name, String nameurdu, String date, String duration, final String youtubeid) {
        Log.e("err", "show popup");
        LayoutInflater layoutInflater = (LayoutInflater) thisActivity.getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_lecture_details_new, null);
        // Full screen width with height wrapping its content; focusable so the popup takes input
        // focus from the list while open.
        popupWindow = new PopupWindow(
                popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setFocusable(true);

        LinearLayout llPlayVideo = (LinearLayout) popupView.findViewById(R.id.ll_play_video);
        LinearLayout llPlay = (LinearLayout) popupView.findViewById(R.id.ll_play);
        LinearLayout llShare = (LinearLayout) popupView.findViewById(R.id.ll_share);
        LinearLayout llDownload = (LinearLayout) popupView.findViewById(R.id.ll_download);

        ImageView ivClose = (ImageView) popupView.findViewById(R.id.iv_close);

        TextView tvName = (TextView) popupView.findViewById(R.id.tv_name);
        TextView tvDate = (TextView) popupView.findViewById(R.id.tv_date);
        TextView tvDuration = (TextView) popupView.findViewById(R.id.tv_duration);

        // The video action is hidden when the row has no YouTube id, including a null or
        // whitespace-only value.
        if (null == youtubeid || youtubeid.trim().isEmpty())
            llPlayVideo.setVisibility(View.GONE);

        // The urdu_name text is used only when the language is "PK" and it is non-empty; otherwise
        // the name field. The choice is stored in nametosend for the handlers below.
        if (Helper.current_lang.equals("PK") && !nameurdu.isEmpty()) {
            tvName.setText(nameurdu);
            nametosend = nameurdu;
        } else {
            tvName.setText(name);
            nametosend = name;
        }
        tvDate.setText(date);
        tvDuration.setText(duration);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // Handlers read the link and YouTube id captured from this call, but the title from
        // nametosend when clicked.
        llPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playLink(downloadlink, nametosend);
            }
        });

        llPlayVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo(youtubeid);
            }
        });


        llShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLink(downloadlink, nametosend);
            }
        });

        llDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadNew(downloadlink, nametosend);
            }
        });

        setAnimationsAndShowWindow();
    }

    /**
     * Builds the YouTube embed URL from the id; if the YouTube app is installed, per
     * Fragment_Videos.isAppInstalled, it opens YoutubeCustomActivity with both id and URL,
     * otherwise VideoWebview with the URL only.
     */
    private void playVideo(String youtubeid) {
        String full_link = "https://www.youtube.com/embed/" + youtubeid;
        if (Fragment_Videos.isAppInstalled(thisActivity.getApplicationContext(), "com.google.android.youtube"))
            startActivity(new Intent(getActivity(), YoutubeCustomActivity.class).putExtra("youtube_id", youtubeid).putExtra("full_link", full_link));
        else {
            startActivity(new Intent(getActivity(), VideoWebview.class).putExtra("url", full_link));
        }
    }

    /**
     * Handles the storage permission request that downloadNew makes under code 11111. The download
     * is not resumed, so on grant the user is told to press Download again. An empty result array,
     * as when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 11111:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    Toast.makeText(thisActivity.getApplicationContext(), "Please Press Download Again", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(thisActivity.getApplicationContext(), "Permission Denied :(", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Hands the remote URL to any app that views audio/mp3 data; if none can, startActivity throws
     * and a toast suggests downloading instead.
     */
    private void playLink(String download_link, String name) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(download_link), "audio/mp3");
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(thisActivity, "You can not Play this file. Try Downloading it", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads one lecture's audio into Helper.getOutputDir() and tracks it with a notification.
     * Order: storage permission check, toast, progress notification, directory check, enqueue with
     * one retry under a shorter timestamped name, then a FetchListener that updates the same
     * notification until done or error.
     */
    public void downloadNew(String download_link, String name) {
        if (thisActivity == null)
            thisActivity = getActivity();

        // Without write permission it only requests it and returns; onRequestPermissionsResult
        // then asks the user to tap again.
        if (ContextCompat.checkSelfPermission(thisActivity.getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    11111
            );
            return;
        }

        try {
            Toast.makeText(thisActivity, "Starting Download", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Random r = new Random();
        // A random id per call lets several downloads show separate notifications; every later
        // update of this download reuses the same id.
        final int notif_id = r.nextInt();

        // Dots are stripped before the title becomes a file name with .mp3 added; new_name keeps
        // the first 18 characters for the retry. Example: "Part 1.2 Lecture on Patience" becomes
        // "Part 12 Lecture on Patience" (27 characters), and new_name becomes "Part 12 Lecture
        // on".
        final String final_name = name.replaceAll("\\.", "");
        Log.e("err", "name is " + final_name);
        String new_name;
        if (final_name.length() > 18)
            new_name = final_name.substring(0, 18);
        else
            new_name = final_name;
        Log.e("err", "new name is " + new_name);

        final NotificationManager notificationManager = (NotificationManager) thisActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder notificationBuilder;
        // Notification channels exist only from Android O, so the channel is created there on
        // every download before the builder uses its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "MTM_ID";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "MTM", NotificationManager.IMPORTANCE_HIGH);
            try {
                notificationManager.createNotificationChannel(channel);
            } catch (Exception e) {
                e.printStackTrace();
            }
            notificationBuilder = new NotificationCompat.Builder(thisActivity.getApplicationContext(), CHANNEL_ID);
        } else {
            notificationBuilder = new NotificationCompat.Builder(thisActivity.getApplicationContext(), "MTM_ID");
        }

        // Ongoing, with a 0-of-100 progress bar until the listener replaces it with byte counts;
        // setOnlyAlertOnce keeps the repeated progress updates from alerting again.
        notificationBuilder
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                .setTicker("Downloading Lecture")
                .setContentTitle("Downloading Lecture")
                .setContentText(final_name)
                .setChannelId("MTM_ID")
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, false);
        notification = notificationBuilder.build();
        notificationManager.notify(notif_id, notification);

        final String output_dir = Helper.getOutputDir();
        // A null or empty directory is treated as unusable storage and the download stops with a
        // toast.
        if (null == output_dir || output_dir.isEmpty()) {
            Toast.makeText(thisActivity, "Unable to create file for downloading :( Please check your storage !", Toast.LENGTH_SHORT).show();
            return;
        }

        Request request = new Request(download_link, output_dir, final_name + ".mp3");
        // enqueue returns -1 when the request is not accepted; the retry uses new_name, an
        // underscore, a yyyyMMdd_HHmmss stamp and .mp3.
        long enqueueId = fetch.enqueue(request);
        if (enqueueId == -1) {
            // retry with a shortened, timestamped file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            request = new Request(download_link, output_dir, new_name + "_" + timeStamp + ".mp3");
            enqueueId = fetch.enqueue(request);
            if (enqueueId == -1) {
                // When the retry is also refused, the same notification becomes a dismissible
                // failure notice that opens MainActivity.
                notificationBuilder
                        .setProgress(0, 0, false)
                        .setSmallIcon(R.drawable.ic_cancel_black_24dp)
                        .setOngoing(false)
                        .setContentTitle("Download Failed")
                        .setContentIntent(PendingIntent.getActivity(getContext(), 0,
                                new Intent(thisActivity, MainActivity.class), 0))
                        .setAutoCancel(true)
                        .setTicker("Download Failed");
                notification = notificationBuilder.build();
                notificationManager.notify(notif_id, notification);
                return;
            }
        }

        // request now refers to whichever attempt was accepted, so this is the path actually
        // written; it is used for the success intent, the media scan and deletion on error.
        final File file = new File(request.getFilePath());
        if (file.exists())
            Log.e("err", "file exists");
        else
            Log.e("err", "fille does not exists");

        // Built before the download runs: tapping the finished notification opens the intent from
        // Helper.returnPlayingIntent for this file, and tapping a failure opens MainActivity.
        final PendingIntent pi_success = PendingIntent.getActivity(getContext(), 0, Helper.returnPlayingIntent(file, thisActivity), 0);
        final PendingIntent pi_fail = PendingIntent.getActivity(getContext(), 0, new Intent(thisActivity, MainActivity.class), 0);

        final long downloadId = enqueueId;
        // The listener receives updates for every Fetch download, so each branch checks the id,
        // and the listener removes itself after a done or error status.
        fetch.addFetchListener(new FetchListener() {
            @Override
            public void onUpdate(long id, int status, int progress, long downloadedBytes, long fileSize, int error) {
                if (downloadId == id && status == Fetch.STATUS_DOWNLOADING) {
                    // Max and value are the total and downloaded byte counts cast to int; for
                    // example, 2,500,000 of 10,000,000 bytes draws a quarter-full bar. Fetch's own
                    // progress value is only logged.
                    notificationBuilder.setProgress((int) fileSize, (int) downloadedBytes, false);
                    notification = notificationBuilder.build();
                    notificationManager.notify(notif_id, notification);

                    Log.e("err", downloadedBytes + " / " + fileSize + "==========" + progress);
                } else if (downloadId == id && status == Fetch.STATUS_DONE) {
                    Log.e("err", "status done");
                    try {
                        // On completion the notification becomes dismissible, switches icon and
                        // opens the file when tapped.
                        notificationBuilder
                                .setProgress(0, 0, false)
                                .setSmallIcon(R.mipmap.ico_notif)
                                .setOngoing(false)
                                .setContentTitle("Download Complete")
                                .setContentText(final_name)
                                .setContentIntent(pi_success)
                                .setAutoCancel(true)
                                .setTicker("Download Complete");
                    } catch (Exception e) {
                        notificationBuilder
                                .setProgress(0, 0, false)
                                .setSmallIcon(R.mipmap.ico_notif)
                                .setOngoing(false)
                                .setContentTitle("Download Complete")
                                .setContentText(final_name + "\nOpen your Audio Player to play this bayan")
                                .setContentIntent(pi_success)
                                .setAutoCancel(true)
                                .setTicker("Download Complete");
                    }

                    notification = notificationBuilder.build();
                    notificationManager.notify(notif_id, notification);

                    // After the final notification the file goes to Helper.scanFile, and the
                    // listener detaches so later updates are not handled here.
                    Helper.scanFile(file, thisActivity);
                    fetch.removeFetchListener(this);
                } else if (downloadId == id && status == Fetch.STATUS_ERROR) {
                    Log.e("err", "status ERROR");
                    notificationBuilder
                            .setProgress(0, 0, false)
                            .setSmallIcon(R.drawable.ic_cancel_black_24dp)
                            .setOngoing(false)
                            .setContentTitle("Download Failed")
                            .setContentText(final_name)
                            .setContentIntent(pi_fail)
                            .setAutoCancel(true)
                            .setTicker("Download Failed");
                    notification = notificationBuilder.build();
                    notificationManager.notify(notif_id, notification);
                    // On error the partial file at the accepted path is deleted; a failed delete
                    // is only logged.
                    try {
                        file.delete();
                    } catch (Exception e) {
                        Log.e("err", e.toString());
                    }
                    fetch.removeFetchListener(this);
                }
            }
        });

    }

    /**
     * Shares a plain-text message of the title and link through the system chooser, with the title
     * also as subject; any exception while starting it shows a generic toast.
     */
    private void shareLink(String download_link, String name) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, name);
            shareIntent.putExtra(Intent.EXTRA_TEXT, name + "\nDownload the bayan from this link: \n" + download_link);
            startActivity(Intent.createChooser(shareIntent, "Share via"));
        } catch (Exception e) {
            Toast.makeText(thisActivity, "Whoops :/ Something Happened ", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Uses Slide transitions on Android M and later and a style-based animation before that, then
     * anchors the popup to the bottom of the activity's root view, so it sits at the bottom of the
     * screen.
     */
    private void setAnimationsAndShowWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.setEnterTransition(new Slide());
            popupWindow.setExitTransition(new Slide());
        } else
            popupWindow.setAnimationStyle(R.style.popupWindowsAnimation);
        View view = thisActivity.getWindow().getDecorView().getRootView();
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Renders the found lists: count, item and row content all come from them, and row ids are
     * just positions. Recycled views are reused through convertView, so every row overwrites all
     * three text fields.
     */
    class MyAdapter extends BaseAdapter {
        private Context context;

        public MyAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return list_bayan_id_found.size();
        }

        @Override
        public Object getItem(int position) {
            return list_bayan_id_found.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.listitem_lectures, parent, false);
            }

            TextView tv_index = (TextView) view.findViewById(R.id.tv_index);
            TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
            TextView tv_date = (TextView) view.findViewById(R.id.tv_date);

            // Shows the 1-based number from the full response, so a filtered row keeps its
            // original number, e.g. "12. " even when it is first in the results.
            tv_index.setText(list_count_found.get(position) + ". ");
            tv_date.setText(list_date_found.get(position));
            // Uses the same "PK" language check as the popup title, but here the urdu_name text is
            // shown even when it is empty.
            if (Helper.current_lang.equals("PK"))
                tv_name.setText(list_urdu_name_found.get(position));
            else
                tv_name.setText(list_name_found.get(position));

            return view;
        }
    }

    /**
     * Empties the full lists and redraws; the adapter reads the found lists, which the refresh
     * listener clears right after this.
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
        list_tags.clear();
        list_count.clear();
        list_youtubeid.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Turns the spinner on and requests Helper.service_lectures_asc as a string through Ion. On
     * success it clears the alert and passes the text to parseJSON; on failure it shows a retry
     * hint. The callback switches the spinner off in both cases.
     */
    private void callServiceToFetchContent() {
        swipeRefreshLayout.setRefreshing(true);
        if (null == thisActivity) {// fall back to the current activity; give up if the fragment is detached
            thisActivity = getActivity();
            if (null == thisActivity) {
                textview_alert.setText("Whoops :/ Please Swipe down to Refresh");
                return;
            }
        }
        Ion.with(thisActivity.getApplicationContext())
                .load(Helper.service_lectures_asc)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        swipeRefreshLayout.setRefreshing(false);
                        if (e == null) {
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
     * Expects an object whose "reply" array holds one object per lecture; a missing field becomes
     * an empty string through optString. Rows are appended to the full lists, then all are copied
     * to the found lists and the list redraws. A missing array or non-JSON text throws and shows a
     * toast; rows already added stay in the full lists but are not copied to the found lists.
     */
    private void parseJSON(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonArray = jsonObject.optJSONArray("reply");
            for (int i = 0; i < jsonArray.length(); i++) {
                String bayan_id = jsonArray.getJSONObject(i).optString("bayan_id");
                String date = jsonArray.getJSONObject(i).optString("date");
                String type = jsonArray.getJSONObject(i).optString("type");
                String name = jsonArray.getJSONObject(i).optString("name");
                String urdu_name = jsonArray.getJSONObject(i).optString("urdu_name");
                String download_link = jsonArray.getJSONObject(i).optString("download_link");
                String category = jsonArray.getJSONObject(i).optString("category");
                String duration = jsonArray.getJSONObject(i).optString("duration");
                String tags = jsonArray.getJSONObject(i).optString("tags");
                String youtubeid = jsonArray.getJSONObject(i).optString("youtubeid");

                // A link without an http or https scheme is treated as relative and prefixed with
                // the lectures host; then every whitespace character becomes %20, so "audio/Day
                // 1.mp3" ends as "audio/Day%201.mp3".
                if (!download_link.contains("http://") && !download_link.contains("https://"))
                    download_link = "http://www.lectures.example/" + download_link;
                download_link = download_link.replaceAll("\\s", "%20");

                list_bayan_id.add(bayan_id);
                list_date.add(date);
                list_type.add(type);
                list_name.add(name);
                list_youtubeid.add(youtubeid);

                list_download_link.add(download_link);
                list_category.add(category);
                list_duration.add(duration);
                list_tags.add(tags);
                // Stores the 1-based position in the response as a string; it is shown as the row
                // number and can be searched.
                list_count.add("" + (i + 1));

                // The urdu_name value may carry HTML markup or entities; Html.fromHtml turns it
                // into plain text before it is stored.
                urdu_name = Html.fromHtml(urdu_name).toString();
                list_urdu_name.add(urdu_name);

            }
            copyAllFullToFound();
            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            Log.e("err", "p4 > " + e);
            Toast.makeText(thisActivity.getApplicationContext(), "Unknown Server Response !", Toast.LENGTH_SHORT).show();
        }
    }
}
