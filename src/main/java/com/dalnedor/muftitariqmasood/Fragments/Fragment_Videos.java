/*
 * Fetches a list of videos from a web service, lets the user search it, and opens play or share
 * actions for the video that is tapped. callServiceToFetchContent uses Ion to load
 * Helper.service_video as a string. parseJSON appends each element of "reply" to the full lists,
 * then copies them into the found lists and redraws the list. searchIt rebuilds the found lists
 * from the full ones by case-insensitive substring matching, and MyAdapter and the row click
 * handler read only the found lists, by list position. Tapping a row opens a bottom popup: play
 * goes to YoutubeCustomActivity when the YouTube app is installed and to VideoWebview otherwise,
 * and share sends the link as plain text.
 */
package com.dalnedor.muftitariqmasood.Fragments;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.dalnedor.muftitariqmasood.Helper;
import com.dalnedor.muftitariqmasood.R;
import com.dalnedor.muftitariqmasood.VideoWebview;
import com.dalnedor.muftitariqmasood.YoutubeCustomActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_Videos extends Fragment {


    /**
     * Holds the popup built by the latest showLectureDetails call. It is a field so that the close
     * button's listener can dismiss it, and each tap replaces it with a new window.
     */
    PopupWindow popupWindow = null;

    /**
     * Full data set, one entry per video at the same index in every list. parseJSON fills these
     * lists and clearLists empties them.
     */
    List<String> list_bayan_id, list_date, list_tags, list_name, list_urdu_name, list_download_link, list_count, list_duration;
    /**
     * Filtered subset that is actually displayed. searchIt or copyAllFullToFound rebuild it, and
     * rows and clicks look it up by list position.
     */
    List<String> list_bayan_id_found, list_date_found, list_tags_found, list_name_found, list_urdu_name_found, list_download_link_found, list_count_found, list_duration_found;


    ListView listView;
    MyAdapter adapter;

    SwipeRefreshLayout swipeRefreshLayout;
    TextView textview_alert;
    EditText tv_header;

    /**
     * Title chosen by showLectureDetails for sharing. The share listener reads this field when it
     * is clicked, so it holds the title of the most recently opened popup.
     */
    String nametosend;
    Notification notification;

    /**
     * The lists are created once per fragment instance rather than per view. Data loaded earlier
     * therefore survives a new onCreateView, and the list_bayan_id check there skips the fetch.
     */
    public Fragment_Videos() {
        // Required empty public constructor
        list_bayan_id = new ArrayList<String>();
        list_date = new ArrayList<String>();
        list_tags = new ArrayList<String>();
        list_name = new ArrayList<String>();
        list_urdu_name = new ArrayList<String>();
        list_download_link = new ArrayList<String>();
        list_count = new ArrayList<String>();
        list_duration = new ArrayList<String>();

        list_bayan_id_found = new ArrayList<String>();
        list_date_found = new ArrayList<String>();
        list_tags_found = new ArrayList<String>();
        list_name_found = new ArrayList<String>();
        list_urdu_name_found = new ArrayList<String>();
        list_download_link_found = new ArrayList<String>();
        list_count_found = new ArrayList<String>();
        list_duration_found = new ArrayList<String>();



    }

    /**
     * Cached host activity. onViewCreated sets it, and callServiceToFetchContent retries it and
     * shows a message if it is still null.
     */
    public Activity thisActivity = null;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        thisActivity = getActivity();




    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_videos, null);


        swipeRefreshLayout = (SwipeRefreshLayout) viewGroup.findViewById(R.id.swipe_container);
        textview_alert = (TextView) viewGroup.findViewById(R.id.textview_alert);
        tv_header = (EditText) viewGroup.findViewById(R.id.tv_header);
        listView = (ListView) viewGroup.findViewById(R.id.listview);
        Button btn_imp = (Button) viewGroup.findViewById(R.id.btn_imp);
        final ImageView iv_clear = (ImageView) viewGroup.findViewById(R.id.iv_clear);

        // Under the "PK" language the search text aligns to the end side, the same setting under
        // which rows and the popup prefer Urdu names.
        if (Helper.current_lang.equals("PK"))
            tv_header.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);


        adapter = new MyAdapter(getActivity());
        listView.setAdapter(adapter);

        if (list_bayan_id.isEmpty()) {
            // Posting defers the first fetch until after the view setup has finished, by which
            // point onViewCreated has already cached thisActivity.
            swipeRefreshLayout.post(new Runnable(){
                @Override
                public void run() {
                    callServiceToFetchContent();

                }
            });
        }


        // A swipe empties the full lists, the found lists and the search text before fetching
        // again, so parseJSON appends to empty lists and counts restart at 1.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // this is the swipe down fxn for listview

                clearLists();
                clearAllFound();
                tv_header.setText("");

                callServiceToFetchContent();


            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.e("err", "clicked");
                // position indexes the found lists because the adapter counts list_name_found. The
                // duration passed to the popup is always empty.
                String downloadlink = list_download_link_found.get(position);
                String name = list_name_found.get(position);
                String urdu_name = list_urdu_name_found.get(position);
                String date = list_date_found.get(position);

                Log.e("err", downloadlink);
                String duration = "";
                showLectureDetails(downloadlink, name, urdu_name, date, duration);
            }
        });

        tv_header.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String a = s.toString();
                // Every text change reruns the search over the full lists, and the clear icon is
                // visible only while there is text.
                searchIt(a);


                if (a.isEmpty()) {
                    iv_clear.setVisibility(View.GONE);
                } else {
                    iv_clear.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_imp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Fills the box with "Important", so the list shows videos whose name, Urdu name,
                // count, date or tags contain "important" in any letter case.
                tv_header.setText("Important");
                searchIt("Important");

                iv_clear.setVisibility(View.VISIBLE);

            }
        });

        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty query makes searchIt copy every full list, which restores the whole
                // list.
                tv_header.setText("");
                searchIt("");
                iv_clear.setVisibility(View.GONE);
            }
        });


        return viewGroup;
    }


    /**
     * Rebuilds the found lists from scratch. An empty query copies everything. Otherwise a video
     * matches when its lowercased name, Urdu name, count, date or tags contain the lowercased
     * query. Example: "Nam" becomes "nam" and matches the name "Namaz Guide", and "1" matches
     * counts "1", "10", "11" and so on. The adapter is then told to redraw.
     */
    private void searchIt(String a) {
        clearAllFound();
        if (a.isEmpty()) {
            copyAllFullToFound();
        } else {
            for (int i = 0; i < list_bayan_id.size(); i++) {
                a = a.toLowerCase();
                if (list_name.get(i).toLowerCase().contains(a) || list_urdu_name.get(i).toLowerCase().contains(a) || list_count.get(i).toLowerCase().contains(a)
                        || list_date.get(i).toLowerCase().contains(a) || list_tags.get(i).toLowerCase().contains(a) ) {

                    list_bayan_id_found.add(list_bayan_id.get(i));
                    list_date_found.add(list_date.get(i));
                    list_tags_found.add(list_tags.get(i));
                    list_name_found.add(list_name.get(i));
                    list_urdu_name_found.add(list_urdu_name.get(i));
                    list_download_link_found.add(list_download_link.get(i));
                    list_count_found.add(list_count.get(i));


                }

            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Appends each full list onto its found list. searchIt clears the found lists first, so its
     * result is a copy rather than a repeat of earlier entries.
     */
    public void copyAllFullToFound() {
        list_bayan_id_found.addAll(list_bayan_id);
        list_date_found.addAll(list_date);
        list_tags_found.addAll(list_tags);
        list_name_found.addAll(list_name);
        list_urdu_name_found.addAll(list_urdu_name);
        list_download_link_found.addAll(list_download_link);
        list_count_found.addAll(list_count);
        list_duration_found.addAll(list_duration);


    }

    /**
     * Empties only the filtered lists and keeps the full data for the next search.
     */
    public void clearAllFound() {
        list_bayan_id_found.clear();
        list_date_found.clear();
        list_tags_found.clear();
        list_name_found.clear();
        list_urdu_name_found.clear();
        list_download_link_found.clear();
        list_count_found.clear();
        list_duration_found.clear();


    }


    /**
     * Builds a new full-width bottom popup for one video on each call. The title is the Urdu name
     * when the language is "PK" and that name is not empty, otherwise the English name. Close,
     * play and share are wired to this popup and to the given link.
     */
    private void showLectureDetails(final String downloadlink, String name, String urdu_name, String date, String duration) {

        LayoutInflater layoutInflater;

        layoutInflater = (LayoutInflater) getActivity().getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.popup_video_details, null);

        popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);


        // A focusable popup takes key input, so it can respond to the back key.
        popupWindow.setFocusable(true);

        LinearLayout ll_play = (LinearLayout) popupView.findViewById(R.id.ll_play);
        LinearLayout ll_share = (LinearLayout) popupView.findViewById(R.id.ll_share);
        ImageView iv_close = (ImageView) popupView.findViewById(R.id.iv_close);
        TextView tv_name = (TextView) popupView.findViewById(R.id.tv_name);
        TextView tv_date = (TextView) popupView.findViewById(R.id.tv_date);
        TextView tv_duration = (TextView) popupView.findViewById(R.id.tv_duration);


        nametosend = "";
        if (Helper.current_lang.equals("PK") && !urdu_name.isEmpty()) {
            tv_name.setText(urdu_name);
            nametosend = urdu_name;
        } else {
            tv_name.setText(name);
            nametosend = name;
        }

        tv_date.setText(date);
        tv_duration.setText(duration);

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        ll_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playLink(downloadlink);
            }
        });

        ll_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads nametosend when clicked; opening this popup has just set it to this
                // video's title.
                shareLink(downloadlink, nametosend);
            }
        });


        setAnimationsAndShowWindow();


    }

    private void playLink(String link) {

        String youtubeId = link.substring(link.indexOf("embed") + 6);
        Log.e("err", "youtube id > " + youtubeId);


        // When the YouTube app is installed, both the id and the full link go to
        // YoutubeCustomActivity; otherwise the full link opens in VideoWebview.
        boolean canWeUseYoutubePlayer = isAppInstalled(thisActivity.getApplicationContext(), "com.google.android.youtube");
        if (canWeUseYoutubePlayer) {
            startActivity(new Intent(getActivity(), YoutubeCustomActivity.class).putExtra("youtube_id", youtubeId).putExtra("full_link", link));
        } else {
            startActivity(new Intent(getActivity(), VideoWebview.class).putExtra("url", link));
        }


    }

    /**
     * Checks for an app by asking the package manager for its application info, and treats
     * NameNotFoundException as not installed.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * Sends a plain-text share through a chooser. The subject is the title, and the body is the
     * title, a blank line, a prompt and the link. Any exception shows a toast instead.
     */
    private void shareLink(String link, String name) {

        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, name);
            String shareBody = name + "\n" + "\nWatch the bayan from the link below: " + "\n" + link;
            share.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(share, "Share via"));
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Whoops :/ Something Happened ", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * From API 23 (M) the popup slides in and out with Slide transitions, and older versions use a
     * style animation. It is then shown at the bottom of the activity's root view.
     */
    private void setAnimationsAndShowWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.setEnterTransition(new Slide());
            popupWindow.setExitTransition(new Slide());
        } else {
            popupWindow.setAnimationStyle(R.style.popupWindowsAnimation);
        }

        View parent = getActivity().getWindow().getDecorView().getRootView();
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }


    /**
     * Empties only the full lists and notifies the adapter. The adapter counts the found lists, so
     * the refresh handler clears those separately.
     */
    private void clearLists() {

        list_bayan_id.clear();
        list_date.clear();
        list_tags.clear();
        list_name.clear();
        list_urdu_name.clear();
        list_download_link.clear();
        list_count.clear();
        list_duration.clear();


        adapter.notifyDataSetChanged();
    }


    /**
     * Builds rows from the found lists, with each row's id equal to its position. A row shows the
     * count followed by ". ", the date, and the title.
     */
    class MyAdapter extends BaseAdapter {

        private Context context;

        public MyAdapter(Context c) {

            context = c;
        }

        @Override
        public int getCount() {
            return list_name_found.size();
        }

        @Override
        public Object getItem(int position) {
            return list_name_found.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Reuses a recycled row when one is given and inflates a new one only when convertView
            // is null.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.listitem_lectures, parent, false);
            }


            TextView tv_index = (TextView) v.findViewById(R.id.tv_index);
            TextView tv_name = (TextView) v.findViewById(R.id.tv_name);
            TextView tv_date = (TextView) v.findViewById(R.id.tv_date);


            tv_index.setText(list_count_found.get(position) + ". ");

            tv_date.setText(list_date_found.get(position));

            String s_urdu_name = list_urdu_name_found.get(position);
            // Trimming makes an Urdu name that is only spaces fall back to the English name.
            if (Helper.current_lang.equals("PK") && !s_urdu_name.trim().isEmpty()) {
                tv_name.setText(s_urdu_name);
            } else
                tv_name.setText(list_name_found.get(position));


            return v;
        }
    }


    /**
     * Shows the refresh spinner and makes sure an activity is available, returning with a message
     * if none is. It then loads the service URL asynchronously as a string. The callback stops the
     * spinner and either parses the result or shows a connection message.
     */
    private void callServiceToFetchContent() {
        swipeRefreshLayout.setRefreshing(true);
        if (thisActivity == null) {
            thisActivity = getActivity();
            if (thisActivity == null) {
                textview_alert.setText("Whoops :/ Please Swipe down to Refresh");
                return;
            }

        }

        Ion.with(thisActivity.getApplicationContext())
                .load(Helper.service_video)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.e("err", "result of postdevid" + result);
                        swipeRefreshLayout.setRefreshing(false);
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
     * Expects a JSON object whose "reply" array holds video objects. Each field is read with
     * optString, so a missing key becomes an empty string. Each entry is appended to the full
     * lists with an empty date, an empty duration and a 1-based count. A malformed body, or a
     * missing "reply" that leaves jarray null, ends in the catch block and shows a toast.
     */
    private void parseJSON(String rawdata) {
        try {

            JSONObject json_feed = new JSONObject(rawdata);
            JSONArray jarray = json_feed.optJSONArray("reply");

            for (int i = 0; i < jarray.length(); i++) {

                String video_id = jarray.getJSONObject(i).optString("video_id");
                String tags = jarray.getJSONObject(i).optString("tags");
                String name = jarray.getJSONObject(i).optString("name");
                String urdu_name = jarray.getJSONObject(i).optString("urdu_name");
                String youtube_link = jarray.getJSONObject(i).optString("youtube_link");

                list_bayan_id.add(video_id);
                list_date.add("");
                list_tags.add(tags);
                list_name.add(name);
                list_urdu_name.add(urdu_name);
                list_download_link.add(youtube_link);
                // The addition happens before the string conversion, so i = 2 gives "3" and not
                // "21".
                list_count.add(i + 1 + "");
                list_duration.add("");

            }
            // The found lists receive copies of the new entries, so the list shows them without a
            // search.
            copyAllFullToFound();
            adapter.notifyDataSetChanged();


        } catch (Exception e) {
            Log.e("err", "p4 > " + e);
            Toast.makeText(getActivity().getApplicationContext(), "Unknown Server Response !", Toast.LENGTH_SHORT).show();
        }


    }


}
