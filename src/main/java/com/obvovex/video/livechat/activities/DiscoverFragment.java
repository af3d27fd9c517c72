/*
 * Shows a two-column, paged grid of users to discover, with a horizontal gender filter row and a
 * country picker, all fed by DiscoverViewModel LiveData that is observed per view. A video call
 * tap checks the stored coin balance and then sends a GET to the video-call endpoint. The response
 * status picks one of three paths: a VIP/coins popup, a background parse of recommended partners
 * shown in a dialog, or a call started through AppUtils. A chat tap checks coins and the message
 * limit, then requests a profile. Views are bound in onCreateView and observers start in
 * onActivityCreated, and the handlers share several fields: selectedUser, responseJson,
 * noPartnerBean, recommendedPartners and partners.
 */
package com.obvovex.video.livechat.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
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
import com.obvovex.video.livechat.offers.CountryListAdapter;
import com.obvovex.video.livechat.offers.DiscoverListAdapter;
import com.obvovex.video.livechat.offers.FilterListAdapter;
import com.obvovex.video.livechat.model.DiscoverData.Country;
import com.obvovex.video.livechat.model.DiscoverData.DiscoverBean;
import com.obvovex.video.livechat.model.DiscoverData.DiscoverInfo;
import com.obvovex.video.livechat.model.DiscoverData.DiscoveryFiltersUtil;
import com.obvovex.video.livechat.model.NoPartnerData.NoPartnerBean;
import com.obvovex.video.livechat.model.NoPartnerData.NoPartnerInfo;
import com.obvovex.video.livechat.prefs.AppPreferences;
import com.obvovex.video.livechat.util.AppUtils;
import com.obvovex.video.livechat.viewmodel.DiscoverViewModel;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverFragment extends BaseFragment {

 /**
  * Inflated layout that bindViews searches for each child view.
  */
 private View rootView;
 private CircleImageView countryImage;
 public LinearLayout countriesLayout;
 private RecyclerView countriesRecycler;
 private FloatingActionButton discoveryFab;

 private FilterListAdapter filterAdapter;
 private DiscoverViewModel discoverViewModel;
 /**
  * Stays null until the first loadDiscover, which stores the LiveData returned by the view model
  * so later page loads reuse it.
  */
 private LiveData<kotlin.Pair<Integer, DiscoverBean>> discoverPagedData = null;

 private RequestQueue requestQueue;
 /**
  * Remaining free messages, read from preferences only for non-VIP users; otherwise it keeps its
  * last value, which is 0 at first.
  */
 private int messageLimit;
 private ProgressBar progressBar;
 private TextView emptyText;
 /**
  * The user last tapped in the grid; its id builds the video-call or profile request path.
  */
 private DiscoverInfo selectedUser;
 private SwipeRefreshLayout refreshLayout;
 private RecyclerView discoverRecycler;
 private RecyclerView filtersRecycler;
 private String message;
 private String status;
 private Dialog partnerDialog;
 private RelativeLayout loadingLayout;
 private PartnerAdapter partnerAdapter;
 private RecyclerView partnerRecyclerView;
 /**
  * Built by PartnerParseTask.onPostExecute before showNoPartnerDialog hands it to a new
  * PartnerAdapter.
  */
 private ArrayList<NoPartnerInfo> recommendedPartners;
 /**
  * Set by the PartnerAdapter constructor and read by that adapter's count, bind and click
  * handlers.
  */
 private ArrayList<NoPartnerInfo> partners;
 /**
  * Overwritten on every bind and again on every click, so it only names the clicked partner inside
  * the click handlers.
  */
 private NoPartnerInfo selectedPartner;
 /**
  * Written on the parse task's background thread and read in its onPostExecute on the main thread.
  */
 private NoPartnerBean noPartnerBean;
 /**
  * Kept as a field so parseResponseInBackground can pass the last initiate response to the parse
  * task.
  */
 private JSONObject responseJson;

 /**
  * onVideoCallClick starts the coin-checked call request in onDiscoverItemClicked. onChatClick goes
  * through onChatClicked, which requests the user profile.
  */
 private DiscoverListAdapter.DiscoverActionListener itemListener = new DiscoverListAdapter.DiscoverActionListener() {
  @Override
  public void onVideoCallClick(DiscoverInfo item, boolean isFromNotification) {
   onDiscoverItemClicked(item);
  }

  @Override
  public void onChatClick(DiscoverInfo item, boolean isFromNotification) {
   onChatClicked(item);
  }
 };

 private void setupDiscoverList() {
  // Two columns; the same manager is given to the view model's scroll listener so it can tell when
  // the end is near and load more.
  GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
  discoverRecycler.setLayoutManager(gridLayoutManager);

  discoverRecycler.setAdapter(discoverViewModel.createAdapter(itemListener));
  discoverRecycler.addOnScrollListener(discoverViewModel.createScrollListener(gridLayoutManager));
 }

 private void bindViews() {
  countryImage = rootView.findViewById(R.id.iv_country);
  countriesLayout = rootView.findViewById(R.id.ll_countries);
  countriesRecycler = rootView.findViewById(R.id.rv_countries);
  discoveryFab = rootView.findViewById(R.id.fab_discovery);
  progressBar = rootView.findViewById(R.id.progress);
  emptyText = rootView.findViewById(R.id.empty);
  discoverRecycler = rootView.findViewById(R.id.rv_discover);
  filtersRecycler = rootView.findViewById(R.id.rv_filters);
  refreshLayout = rootView.findViewById(R.id.discover_refresh);
  loadingLayout = rootView.findViewById(R.id.mLoadingProgress);
 }



/**
 * The field is set before parsing because parseResponseInBackground reads the field, not this
 * parameter. Status is read with getInt, so a missing or non-numeric status throws JSONException;
 * it is caught and nothing is shown. For example, {"status":2,...} becomes "2" and starts the
 * partner parse, while status 0 falls to the call branch.
 */
private void handleInitiateResponse(String userId, JSONObject response) {
 responseJson = response;
 try {
  JSONObject responseJson = new JSONObject(String.valueOf(response));
  String status = String.valueOf(responseJson.getInt("status"));
  if (status != null && status.equalsIgnoreCase("1")) {
   String message = responseJson.getString("message");
   showVipPopup(message);
  } else if (status != null && status.equalsIgnoreCase("2")) {
   parseResponseInBackground();
  } else {
   // Each of these eight keys is required. If any one is missing, getString throws, the catch logs
   // it and no call is started.
   String receiverUid = responseJson.getString("receiverUid");
   String call_id = responseJson.getString("video_call_id");
   String senderId = userId;
   String partnerName = responseJson.getString("name");
   String call_img = responseJson.getString("img");
   String channelId = responseJson.getString("channelId");
   String myToken = responseJson.getString("myToken");
   String otherUserToken = responseJson.getString("otherUserToken");

   AppUtils.startVideoCall(receiverUid, call_id, senderId, partnerName, call_img, channelId, myToken, otherUserToken);
  }
 } catch (JSONException e) {
  e.printStackTrace();
 }
}

 /**
  * Volley errors with no message print as their class name, so these string checks pick the toast.
  * Timeout and server errors show the server text, a no-connection error shows the internet text,
  * and other errors show nothing. Any exception is swallowed, such as getString failing on a
  * detached fragment.
  */
 private void onDiscoverError(VolleyError error) {
  try {
   if (error != null && (error.toString().equals("com.android.volley.TimeoutError")
           || error.toString().equals("com.android.volley.ServerError"))) {
    Toast.makeText(getActivity(), getString(R.string.server), Toast.LENGTH_LONG).show();
   } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
    Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
   }
  } catch (Exception e) {

  }
 }

 private void dismissPartnerDialog(View v) {
  partnerDialog.dismiss();
 }

/**
 * Same as handleInitiateResponse except that status 2 also shows the VIP popup, so a call placed
 * from the partner dialog never opens that dialog again. This path does not touch the responseJson
 * field.
 */
private void handleReInitiateResponse(String userId, JSONObject response) {
 try {
  JSONObject responseJson = new JSONObject(String.valueOf(response));
  String status = String.valueOf(responseJson.getInt("status"));
  if (status != null && status.equalsIgnoreCase("1")) {
   String message = responseJson.getString("message");
   showVipPopup(message);

  } else if (status != null && status.equalsIgnoreCase("2")) {
   String message = responseJson.getString("message");
   showVipPopup(message);

  } else {
   String receiverUid = responseJson.getString("receiverUid");
   String call_id = responseJson.getString("video_call_id");
   String senderId = userId;
   String partnerName = responseJson.getString("name");
   String call_img = responseJson.getString("img");
   String channelId = responseJson.getString("channelId");
   String myToken = responseJson.getString("myToken");
   String otherUserToken = responseJson.getString("otherUserToken");

   AppUtils.startVideoCall(receiverUid, call_id, senderId, partnerName, call_img, channelId, myToken, otherUserToken);
  }
 } catch (JSONException e) {
  e.printStackTrace();
 }
}

 private void onReInitiateError(VolleyError error) {
  try {
   if (error != null && (error.toString().equals("com.android.volley.TimeoutError")
           || error.toString().equals("com.android.volley.ServerError"))) {
    Toast.makeText(getActivity(), getString(R.string.server), Toast.LENGTH_LONG).show();
   } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
    Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
   }
  } catch (Exception e) {

  }
 }

 /**
  * The progress bar is hidden first so it goes away even when parsing fails. org.json getString
  * turns a numeric status 1 into "1", so the comparison works for numbers and strings.
  */
 private void handlePartnerInfoResponse(JSONObject response) {
  try {
   progressBar.setVisibility(View.GONE);

   JSONObject responseJson = new JSONObject(String.valueOf(response));
   message = responseJson.getString("message");
   status = responseJson.getString("status");
   if (status != null && status.equalsIgnoreCase("1")) {
    showVipPopup(message);
   } else {
    // These getString/getInt calls throw on a missing key, which ends in the catch below.
    String userId = responseJson.getString("uid");
    String id = String.valueOf(responseJson.getInt("userId"));
    String imageUrl = responseJson.getString("imageUrl");
    String name = responseJson.getString("name");
    String cometUid = responseJson.getString("cometUid");

   }
  } catch (JSONException e) {
   e.getMessage();
   e.printStackTrace();
  }
 }

 private void onPartnerInfoError(VolleyError error) {
  try {
   progressBar.setVisibility(View.GONE);
   if (error != null && (error.toString().equals("com.android.volley.TimeoutError")
           || error.toString().equals("com.android.volley.ServerError"))) {
    Toast.makeText(getActivity(), getString(R.string.server), Toast.LENGTH_LONG).show();
   } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
    Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
   }
  } catch (Exception e) {

  }
 }

 /**
  * The activity is started before the popup is dismissed; plan_type "coin" selects the coin plans
  * screen.
  */
 private void openCoinPlans(Dialog vipDialog, View v) {
  Intent intent = new Intent(getActivity(), GoProActivity.class);
  intent.putExtra("plan_type", "coin");
  startActivity(intent);
  vipDialog.dismiss();
 }

 private void openVipPlans(Dialog vipDialog, View v) {
  Intent intent = new Intent(getActivity(), GoProActivity.class);
  intent.putExtra("plan_type", "vip");
  startActivity(intent);
  vipDialog.dismiss();
 }

 private void observeCountries() {
  discoverViewModel.getCountries().observe(getViewLifecycleOwner(), this::onCountriesLoaded);
 }

 /**
  * The country icon is shown whenever countries exist. The hint FAB shows only until
  * KEY_COUNTRY_FILTER_SHOWN is set by the first tap on the icon. With a null or empty list the
  * picker, its panel and the FAB are all hidden.
  */
 private void onCountriesLoaded(List<Country> countries) {
  if (countries != null && !countries.isEmpty()) {
   countryImage.setVisibility(View.VISIBLE);
   if (AppPreferences.preferences().getBoolean("KEY_COUNTRY_FILTER_SHOWN")) {
    discoveryFab.setVisibility(View.GONE);
   } else {
    discoveryFab.setVisibility(View.VISIBLE);
   }

   setupCountries(countries);
  } else {
   countryImage.setVisibility(View.GONE);
   countriesLayout.setVisibility(View.GONE);
   discoveryFab.setVisibility(View.GONE);
  }
 }

 /**
  * The LiveData is fetched only on the first call. Later calls just ask for the next page. It is
  * observed once per view, as the observer ends with the view that added it. The progress bar
  * shown here is hidden by the loading-more observer.
  */
 private void loadDiscover() {
  progressBar.setVisibility(View.VISIBLE);
  if (discoverPagedData == null) {
   discoverPagedData = discoverViewModel.loadNextPage();
  } else {
   discoverViewModel.loadNextPage();
  }
  discoverPagedData.observe(getViewLifecycleOwner(), this::submitDiscoverList);
 }

 /**
  * Hands each emitted (Integer, DiscoverBean) pair to the view model, which updates the adapter
  * and state LiveData.
  */
 private void submitDiscoverList(kotlin.Pair<Integer, DiscoverBean> discoverList) {
  discoverViewModel.onPageLoaded(discoverList);
 }

 /**
  * VIP users skip the message limit lookup. For others the "message" preference must be numeric,
  * or parseInt throws. The low-coins dialog opens only when both coins and messageLimit are at
  * most 0. For example, coins 0 with limit 3 still requests the profile, but coins 0 with limit 0
  * shows the dialog.
  */
 private void onChatClicked(DiscoverInfo item) {
  selectedUser = item;
   if (!isNetworkAvailable()) {
    Toast.makeText(getActivity(), R.string.internet, Toast.LENGTH_SHORT).show();
   } else {
    if (AppPreferences.loginState().getString("vip").equalsIgnoreCase("vip")) {
   } else {
    messageLimit = Integer.parseInt(AppPreferences.loginState().getString("message"));
   }

     AppPreferences.loginState().getString("1");
     String coins = AppPreferences.loginState().getString("coin");
    // An empty coin preference counts as 0 instead of making parseInt throw.
    int user_coins = Integer.parseInt(coins.isEmpty() ? "0" : coins);
    if (user_coins <= 0 && messageLimit <= 0) {
     ((BaseActivity) requireActivity()).showLowCoinsDialog(user_coins);
    } else {
     requestUserProfile(ApiConstants.outgoingsUrl, String.valueOf(selectedUser.getUserId()));
    }
   }
 }


 private void onDiscoverItemClicked(DiscoverInfo item) {
  selectedUser = item;
  if (!isNetworkAvailable()) {
   Toast.makeText(getActivity(), R.string.internet, Toast.LENGTH_SHORT).show();
  } else {
   String coins = AppPreferences.loginState().getString("coin");
   Integer uCoins = Integer.parseInt(coins.isEmpty() ? "0" : coins);
   String vip = AppPreferences.loginState().getString("vip");
   // 40 coins is the minimum to place a call. For example, 39 shows the low-coins dialog with 39,
   // and 40 sends the request.
   if (uCoins < 40) {
    ((BaseActivity) getActivity()).showLowCoinsDialog(uCoins);
   } else {
    requestDiscovery(ApiConstants.videoCallsUrl, String.valueOf(selectedUser.getUserId()), selectedUser.getImageUrl());
   }
  }
 }

 private void setupCountries(List<Country> countries) {
  // Rows wrap, so country chips flow onto as many lines as needed.
  FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(requireContext(), FlexDirection.ROW, FlexWrap.WRAP);
  countriesRecycler.setLayoutManager(flexboxLayoutManager);
  CountryListAdapter countryListAdapter = new CountryListAdapter(countries, this::onCountrySelected);
  countriesRecycler.setAdapter(countryListAdapter);
 }

 /**
  * Sets the location before reloading from the first page so the new page uses it, then updates
  * the icon and hides the panel.
  */
 private void onCountrySelected(String countryPath) {
  discoverViewModel.setLocation(countryPath);
  discoverViewModel.loadFirstPage();
  updateCountryIcon(countryPath);
 }


 private void setupFilters() {
  LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false);
  filtersRecycler.setLayoutManager(linearLayoutManager);

  // The filter list from DiscoveryFiltersUtil is built from resources; onActivityCreated uses its
  // first entry as the default gender.
  filterAdapter = new FilterListAdapter(DiscoveryFiltersUtil.INSTANCE.getDiscoveryFilters(getResources()), this::onFilterSelected);
  filtersRecycler.setAdapter(filterAdapter);
 }


 /**
  * Changing the gender restarts paging from the first page.
  */
 private void onFilterSelected(String gender) {
  discoverViewModel.setGender(gender);
  discoverViewModel.loadFirstPage();
 }

 /**
  * Builds a new dialog on every call and replaces partnerDialog, so dismissPartnerDialog and
  * onPartnerCallClick act on the latest one. Color 0 makes the window background transparent, and
  * outside touches do not close it.
  */
 public void showNoPartnerDialog(String msg) {
  partnerDialog = new Dialog(getActivity());
  partnerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  partnerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

  partnerDialog.setContentView(R.layout.no_video_partner_found_popup);
  partnerDialog.setCanceledOnTouchOutside(false);

  ImageView close = partnerDialog.findViewById(R.id.close_popup);
  TextView message = partnerDialog.findViewById(R.id.no_video_msg);
  message.setText(msg);

  partnerRecyclerView = partnerDialog.findViewById(R.id.partner_recyclerView);
  partnerRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

  // The adapter copies this list reference into the partners field, which its count and clicks
  // then read.
  partnerAdapter = new PartnerAdapter(getActivity(), R.layout.no_video_partner_found_layout, recommendedPartners);
  partnerRecyclerView.setAdapter(partnerAdapter);

  close.setOnClickListener(v -> dismissPartnerDialog(v));

  if (partnerDialog != null) {
   partnerDialog.show();
  }
 }

 /**
  * The become-VIP row opens GoProActivity with plan_type "vip" through openVipPlans, and the
  * get-coins text opens it with "coin" through openCoinPlans. Each handler also dismisses the
  * popup.
  */
 public void showVipPopup(String msg) {
  Dialog vipDialog = new Dialog(getActivity());
  vipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  vipDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
  vipDialog.setContentView(R.layout.subscribe_pro_vip_popup);
  vipDialog.setCanceledOnTouchOutside(false);

  ImageView btnClose = vipDialog.findViewById(R.id.close_popup);
  TextView get_coins = vipDialog.findViewById(R.id.get_coins);
  TextView sad_txt = vipDialog.findViewById(R.id.sad_txt);
  LinearLayout beVip = vipDialog.findViewById(R.id.become_vip);

  btnClose.setOnClickListener(view -> vipDialog.dismiss());

  beVip.setOnClickListener(view -> openVipPlans(vipDialog, view));

  get_coins.setOnClickListener(view -> openCoinPlans(vipDialog, view));

  vipDialog.show();
 }

 /**
  * Holds the partner photo and the call area of one grid cell.
  */
 private class PartnerViewHolder extends RecyclerView.ViewHolder {
  public ImageView partnerImage;
  public LinearLayout callLayout;

  PartnerViewHolder(View itemView) {
   super(itemView);
   partnerImage = itemView.findViewById(R.id.chat_partner_img);
   callLayout = itemView.findViewById(R.id.video_chat_lyt);

  }
 }

 /**
  * A one-view-type grid of recommended partners, where a photo tap opens the profile and a call
  * tap starts a call.
  */
 private class PartnerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  PartnerAdapter(Activity context, int layoutId, ArrayList<NoPartnerInfo> partnersList) {
   partners = partnersList;
  }

  @Override
  public int getItemCount() {
   return partners.size();
  }

  @Override
  public int getItemViewType(int position) {
   return super.getItemViewType(position);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
   if (viewHolder instanceof PartnerViewHolder) {
    final PartnerViewHolder partnerViewHolder = (PartnerViewHolder) viewHolder;
    selectedPartner = partners.get(position);
    try {
     String imageurl = selectedPartner.getImageUrl();
     String suserId = selectedPartner.getUserId();
    } catch (Exception e) {
     e.printStackTrace();
    }
    try {
     if (selectedPartner.getImageUrl() != null) {
      String decodedUrl = URLDecoder.decode(selectedPartner.getImageUrl(), "UTF-8");
      app.common.ImageLoader.loadImage(partnerViewHolder.partnerImage, decodedUrl);
     } else {
      partnerViewHolder.partnerImage.setImageResource(R.drawable.guy_avatars);
     }
    } catch (Exception  e) {
     e.printStackTrace();
    }

    // The position is also stored as a tag on both views.
    partnerViewHolder.partnerImage.setTag(position);
    partnerViewHolder.partnerImage.setOnClickListener(v -> {
     onPartnerProfileClick(position, v);
    });

    partnerViewHolder.callLayout.setTag(position);
    partnerViewHolder.callLayout.setOnClickListener(v -> {
     onPartnerCallClick(position, v);
    });
   }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
   // Every view type falls to the default case, so each holder is a PartnerViewHolder.
   RecyclerView.ViewHolder holder = null;
   switch (viewType) {
    default:
     View v = LayoutInflater.from(viewGroup.getContext())
             .inflate(R.layout.no_video_partner_found_layout, viewGroup, false);
     holder = new PartnerViewHolder(v);
     break;
   }

   return holder;
  }

  /**
   * Reloads the partner by position because selectedPartner may point to the last bound row, then
   * opens MyProfileActivity with the partner's user id as "id".
   */
  private void onPartnerProfileClick(int position, View v) {
   selectedPartner = partners.get(position);
   if (!isNetworkAvailable()) {
    Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
   } else {
    Intent intent = new Intent(getActivity(), MyProfileActivity.class);
    intent.putExtra("id", selectedPartner.getUserId());
    startActivity(intent);
   }
  }

  /**
   * The dialog is dismissed before the call request so the result popups are not covered by it.
   */
  private void onPartnerCallClick(int position, View v) {
   selectedPartner = partners.get(position);
   if (!isNetworkAvailable()) {
    Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
   } else {
    if (partnerDialog != null) {
     partnerDialog.dismiss();
    }
    requestReInitiate(ApiConstants.videoCallsUrl, selectedPartner.getUserId(), selectedPartner.getImageUrl());
   }
  }
 }

 /**
  * Toggles the icon's selected state, records once that the country filter has been opened so
  * onCountriesLoaded keeps the FAB hidden, and shows or hides the country panel.
  */
 private void onCountrySelectOpen(View v) {
  v.setSelected(!v.isSelected());
  if (!AppPreferences.preferences().getBoolean("KEY_COUNTRY_FILTER_SHOWN")) {
   AppPreferences.preferences().putBoolean("KEY_COUNTRY_FILTER_SHOWN", true);
  }
  discoveryFab.setVisibility(View.GONE);

  if (countriesLayout.getVisibility() == View.VISIBLE) {
   countriesLayout.setVisibility(View.GONE);
  } else {
   countriesLayout.setVisibility(View.VISIBLE);
  }
 }

 private void setupCountryClick() {
  countryImage.setOnClickListener(this::onCountrySelectOpen);
 }

 /**
  * Without network, or while a load is already running, the spinner is stopped and no new load
  * starts, so pages do not overlap. Otherwise the spinner stays on until the refreshing LiveData
  * fires onRefreshFinished.
  */
 private void onDiscoverRefresh() {
  if (!isNetworkAvailable()) {
   refreshLayout.setRefreshing(false);
   Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
  } else {
   if (discoverViewModel.isLoading()) {
    refreshLayout.setRefreshing(false);
   } else {
    refreshLayout.setRefreshing(true);
    discoverViewModel.loadFirstPage();
   }
  }
 }

 private void setupRefresh() {
  refreshLayout.setOnRefreshListener(this::onDiscoverRefresh);
 }

 /**
  * The Boolean is unboxed, so the view model is expected to post true or false here.
  */
 private void onLoadingChanged(Boolean isLoading) {
  if (isLoading) {
   loadingLayout.setVisibility(View.VISIBLE);
  } else {
   loadingLayout.setVisibility(View.GONE);
  }
 }

 private void observeLoadingState() {
  discoverViewModel.getLoadingLiveData().observe(getViewLifecycleOwner(), this::onLoadingChanged);
 }

 /**
  * Any value from the refreshing LiveData stops the swipe spinner.
  */
 private void onRefreshFinished(Boolean refreshFinished) {
  refreshLayout.setRefreshing(false);
 }

 private void observeRefreshState() {
  discoverViewModel.getRefreshingLiveData().observe(getViewLifecycleOwner(), this::onRefreshFinished);
 }

 /**
  * Any emission from the loading-more LiveData hides the progress bar that loadDiscover shows; the
  * value is not checked.
  */
 private void hideProgress(Boolean hideProgress) {
  progressBar.setVisibility(View.GONE);
 }

 private void observeProgressState() {
  discoverViewModel.getLoadingMoreLiveData().observe(getViewLifecycleOwner(), this::hideProgress);
 }

 private void onEmptyLoad(Boolean isEmpty) {
  if (isEmpty) {
   emptyText.setVisibility(View.VISIBLE);
  } else {
   emptyText.setVisibility(View.GONE);
  }
 }

 private void observeEmptyState() {
  discoverViewModel.getEmptyLiveData().observe(getViewLifecycleOwner(), this::onEmptyLoad);
 }

 /**
  * An empty location stands for all countries and shows the globe icon; otherwise AppUtils maps
  * the location to a flag drawable. The panel is closed either way.
  */
 private void updateCountryIcon(String location) {
  if (TextUtils.isEmpty(location)) {
   countryImage.setImageResource(R.drawable.ic_public);
  } else {
   countryImage.setImageResource(AppUtils.getFlagResource(location));
  }
  countriesLayout.setVisibility(View.GONE);
 }

 @Nullable
 @Override
 public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                          @Nullable Bundle savedInstanceState) {
  // bindViews must run before the setup calls, which all use the bound views. The request queue is
  // created anew with each view and stopped with it.
  rootView = inflater.inflate(R.layout.discover_fragment, container, false);
  requestQueue = Volley.newRequestQueue(getActivity());
  bindViews();
  setupCountryClick();
  setupRefresh();
  setupDiscoverList();
  setupFilters();

  return rootView;
 }

 @Override
 public void onDestroyView() {
  super.onDestroyView();
  // onCreateView makes a new queue for each view, so the one stopped here is not used again.
  requestQueue.stop();
 }

 @Override
 public void onCreate(@Nullable Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  // Scoped to this fragment, so the view model and its paging state outlive a recreated view.
  discoverViewModel = new ViewModelProvider(this).get(DiscoverViewModel.class);
 }

 @Override
 public void onActivityCreated(@Nullable Bundle savedInstanceState) {
  // Observers are registered before the first load so its loading, empty and progress updates
  // reach the UI. The view lifecycle owner exists here because onCreateView has already run.
  super.onActivityCreated(savedInstanceState);
  observeLoadingState();
  observeRefreshState();
  observeProgressState();
  observeEmptyState();
  observeCountries();
  // The gender is set to the first filter's code before loading, so the first page uses the
  // default filter.
  discoverViewModel.setGender(DiscoveryFiltersUtil.INSTANCE.getDiscoveryFilters(getResources()).get(0).getCode());

  // When offline, nothing loads here; only a later swipe refresh can start a load.
  if (!isNetworkAvailable()) {
   Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
  } else {
   loadDiscover();
  }
 }

 @SuppressLint("StaticFieldLeak")
 private class PartnerParseTask extends AsyncTask<String, String, String> {

  @Override
  protected void onPreExecute() {
   super.onPreExecute();

  }

  /**
   * Reads the JSON text into NoPartnerBean with the Jackson 1 mapper. Unknown properties are
   * ignored, and JSON arrays become Java arrays where untyped. On any caught failure noPartnerBean
   * keeps its previous value, null at first. The input string is returned unchanged.
   */
  @Override
  protected String doInBackground(String... params) {
   String parseObj = params[0];
   ObjectMapper mapper = new ObjectMapper();
   JsonParser parser = null;
   JsonFactory f = new JsonFactory();

   try {
    mapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
    parser = f.createJsonParser(parseObj);
    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    noPartnerBean = mapper.readValue(parser, NoPartnerBean.class);

   } catch (NullPointerException e) {
    e.printStackTrace();
   } catch (JsonMappingException e) {
    e.printStackTrace();
   } catch (IOException e) {
    e.printStackTrace();
   }
   return parseObj;
  }

  @Override
  protected void onPostExecute(String result) {
   try {
    if (noPartnerBean != null && noPartnerBean.getRecommended() != null) {
     recommendedPartners = new ArrayList<>(noPartnerBean.getRecommended());
     showNoPartnerDialog((noPartnerBean.getMessage()));
    }
   } catch (Exception e) {
    e.printStackTrace();
   }
   super.onPostExecute(result);
  }
 }

 /**
  * THREAD_POOL_EXECUTOR runs the task in parallel rather than on AsyncTask's serial executor. It
  * relies on handleInitiateResponse having set responseJson just before.
  */
 private void parseResponseInBackground() {
  try {
   new PartnerParseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(responseJson));

  } catch (Exception e) {
   e.getMessage();
   e.printStackTrace();
  }
 }

 /**
  * An empty id or the text "null" sends no request and only records a Crashlytics exception.
  * Otherwise the id is added as a path segment, for example videoCallsUrl + "/42".
  */
 private void requestDiscovery(String url, String userId, String imageUrl) {
  if (!TextUtils.isEmpty(userId) && !userId.equals("null")) {
   String requestUrl = url + "/" + userId;
   Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.GET, requestUrl, null,
           response -> handleInitiateResponse(userId, response),
           error -> onDiscoverError(error)) {
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
     HashMap<String, String> headers = new HashMap<String, String>();
     headers.put("Content-Type", "application/json; charset=utf-8");
     headers.put("userid", AppPreferences.loginState().getUserId());
     headers.put("appversion", String.valueOf(10));
     headers.put("platform", "4");
     return headers;
    }
   };

   // A retry count below zero means a timeout fails at once instead of being retried.
   jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
   // Tags the request with this fragment so the queue can match it by tag.
   jsObjRequest.setTag(this);
   requestQueue.add(jsObjRequest);
  } else {
   FirebaseCrashlytics.getInstance().recordException(new Exception("Discovery Initiate"));
  }

 }

 /**
  * Same request as requestDiscovery, but for a partner picked from the dialog, with the response
  * routed to handleReInitiateResponse.
  */
 private void requestReInitiate(String url, String userId, String imageUrl) {
  if (!TextUtils.isEmpty(userId) && !userId.equals("null")) {

   String requestUrl = url + "/" + userId;
   Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.GET, requestUrl, null,
           response -> handleReInitiateResponse(userId, response),
           error -> onReInitiateError(error)) {
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
     HashMap<String, String> headers = new HashMap<String, String>();
     headers.put("Content-Type", "application/json; charset=utf-8");
     headers.put("userid", AppPreferences.loginState().getUserId());
     headers.put("appversion", String.valueOf(10));
     headers.put("platform", "4");
     return headers;
    }
   };
   jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
   jsObjRequest.setTag(this);
   requestQueue.add(jsObjRequest);
  } else {
   FirebaseCrashlytics.getInstance().recordException(new Exception("Discovery Re-Initiate"));
  }

 }

 /**
  * Unlike the call requests, this one does not check the id for empty or "null" before building
  * the path.
  */
 private void requestUserProfile(String url, String userId) {

 String requestUrl = url +"/" + userId;
 Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.GET, requestUrl, null,
         response -> handlePartnerInfoResponse(response),
         error -> onPartnerInfoError(error)) {
  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
   HashMap<String, String> headers = new HashMap<String, String>();
   headers.put("Content-Type", "application/json; charset=utf-8");
   headers.put("userid", AppPreferences.loginState().getUserId());
   headers.put("appversion", String.valueOf(10));
   headers.put("platform", "4");
   return headers;
  }
 };

 jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
 jsObjRequest.setTag(this);
 requestQueue.add(jsObjRequest);
}

}
