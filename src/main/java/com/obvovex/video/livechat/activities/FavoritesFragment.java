/*
 * Shows a paged notification list with pull-to-refresh, scroll-driven paging, long-press delete
 * and a tap that opens MessageTypeActivity. Each page is fetched by a Volley GET with login
 * headers. Jackson parses the reply on a background AsyncTask, whose result replaces or extends
 * the messages list before a new FavoritesAdapter is set. The page and isLoading fields are shared
 * by the scroll listener, refresh, resume, delete and the parse task, and they decide when the
 * next page may be asked for. A delete is a Volley DELETE followed by a reload from page 1, and
 * opening an entry also starts NotificationsServices.
 */
package com.obvovex.video.livechat.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.obvovex.video.livechat.ApiConstants;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.prefs.AppPreferences;
import com.obvovex.video.livechat.model.FavoritesData.FavoritesBean;
import com.obvovex.video.livechat.model.FavoritesData.FavoritesDatum;
import com.obvovex.video.livechat.service.NotificationsServices;
import com.obvovex.video.livechat.util.AppUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import app.common.ImageLoader;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesFragment extends BaseFragment {


    /**
     * The rows the adapter shows. Each FavoritesAdapter constructor points this at the list it is
     * given, which is the messages list, so both fields name the same object.
     */
    private ArrayList<FavoritesDatum> favoritesList;
    /**
     * Item of the row most recently bound, clicked or long-pressed; getView overwrites it for
     * every row it draws.
     */
    private FavoritesDatum selectedItem;
    /**
     * Registered for the app.ObvoVex.Services action in onResume and unregistered in onPause.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle b = intent.getExtras();
                if (b != null) {
                    String output_msg = b.getString("output_msg");
                    output_msg = b.getString("output_status");
                }

            } catch (Exception e) {
                e.printStackTrace();

            }


        }
    };

    private View rootView;
    private ProgressBar progressBar;
    private TextView emptyText;
    private ListView listView;
    private RelativeLayout loadingProgress;
    private SwipeRefreshLayout refreshLayout;
    private ProgressDialog progressDialog;

    private RequestQueue requestQueue;

    /**
     * Base URL of the list; loadFavorites appends the page query to it.
     */
    public String favoritesUrl = ApiConstants.notificationsUrl;

    /**
     * One-based number of the last requested page. The scroll listener increments it, and refresh,
     * resume, delete and the first load reset it to 1.
     */
    private int page = 1;
    /**
     * True while a page request or its parse is pending, or after an empty later page. The scroll
     * listener asks for another page only when this is false, and only the parse task clears it.
     */
    private boolean isLoading = true;
    /**
     * Last parsed reply, written on the background thread in doInBackground and read on the main
     * thread in onPostExecute.
     */
    private FavoritesBean favoritesBean;
    /**
     * Support header row, inflated once and reused for every page.
     */
    private View supportHeader;

    /**
     * Scratch copies of one item's values. getView fills some of them for the row it binds, and
     * onItemClick fills them all before building the launch Intent, so they hold whichever item
     * was handled last.
     */
    private String unreadCount;
    private String timeAt;
    private String selectedId;
    private String favName;
    private String favInfoText;
    private String favMessage;
    private String favImageUrl;
    private String favUserId;
    private String favAction;
    private String favouriteId;
    private String favIncomingId;
    private String msgType;
    private String agoraToken;
    private String agoraChannelId;
    private String videoCallId;
    private String duration;
    private String coins;
    private String balance;
    private String notificationId;

    /**
     * All rows loaded so far across pages. It stays null until a non-empty page arrives, which
     * lets onResume skip its reload before the first load has produced rows.
     */
    ArrayList<FavoritesDatum> messages;
    private FavoritesAdapter favoritesAdapter;

    private void handleFavoritesResponse(JSONObject response) {
        // The JSON is turned back into text and parsed off the main thread. The indicators below
        // are hidden right away, before the parse task has finished or set the adapter.
        new FavoritesParseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));
        try {
            refreshLayout.setRefreshing(false);
            loadingProgress.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    private void onLoadError(VolleyError error) {
        try {
            // Every loading indicator is hidden first, so a failed page does not leave a spinner
            // on screen.
            refreshLayout.setRefreshing(false);
            loadingProgress.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        try {
            // Errors are matched by their toString text. Throwable.toString adds ": message" when
            // a message is present, so the exact equals matches only a TimeoutError or ServerError
            // with no message, while NoConnectionError is matched by contains. Any other error
            // shows no toast.
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                Toast.makeText(getActivity(), getString(R.string.server), Toast.LENGTH_LONG).show();
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Pull-to-refresh handler. Offline, the spinner stops at once. Otherwise page resets to 1 and
     * isLoading is set, so the scroll listener asks for nothing until the first page has been
     * parsed.
     */
    private void refreshFavorites() {
        if (!isConnected()) {
            refreshLayout.setRefreshing(false);
            Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
        } else {
            refreshLayout.setRefreshing(true);
            page = 1;
            isLoading = true;
            loadFavorites(favoritesUrl);
        }
    }

    private void scrollToBottom() {
        // Posted so the selection is applied after the list has laid out the new adapter.
        listView.post(new Runnable() {
            @Override
            public void run() {
                // Selects ten rows above the end of the adapter, near where the new page begins.
                // With 40 rows loaded it selects list position 30, which is adapter row 29 because
                // the header takes list position 0.
                listView.setSelection(favoritesAdapter.getCount() - 10);
                loadingProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Must run before any other method touches these views, since they are all read from rootView.
     */
    private void initViews() {
        progressBar = rootView.findViewById(R.id.progress);
        emptyText = rootView.findViewById(R.id.empty);
        listView = rootView.findViewById(R.id.list_favorites);
        refreshLayout = rootView.findViewById(R.id.favorites_refresh);
        loadingProgress = rootView.findViewById(R.id.mLoadingProgress);
    }
    private void startNotificationService(String notificationId) {

        // Starts NotificationsServices with the entry id and the list URL as extras; offline, only
        // a toast is shown.
        if (!isConnected()) {
            Toast.makeText(getActivity(), R.string.internet, Toast.LENGTH_SHORT).show();
        } else {
            Intent msgIntent = new Intent(getActivity(), NotificationsServices.class);
            msgIntent.putExtra("notificationid", notificationId);
            msgIntent.putExtra("url", ApiConstants.notificationsListUrl);
            getActivity().startService(msgIntent);
        }
    }
    /**
     * Called for every non-empty page. The header is built and wired only once, and removing it
     * before adding keeps exactly one copy in the list however many pages arrive.
     */
    private void addSupportHeader() {
        if (supportHeader == null) {
            supportHeader = getLayoutInflater().inflate(R.layout.layout_support_header, listView, false);
            ImageView ivPaymentIssues = supportHeader.findViewById(R.id.iv_payment_issues);
            ImageView ivSupport = supportHeader.findViewById(R.id.iv_support);
            TextView tvPaymentIssues = supportHeader.findViewById(R.id.tv_payment_issues);
            TextView tvSupport = supportHeader.findViewById(R.id.tv_support);

            // The image and the label of each entry share one listener, so both open the same
            // screen.
            View.OnClickListener onPaymentIssuesClick = this::onPaymentIssuesClick;
            View.OnClickListener onSupportClick = this::onSupportClick;

            ivPaymentIssues.setOnClickListener(onPaymentIssuesClick);
            tvPaymentIssues.setOnClickListener(onPaymentIssuesClick);
            ivSupport.setOnClickListener(onSupportClick);
            tvSupport.setOnClickListener(onSupportClick);
        }
        listView.removeHeaderView(supportHeader);
        listView.addHeaderView(supportHeader);
    }

    private void loadFavorites(String urlLoad) {
        // Appends the current page, so page 2 gives favoritesUrl?page=2. The value of page is read
        // when the request is built, so callers must set it first.
        String loadFavoritesUrl = urlLoad+"?page="+page;

        // Volley delivers both callbacks on the main thread.
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, loadFavoritesUrl, null,
                response -> handleFavoritesResponse(response), error -> onLoadError(error)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Headers sent with every list request: the JSON content type, the logged-in user
                // id from AppPreferences, and fixed appversion and platform values.
                HashMap<String, String> headerData = new HashMap<String, String>();
                headerData.put("Content-Type", "application/json; charset=utf-8");
                headerData.put("userid", AppPreferences.loginState().getUserId());
                headerData.put("appversion", String.valueOf(10));
                headerData.put("platform", "4");
                return headerData;
            }
        };
        // With a retry count of -1 Volley makes no retry, so a request that times out after
        // ApiConstants.timeoutMillis goes straight to onLoadError.
        request.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagging with the fragment lets the queue's cancelAll(this) find these requests.
        request.setTag(this);
        this.requestQueue.add(request);
    }

    /**
     * After a delete the list is reloaded from page 1.
     */
    private void onDeleteSuccess(JSONObject response) {
        try {
            progressBar.setVisibility(View.GONE);
            JSONObject obj = new JSONObject(String.valueOf(response));
            progressBar.setVisibility(View.GONE);
            // Resetting page and isLoading before the call makes the reload replace the list with
            // page 1 instead of appending to it.
            page = 1;
            isLoading = true;
            loadFavorites(favoritesUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onDeleteError(VolleyError error) {
        try {
            progressBar.setVisibility(View.GONE);
            // Same toString matching as onLoadError; only the small progress bar shown for the
            // delete is hidden.
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                Toast.makeText(getActivity(), getString(R.string.server), Toast.LENGTH_LONG).show();
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Yes handler of the delete dialog. The dialog is dismissed whether or not the delete was
     * sent, and offline nothing is deleted and only a toast shows.
     */
    private void onDeleteConfirmed(String id, Dialog displayDialog, View view) {
        if (!isConnected()) {
            Toast.makeText(getActivity(), R.string.internet, Toast.LENGTH_SHORT).show();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            deleteFavorite(ApiConstants.notificationsListUrl, id);
        }
        displayDialog.dismiss();
    }

    private void onPaymentIssuesClick(View view) {
        AppUtils.openPaymentIssues(requireContext());
    }

    private void onSupportClick(View view) {
        AppUtils.openSupport(requireContext());
    }

    /**
     * Sends a DELETE to deleteUrl/id, so id 42 gives notificationsListUrl/42. It uses the same
     * headers and no-retry policy as loadFavorites; success reloads from page 1 and failure shows
     * a toast.
     */
    public void deleteFavorite(String deleteUrl, final String id) {
        String deleteFavoritesUrl = deleteUrl + "/" + id;
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.DELETE, deleteFavoritesUrl, null,
                response -> onDeleteSuccess(response),  error -> onDeleteError(error)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headerData = new HashMap<String, String>();
                headerData.put("Content-Type", "application/json; charset=utf-8");
                headerData.put("userid", AppPreferences.loginState().getUserId());
                headerData.put("appversion", String.valueOf(10));
                headerData.put("platform", "4");
                return headerData;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(this);
        this.requestQueue.add(request);
    }


    /**
     * Builds a title-less confirmation popup from alert_popup on a transparent background. It
     * cannot be closed by touching outside, so Yes or No must be chosen. Yes deletes the given
     * item id and No only dismisses.
     */
    public void showDeleteDialog(final String id) {
        final Dialog displayDialog = new Dialog(getActivity());
        displayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        displayDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        displayDialog.setContentView(R.layout.alert_popup);
        displayDialog.setCanceledOnTouchOutside(false);
        TextView txtTitle = displayDialog.findViewById(R.id.popup_title);
        txtTitle.setText(getString(R.string.popup_msg_title));
        TextView txtMessage = displayDialog.findViewById(R.id.popup_txt);
        txtMessage.setText(R.string.delete_fav_item_text);
        TextView dialogButtonYes = displayDialog.findViewById(R.id.dialogButtonYes);
        dialogButtonYes.setText(R.string.yes);

        TextView dialogButtonNo = displayDialog.findViewById(R.id.dialogButtonNo);
        dialogButtonNo.setText(R.string.no);

        dialogButtonYes.setOnClickListener(view -> onDeleteConfirmed(id, displayDialog, view));
        dialogButtonNo.setOnClickListener(view -> {
            try {
                displayDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        displayDialog.show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        // Views are bound first because everything below reads them.
        initViews();
        String userId = AppPreferences.loginState().getUserId();
        try {
            // The queue must exist before loadFavorites adds to it; a failure here is swallowed.
            this.requestQueue = Volley.newRequestQueue(getActivity());
        } catch (Exception e) {
        } catch (Error e) {
        }
        try {
            if (!isConnected()) {
                Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
            } else {
                try {
                    // A progress dialog covers the first load. handleFavoritesResponse or
                    // onLoadError dismisses it, and the user may also cancel it.
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getResources().getString(R.string.loading_your_request));
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                } catch (Exception ignored) {

                }
                progressBar.setVisibility(View.GONE);
                // The first load starts at page 1 with isLoading set, so scrolling cannot request
                // a second page before the first has been shown.
                page = 1;
                isLoading = true;
                loadFavorites(favoritesUrl);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                try {
                    // Fires when the last visible row is the last row and no page is pending. For
                    // example, a first visible row of 15 plus 5 visible rows equals 20 in total;
                    // totalItemCount includes the header row.
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount && !isLoading) {
                        // The page is incremented before the request so loadFavorites asks for the
                        // next page. isLoading is set right after, so further scroll events in the
                        // same gesture send no duplicate request.
                        page++;
                        loadingProgress.setVisibility(View.VISIBLE);
                        loadFavorites(favoritesUrl);
                        isLoading = true;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        refreshLayout.setOnRefreshListener(() -> refreshFavorites());
        return rootView;

    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // onResume registers the receiver only when online, so here it may not be registered;
            // the IllegalArgumentException that unregisterReceiver throws in that case is caught.
            getActivity().unregisterReceiver(receiver);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            if (!isConnected()) {
                Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
            } else {
                // Registered on every online resume and paired with the unregister in onPause.
                getActivity().registerReceiver(receiver, new IntentFilter("app.ObvoVex.Services"));
                // Resetting page before the reload makes onPostExecute replace the list rather
                // than append to it.
                page = 1;
                isLoading = true;
                // Back from an entry: the list is loaded again from page 1 (read state, paging).
                if (messages != null) loadFavorites(favoritesUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Parses one page reply off the main thread and applies it to the list on the main thread. One
     * task is started per reply, and each reads the page field as it stands when onPostExecute
     * runs.
     */
    private class FavoritesParseTask extends AsyncTask<String, String, String> {

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(String... jsonString) {
            String response=jsonString[0];
            ObjectMapper objectMapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            try {
                // Untyped JSON arrays map to Java arrays, and the next setting makes unknown
                // fields be ignored rather than fail the parse.
                objectMapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
                JsonParser parser = factory.createJsonParser(response);
                objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                // The parsed bean goes into the shared field for onPostExecute; a parse failure is
                // only printed.
                favoritesBean = objectMapper.readValue(parser, FavoritesBean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The first page replaces messages and later pages are appended; an empty page
                // leaves the old list in this field.
                if (favoritesBean.getMessages() != null && favoritesBean.getMessages().size() != 0) {
                    if (page == 1 || messages == null) messages = new ArrayList<FavoritesDatum>();
                    messages.addAll(favoritesBean.getMessages());
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return;
                }

            }
            try {
                // Same non-empty test as above, so the list is shown only when rows were added.
                if (favoritesBean.getMessages() != null && favoritesBean.getMessages().size() != 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                    addSupportHeader();
                    // A new adapter is built from all the pages loaded so far.
                    favoritesAdapter = new FavoritesAdapter(getActivity(), R.layout.favorites_list_item, messages);
                    listView.setAdapter(favoritesAdapter);
                    // On later pages the list switches to always-scroll mode and is moved near the
                    // newly added rows, since setting a new adapter otherwise puts the list back
                    // at the top.
                    if (page > 1) {
                        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        scrollToBottom();
                    }
                    favoritesAdapter.notifyDataSetChanged();
                    // The next page may be asked for once this one is shown.
                    isLoading = false;
                } else if (page == 1) {
                    // An empty first page hides the list; an empty later page leaves isLoading
                    // set, so no further page is asked for until a refresh.
                    emptyText.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * FAVORITES LIST   ADAPTER
     */
    public class FavoritesAdapter extends BaseAdapter {
        /**
         * Row layout resource passed in by onPostExecute.
         */
        int layoutResId;


        /**
         * Stores the layout id and points the fragment's favoritesList at data; the Activity
         * argument is not kept.
         */
        public FavoritesAdapter(Activity act, int resource, ArrayList<FavoritesDatum> data) {
            layoutResId = resource;
            favoritesList = data;

        }

        @Override
        public int getCount() {
            return favoritesList.size();
        }

        @Override
        public Object getItem(int position) {
            return favoritesList.get(position);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as its id.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View v = convertView;
            // A new row view is inflated and its child views are cached in a ViewHolder tag; a
            // recycled view reuses its holder.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                try {
                    v = vi.inflate(layoutResId, null);
                } catch (Exception e) {
                }
                holder = new ViewHolder();
                ConstraintLayout parentLayout = v.findViewById(R.id.parent_lyt);
                holder.image = v.findViewById(R.id.contactImage);
                holder.nameText = v.findViewById(R.id.smReceivers);
                holder.messageText = v.findViewById(R.id.message);
                holder.unreadText = v.findViewById(R.id.unreadSmsCount);
                holder.timeText = v.findViewById(R.id.createdAtTime);
                ImageView mAttachmentIcon = v.findViewById(R.id.attachmentIcon);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            // The item's values are copied into the fragment's scratch fields, which the code
            // below reads.
            selectedItem = favoritesList.get(position);
            try {
                favName = selectedItem.getName();
                favInfoText = selectedItem.getText();
                favMessage = selectedItem.getMessage();
                favImageUrl = selectedItem.getImageUrl();
                timeAt = selectedItem.getTimeAt();
                favUserId = String.valueOf(selectedItem.getUserId());
                favAction = String.valueOf(selectedItem.getAction());
                favouriteId = String.valueOf(selectedItem.getFavouriteId());
                favIncomingId = String.valueOf(selectedItem.getIncomingId());
                msgType = String.valueOf(selectedItem.getType());
                unreadCount = String.valueOf(selectedItem.getUnreadCount());
                agoraToken = selectedItem.getToken();
                agoraChannelId = selectedItem.getChannelId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Unread items get a bold message line and read ones the normal face, so a
                // recycled row never keeps the previous row's style.
                if (selectedItem.getIsRead()) {
                    holder.messageText.setTypeface(Typeface.DEFAULT);
                } else {
                    holder.messageText.setTypeface(Typeface.DEFAULT_BOLD);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Type 6 rows show the name blurred and a blurred copy of the bundled caller_bg_image
            // in place of the user's photo. The bitmap is decoded and blurred again on every bind.
            if (msgType.equalsIgnoreCase("6")) {
                if (favName != null && !favName.equalsIgnoreCase("")) {
                    holder.nameText.setText(favName);
                    AppUtils.applyBlur(holder.nameText, BlurMaskFilter.Blur.NORMAL);
                }
                Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.caller_bg_image);
                Bitmap blurredBitmap = AppUtils.blurBitmap(getActivity(), originalBitmap);
                holder.image.setImageBitmap(blurredBitmap);
            } else {
                // A recycled view may have been a blurred type 6 row, so the blur is undone here
                // when a name is present.
                if (favName != null && !favName.equalsIgnoreCase("")) {
                    holder.nameText.setText(favName);
                    // software layer, no mask filter: the name is shown unblurred
                    holder.nameText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    holder.nameText.getPaint().setMaskFilter(null);
                }
                try {
                    if (favImageUrl != null) {
                        // The stored URL is percent-decoded before loading, so %2F becomes /; a
                        // null URL falls back to the bundled placeholder.
                        String strUrl = URLDecoder.decode(favImageUrl, "UTF-8");
                        ImageLoader.displayImage(holder.image, strUrl);
                    } else {
                        holder.image.setImageResource(R.drawable.caller_bg_image);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The message line is always visible; an empty or null text shows as blank.
            if (favInfoText != null && !favInfoText.equalsIgnoreCase("")) {
                holder.messageText.setVisibility(View.VISIBLE);
                holder.messageText.setText(favInfoText);
            } else {
                holder.messageText.setVisibility(View.VISIBLE);
                holder.messageText.setText("");
            }
            // The time is hidden when the item has none.
            if (timeAt != null) {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(timeAt);
            } else {
                holder.timeText.setVisibility(View.GONE);
            }
            // No badge when the unread count is null, empty or "0", and the time turns grey. A
            // count of 3 shows a badge reading 3 and colors the time green.
            if (unreadCount == null || unreadCount.equalsIgnoreCase("") || unreadCount.equalsIgnoreCase("0")) {
                holder.timeText.setTextColor(getResources().getColor(R.color.line_grey));
                holder.unreadText.setVisibility(View.GONE);
            } else {
                holder.unreadText.setVisibility(View.VISIBLE);
                holder.unreadText.setText(unreadCount);
                holder.timeText.setTextColor(getResources().getColor(R.color.green));
            }
            // Listeners are set on each bind with the current position, so a recycled view always
            // acts on the row it now shows.
            v.setOnLongClickListener(view -> onItemLongClick(position, view));
            v.setOnClickListener(view -> onItemClick(position, view));
            return v;
        }

        /**
         * Opens the delete confirmation for the item's id.
         */
        private boolean onItemLongClick(int position, View view) {
                selectedItem = favoritesList.get(position);
                selectedId = String.valueOf(selectedItem.getId());
                showDeleteDialog(selectedId);
                // Returning true consumes the long press, so the click listener does not also run.
                return true;
        }

        /**
         * Tap handler. Offline, only a toast appears. Online, every value of the item is copied
         * into the scratch fields and sent as extras to MessageTypeActivity, and the same id is
         * passed to NotificationsServices.
         */
        private void onItemClick(int position, View view) {
            selectedItem = favoritesList.get(position);
            if (!isConnected()) {
                Toast.makeText(getActivity(), R.string.internet, Toast.LENGTH_SHORT).show();
            } else {
                notificationId = String.valueOf(selectedItem.getId());
                favName = selectedItem.getName();
                favInfoText = selectedItem.getText();
                favMessage = selectedItem.getMessage();
                favImageUrl = selectedItem.getImageUrl();
                favUserId = String.valueOf(selectedItem.getUserId());
                favAction = String.valueOf(selectedItem.getAction());
                favouriteId = String.valueOf(selectedItem.getFavouriteId());
                favIncomingId = String.valueOf(selectedItem.getIncomingId());
                msgType = String.valueOf(selectedItem.getType());
                agoraToken = selectedItem.getToken();
                agoraChannelId = selectedItem.getChannelId();
                videoCallId = String.valueOf(selectedItem.getVideoCallId());
                duration = selectedItem.getDuration();
                coins = selectedItem.getCoins();
                balance = selectedItem.getBalance();
                Intent intent = new Intent(getActivity(), MessageTypeActivity.class);
                intent.putExtra("fav_name", favName);
                intent.putExtra("fav_info_txt", favInfoText);
                intent.putExtra("fav_msg_txt", favMessage);
                intent.putExtra("fav_img_url", favImageUrl);
                intent.putExtra("fav_user_id", favUserId);
                intent.putExtra("fav_action", favAction);
                intent.putExtra("fav_favourite_id", favouriteId);
                intent.putExtra("fav_incoming_id", favIncomingId);
                intent.putExtra("fav_msg_type", msgType);
                intent.putExtra("id", notificationId);
                intent.putExtra("fav_agora_token", agoraToken);
                intent.putExtra("fav_agora_channel_id", agoraChannelId);
                intent.putExtra("video_call_id", videoCallId);
                intent.putExtra("duration", duration);
                intent.putExtra("coins", coins);
                intent.putExtra("balance", balance);
                startActivity(intent);
                startNotificationService(notificationId);

            }
        }

        /**
         * Cached child views of one row, stored as the row view's tag.
         */
        public class ViewHolder {
            CircleImageView image;
            TextView nameText;
            TextView messageText;
            TextView unreadText;
            TextView timeText;
        }
    }
}
