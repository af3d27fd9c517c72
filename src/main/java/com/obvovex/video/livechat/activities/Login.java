/*
 * Lets the user pick a sign-in route once they have ticked the terms checkbox and accepted a
 * confirmation dialog, then turns the server's login reply into stored preferences and the next
 * screen. Guest sign-in is two chained Volley calls: a GET that yields a uid, then a POST to the
 * login URL with device details. Google sign-in runs the Play Services sign-in intent under
 * request code 15 and POSTs the account profile to the same login URL. Both POST replies go
 * through LoginResponseTask, which parses into the shared loginBean field off the main thread,
 * then saves the token and routes by the redirect value. Startup also shows a reminder dialog that
 * can close the screen, reports install-referrer data, and applies a sticky event that sets which
 * login buttons are visible.
 */
package com.obvovex.video.livechat.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.obvovex.video.livechat.ApiConstants;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.model.loginData.LoginBean;
import com.obvovex.video.livechat.model.referrer.PostReferrerDetailsModel;
import com.obvovex.video.livechat.prefs.AppPreferences;
import com.obvovex.video.livechat.service.ApiClientFactory;
import com.obvovex.video.livechat.service.LoginOptionEvent;
import com.obvovex.video.livechat.util.AppUtils;
import com.obvovex.video.livechat.util.PopupDialogs;
import com.obvovex.video.livechat.util.ToastUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import okhttp3.ResponseBody;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Login extends BaseActivity {

  /**
   * Read from preferences in onCreate and consulted only by openNextScreen to choose between the
   * main tabs and FacebookActivity.
   */
  private boolean isFacebookUser;
  private String accountId;
  /**
   * uid holds the id returned by the first guest call and is sent in the second; responseBody is
   * overwritten by each LoginResponseTask run.
   */
  private String responseBody, uid;
  private RequestQueue requestQueue;
  ProgressDialog progressDialog;
  private ProgressBar progressBar;
  private TextView disclaimerText;
  private CheckBox disclaimerCheckBox;
  private InstallReferrerClient referrerClient;
  private LinearLayout facebookButton, emailButton, googleButton, visitorButton;
  private String userToken;
  /**
   * Shared between the background parse and onPostExecute; a LoginResponseTask run replaces it
   * only when readValue succeeds.
   */
  private LoginBean loginBean;
  private ProgressDialog loadingDialog;
  private GoogleSignInClient googleSignInClient;
  private String imageUrl, guestToken;
  /**
   * Boxed so it stays null when the intent carries no extras; the check in onCreate treats null
   * like false.
   */
  private Boolean guestReLogin;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    checkAppStatus();
    fetchInstallReferrer();

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // getBoolean returns false when the key is absent, so only an explicit true triggers the
      // automatic Google sign-in further down.
      guestReLogin = extras.getBoolean("guest_reLogin");
    }

    try {
      requestQueue = Volley.newRequestQueue(this);
    } catch (Exception | Error e) {
    }

    try {
      accountId = AppPreferences.getInstance().getString("uid");
      isFacebookUser = AppPreferences.getInstance().getBoolean("true");
    } catch (Exception e) {
      e.printStackTrace();
    }

    progressBar = findViewById(R.id.progress);
    ImageView appLogoImage = findViewById(R.id.app_logo);

    disclaimerText = findViewById(R.id.disclaimer);
    disclaimerCheckBox = findViewById(R.id.disclaimer_checkbox);
    try {
      // The lead sentence is 70 characters long, which is where the primary color span below
      // begins.
      SpannableStringBuilder style = new SpannableStringBuilder("By logging into our platform, you agree to have read and accepted our ");
      style.append("Terms of usage");

      final int color = getResources().getColor(R.color.colorPrimaryDark);

      ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms"));
          startActivity(browserIntent);
        }
      };
      // Covers the last 14 characters, exactly the appended "Terms of usage" text.
      style.setSpan(clickableSpan, style.length() - "Terms of usage".length(), style.length(), 0);

      ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(color);
      // Index 70 is the end of the lead sentence, so the primary color starts at the first link
      // text.
      style.setSpan(colorSpan1, 70, style.length(), 0);

      style.append(" and ");
      style.setSpan(new ForegroundColorSpan(Color.WHITE), 88, style.length(), 0);

      style.append("Privacy Policy");

      ClickableSpan clickableSpan2 = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy"));
          startActivity(browserIntent);
        }
      };
      // The link also covers the space before "Privacy Policy"
      style.setSpan(clickableSpan2, style.length() - 15, style.length(), 0);


      ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(color);
      // Starts at 88, the same start as the second link span (103 total characters minus 15), so
      // the color lines up with the clickable range.
      style.setSpan(colorSpan2, 88, style.length(), 0);

      // Without LinkMovementMethod the ClickableSpans would be drawn but would not respond to
      // taps.
      disclaimerText.setMovementMethod(LinkMovementMethod.getInstance());
      disclaimerText.setText(style, TextView.BufferType.SPANNABLE);

    } catch (Exception e) {
      e.printStackTrace();
    }
    facebookButton = findViewById(R.id.login_with_facebook);
    facebookButton.setOnClickListener(view -> onFacebookClick(view));

    visitorButton = findViewById(R.id.login_with_visitor);
    visitorButton.setOnClickListener(view -> onVisitorClick(view));

    emailButton = findViewById(R.id.login_with_email);
    emailButton.setOnClickListener(view -> onEmailClick(view));

    createLoadingDialog();
    // The loading dialog and the sign-in client must both exist before the guest re-login branch
    // below, which launches the sign-in intent straight away.
    configureGoogleSignIn();

    if (guestReLogin != null && guestReLogin) {
      progressBar.setVisibility(View.GONE);
      // Uses request code 15, the same code as the Google button, so onActivityResult handles both
      // starts the same way.
      startActivityForResult(googleSignInClient.getSignInIntent(), 15);
    }

    googleButton = findViewById(R.id.login_with_google);
    googleButton.setOnClickListener(view -> onGoogleClick(view));
    // Registration comes last because the sticky LoginOptionEvent is delivered as soon as the
    // activity registers, and its handler needs all four buttons already bound.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 15 is handled here; handleGoogleResult decides whether the returned task
    // holds an account.
    if (requestCode == 15) {
      Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
      handleGoogleResult(task);
    }
  }


  @Override
  protected void onStart() {
    super.onStart();
    GoogleSignIn.getLastSignedInAccount(this);
  }


  /**
   * Connects to the install referrer service on every onCreate; only the OK response code is acted
   * on, and any other code leaves the data unreported.
   */
  private void fetchInstallReferrer() {
    referrerClient = InstallReferrerClient.newBuilder(this).build();
    referrerClient.startConnection(new InstallReferrerStateListener() {

      @Override
      public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
          case InstallReferrerClient.InstallReferrerResponse.OK:
            try {
              ReferrerDetails response = referrerClient.getInstallReferrer();
              String referrer = response.getInstallReferrer();
              long referrerClickTimestampSeconds = response.getReferrerClickTimestampSeconds();
              long installBeginTimestampSeconds = response.getInstallBeginTimestampSeconds();
              boolean googlePlayInstant = response.getGooglePlayInstantParam();
              postReferrerDetails(referrer, referrerClickTimestampSeconds, installBeginTimestampSeconds, googlePlayInstant);
              // The connection is closed only after a successful read, once the post request has
              // been queued.
              referrerClient.endConnection();
            } catch (RemoteException e) {
              e.printStackTrace();
            }
            break;
        }
      }

      @Override
      public void onInstallReferrerServiceDisconnected() {
      }
    });

  }

  /**
   * Sends the referrer data with the current user id as a fire-and-forget Retrofit call; neither
   * the response nor a failure changes any state here.
   */
  private void postReferrerDetails(String referrer, long referrerClickTimestampSeconds,
                                   long installBeginTimestampSeconds,
                                   boolean googlePlayInstant) {
    PostReferrerDetailsModel postReferrerDetailsModel =
      new PostReferrerDetailsModel(
        AppUtils.getUserId(), referrer, referrerClickTimestampSeconds, installBeginTimestampSeconds,
        googlePlayInstant);

    ApiClientFactory.createApiService().postReferrerDetails(postReferrerDetailsModel).enqueue(
      new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
          response.isSuccessful();
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable th) {
        }
      });

  }

  /* Button click listeners */

  private void onFacebookClick(View v) {
    // All four login buttons share this gate: with no network the internet toast appears, with the
    // terms box unchecked the conditions toast appears, and only otherwise does the confirm dialog
    // open, passing its Boolean answer to the route-specific callback.
    if (!isNetworkConnected()) {
      ToastUtil.INSTANCE.showToast(
        (getResources().getString(R.string.internet)));
    } else if (disclaimerCheckBox.isChecked()) {
      PopupDialogs.INSTANCE.showLoginConfirmDialog(this, resp -> openNextScreen(resp));
    } else {
      ToastUtil.INSTANCE.showToast(getString(R.string.check_conditions));
    }
  }

  private void onVisitorClick(View v) {
    if (!isNetworkConnected()) {
      ToastUtil.INSTANCE.showToast(
        (getResources().getString(R.string.internet)));
    } else if (disclaimerCheckBox.isChecked()) {

      PopupDialogs.INSTANCE.showLoginConfirmDialog(this, resp -> startVisitorLogin(resp));
    } else {
      ToastUtil.INSTANCE.showToast(getString(R.string.check_conditions));
    }
  }

  private void onEmailClick(View v) {
    if (!isNetworkConnected()) {
      ToastUtil.INSTANCE.showToast(
        (getResources().getString(R.string.internet)));
    } else if (disclaimerCheckBox.isChecked()) {
      PopupDialogs.INSTANCE.showLoginConfirmDialog(this, resp -> openEmailLogin(resp));
    } else {
      ToastUtil.INSTANCE.showToast(getString(R.string.check_conditions));
    }
  }

  private void onGoogleClick(View v) {
    if (!isNetworkConnected()) {
      ToastUtil.INSTANCE.showToast(
        (getResources().getString(R.string.internet)));
    } else if (disclaimerCheckBox.isChecked()) {
      PopupDialogs.INSTANCE.showLoginConfirmDialog(this, resp -> startGoogleSignIn(resp));
    } else {
      ToastUtil.INSTANCE.showToast(getString(R.string.check_conditions));
    }
  }

  /**
   * Returns Unit so it can serve as the Kotlin callback of the confirm dialog; a false answer does
   * nothing.
   */
  private Unit startGoogleSignIn(Boolean resp) {
    if (resp) {
      progressBar.setVisibility(View.GONE);
      startActivityForResult(googleSignInClient.getSignInIntent(), 15);
    }
    return null;
  }

  private Unit openEmailLogin(Boolean resp) {
    if (resp) {
      progressBar.setVisibility(View.GONE);
      Intent intent = new Intent(Login.this, LoginWithEmail.class);
      startActivity(intent);
    }
    return null;
  }

  private Unit startVisitorLogin(Boolean resp) {
    if (resp) {
      progressBar.setVisibility(View.GONE);
      try {
        progressDialog = new ProgressDialog(Login.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.signing_in_as_guest));
        progressDialog.setCancelable(false);
        if (progressDialog != null) {
          progressDialog.show();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Starts the two-step guest flow; the spinner stays up until dismissProgress runs on success
      // or on error.
      requestLogin(ApiConstants.guestUidUrl);
    }

    return null;
  }

  /**
   * Opens the main tabs only when isFacebookUser is set and the stored uid is non-empty; every
   * other combination opens FacebookActivity with the same account_id extra, which may be null.
   */
  private Unit openNextScreen(Boolean resp) {
    if (resp) {
      if (isFacebookUser) {
        if (accountId != null && !accountId.equals("")) {
          Intent intent = new Intent(Login.this, MainActivityTabs.class);
          intent.putExtra("account_id", accountId);
          startActivity(intent);
        } else {
          Intent intent = new Intent(Login.this, FacebookActivity.class);
          intent.putExtra("account_id", accountId);
          startActivity(intent);
        }
      } else {
        Intent intent = new Intent(Login.this, FacebookActivity.class);
        intent.putExtra("account_id", accountId);
        startActivity(intent);
      }
    }
    return null;
  }

  /**
   * First guest step: a GET whose JSON reply goes to onGuestUidReceived and whose failure goes to
   * showLoginError.
   */
  public void requestLogin(String url) {
    JsonObjectRequest jsonRequestLogin = new JsonObjectRequest(Request.Method.GET, url, null,
      response -> onGuestUidReceived(response), error -> showLoginError(error)) {
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/json; charset=utf-8");
        params.put("appversion", String.valueOf(10));
        params.put("platform", "4");
        return params;
      }
    };
    // A retry count of -1 means Volley never retries, so a single timeout ends the attempt.
    jsonRequestLogin.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis,
      -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    // Tagging with the activity lets every request queued here be cancelled together through
    // cancelAll(this).
    jsonRequestLogin.setTag(this);
    requestQueue.add(jsonRequestLogin);
  }

  private void showLoginError(VolleyError error) {

    try {
      dismissProgress();
      // Throwable.toString yields the bare class name only when the error has no message, so these
      // exact matches catch message-less timeouts and server errors; other error types get no
      // toast, though the progress is already dismissed.
      if (error != null && (error.toString().equals("com.android.volley.TimeoutError") ||
        error.toString().equals("com.android.volley.ServerError"))) {
        ToastUtil.INSTANCE.showToast((getResources().getString(R.string.server)));
      } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
        ToastUtil.INSTANCE.showToast((getResources().getString(R.string.internet)));
      }
    } catch (Exception e) {
    }

  }

  private void onGuestUidReceived(JSONObject response) {
    try {
      // getString and getInt throw when a key is missing, so the uid, name and status lookups also
      // work as presence checks; a missing key lands in the catch and shows the server toast.
      JSONObject json_data = new JSONObject(String.valueOf(response));
      uid = json_data.getString("uid");
      json_data.getString("name");
      String.valueOf(json_data.getInt("status"));
      // The guest POST goes out only after uid is stored, because it builds its URL from that
      // field.
      requestGuestLogin();
    } catch (Exception e) {
      e.printStackTrace();
      dismissProgress();
      ToastUtil.INSTANCE.showToast((getResources().getString(R.string.server)));
    }
  }

  private void requestGuestLogin() {
    String url = ApiConstants.loginUrl;
    String gaId = AppPreferences.getGlobalInstance().getString("gaid");
    // The AppUtils values are concatenated without encoding, and gaid comes from the global
    // preferences instance rather than the per-user one.
    String uniqueURl = url + "?is_guest=" + "1" +
      "&uid=" + uid +
      "&device_id=" + AppUtils.getDeviceId(this) +
      "&os=" + AppUtils.getOsVersion() +
      "&model=" + AppUtils.getDeviceModel() +
      "&user_type=" + "0" +
      "&ip=" + AppUtils.getIpAddress(this) +
      "&source=guest"
      + "&platform=" + "4"
      + "&gaid=" + gaId;
    // Strips every space from the whole URL, so a device model such as "Model X 2" is sent as
    // "ModelX2"; raw spaces would otherwise leave the URL invalid.
    uniqueURl = uniqueURl.replaceAll(" ", "");
    JsonObjectRequest jsonRequestLogin = new JsonObjectRequest(Request.Method.POST, uniqueURl, null,
      response -> parseGuestResponse(response), error -> showGuestVolleyError(error)) {
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/json; charset=utf-8");
        params.put("appversion", String.valueOf(10));
        params.put("platform", "4");
        return params;
      }
    };
    jsonRequestLogin.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis,
      -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    jsonRequestLogin.setTag(this);
    requestQueue.add(jsonRequestLogin);
  }

  /**
   * Moves parsing off the main thread; String.valueOf turns the JSONObject back into text for the
   * Jackson parser.
   */
  private void parseGuestResponse(JSONObject response) {
    new LoginResponseTask()
      .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
        String.valueOf(response));
  }

  private void showGuestVolleyError(VolleyError error) {
    try {
      dismissProgress();
      if (error != null && (error.toString().equals("com.android.volley.TimeoutError") ||
        error.toString().equals("com.android.volley.ServerError"))) {
        ToastUtil.INSTANCE.showToast((getResources().getString(R.string.server)));
      } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
        ToastUtil.INSTANCE.showToast((getResources().getString(R.string.internet)));
      }
    } catch (Exception e) {
    }
  }

  /**
   * Clears both indicators used by the guest flow; the null check skips the dialog when the guest
   * flow never created it.
   */
  private void dismissProgress() {
    try {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
      progressBar.setVisibility(View.GONE);
    } catch (Exception e) {
    }

  }

  /**
   * Shared by the guest and Google flows: doInBackground fills the outer loginBean on a pool
   * thread, then onPostExecute, on the main thread, closes both progress indicators, saves the
   * login and routes.
   */
  @SuppressLint("StaticFieldLeak")
  private class LoginResponseTask extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... params) {
      responseBody = params[0];
      ObjectMapper mapper = new ObjectMapper();
      JsonFactory factory = new JsonFactory();
      try {
        mapper.configure(
          DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
        // Arrays map to Java arrays and unknown fields are ignored, so extra keys in the reply
        // don't fail the parse; both settings are applied before readValue runs.
        JsonParser jsonParser = factory.createJsonParser(responseBody);
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        loginBean = mapper.readValue(jsonParser, LoginBean.class);

      } catch (NullPointerException n) {
        n.printStackTrace();
      } catch (JsonMappingException j) {
        j.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // The raw text is returned whether or not parsing worked; onPostExecute decides by
      // loginBean, not by this value.
      return responseBody;
    }

    @Override
    protected void onPostExecute(String result) {
      dismissProgress();
      dismissLoadingDialog();
      try {
        if (loginBean != null) {
          userToken = loginBean.getToken();
          // A reply without a token stops here, before anything is written to preferences.
          if (TextUtils.isEmpty(userToken)) {
            ToastUtil.INSTANCE.showToast("ERR_TOKEN: Please try again!");
            return;
          }
          // These five values are written before routing, so they are already stored when the next
          // screen starts.
          AppPreferences.getInstance().put("KEY_MY_UID", loginBean.getMyId());
          AppPreferences.getInstance().put("token", userToken);
          AppPreferences.getInstance().put("currency", loginBean.getCurrency());
          AppPreferences.getInstance().put("redirect", loginBean.getRedirect());
          AppPreferences.getInstance().put("user_type", loginBean.getUserType());
          routeByRedirect();
        } else {
          // Reached while loginBean is still null, meaning no reply has parsed successfully yet.
          ToastUtil.INSTANCE.showToast((getResources().getString(R.string.server)));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }
  }

  /**
   * Shown on every onCreate; a false answer closes the activity through finishIfNotAllowed.
   */
  private void checkAppStatus() {
    PopupDialogs.INSTANCE.showReminderDialog(this, (resp) -> finishIfNotAllowed(resp));
  }

  private Unit finishIfNotAllowed(Boolean resp) {
    if (!resp) {
      finish();
    }
    return null;
  }

  /**
   * "Home" and "Host" (either case) open the main tabs and "Info" opens the profile editor; a null
   * or any other value leaves the user on this screen with no message.
   */
  private void routeByRedirect() {
    try {
      if (loginBean.getRedirect() != null) {
        if (loginBean.getRedirect().equalsIgnoreCase("Home") || loginBean.getRedirect().equalsIgnoreCase("Host")) {
          openMainActivity();
        } else if (loginBean.getRedirect().equalsIgnoreCase("Info")) {
          openPersonalInfo();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void openPersonalInfo() {
    Intent intent = new Intent(this, EditPersonalInfo.class);
    intent.putExtra("user_token", userToken);
    startActivity(intent);
    // Both routing targets finish this activity, so Back does not return to the login screen.
    finish();
  }

  private void openMainActivity() {
    Intent intent = new Intent(this, MainActivityTabs.class);
    intent.putExtra("redirect", loginBean.getRedirect());
    startActivity(intent);
    finish();
  }

  /**
   * Requests email and profile on top of the default sign-in; handleGoogleAccount later rejects an
   * account without an email.
   */
  private void configureGoogleSignIn() {
    GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
    gsoBuilder.requestEmail();
    gsoBuilder.requestProfile();
    GoogleSignInOptions signInOptions = gsoBuilder.build();
    googleSignInClient = GoogleSignIn.getClient(this, signInOptions);
  }

  private void dismissLoadingDialog() {
    try {
      loadingDialog.dismiss();
    } catch (Exception e) {
    }
  }

  private void createLoadingDialog() {
    loadingDialog = new ProgressDialog(this);
    loadingDialog.setCanceledOnTouchOutside(false);
    loadingDialog.setMessage("Logging...");
  }

  private void handleGoogleResult(Task<GoogleSignInAccount> completedTask) {
    try {
      // The dialog is shown before the result is read and is closed only by showGoogleLoginError,
      // showGoogleVolleyError or LoginResponseTask.
      loadingDialog.show();
      GoogleSignInAccount account = completedTask.getResult(ApiException.class);
      handleGoogleAccount(account);
    } catch (ApiException e) {
      e.printStackTrace();
      showGoogleLoginError(null);
    }
  }

  private void handleGoogleAccount(GoogleSignInAccount account) {
    // An account without an email stops here with the generic failure toast and no server request.
    if (TextUtils.isEmpty(account.getEmail())) {
      showGoogleLoginError(null);
      return;
    }

    // imageUrl is overwritten only when a photo exists; otherwise it keeps its earlier value.
    if (account.getPhotoUrl() != null) {
      imageUrl = account.getPhotoUrl().toString();
    }

    try {
      // The stored guest token is sent as guest_token in the Google login request below.
      guestToken = AppPreferences.getInstance().getGuestToken();

    } catch (Exception e) {
      e.printStackTrace();
    }

    signInWithGoogleAccount(account);
  }

  private void signInWithGoogleAccount(GoogleSignInAccount account) {
    if (account.getEmail() != null) {
      AppPreferences.getInstance().put("email", account.getEmail());
    }

    String url = ApiConstants.loginUrl;
    String gaId = AppPreferences.getGlobalInstance().getString("gaid");
    // Names, email and image are Uri-encoded, so their spaces become %20 and survive the space
    // stripping below; is_guest=0 and source=google set this request apart from the guest POST.
    String uniqueURl = url + "?first_name=" + Uri.encode(account.getGivenName()) +
      "&last_name=" + Uri.encode(account.getFamilyName()) +
      "&email=" + Uri.encode(account.getEmail()) +
      "&is_guest=" + "0" +
      "&uid=" + account.getId() +
      "&device_id=" + AppUtils.getDeviceId(this) +
      "&image=" + Uri.encode(imageUrl) +
      "&os=" + AppUtils.getOsVersion() +
      "&model=" + AppUtils.getDeviceModel() +
      "&user_type=" + "0" +
      "&guest_token=" + guestToken +
      "&ip=" + AppUtils.getIpAddress(this) +
      "&source=" + "google"
      + "&platform=" + "4"
      + "&gaid=" + gaId;

    uniqueURl = uniqueURl.replaceAll(" ", "");

    JsonObjectRequest jsonRequestLogin = new JsonObjectRequest(Request.Method.POST, uniqueURl, null,
      response -> parseLoginResponse(response), error -> showGoogleVolleyError(error)) {
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/json; charset=utf-8");
        params.put("appversion", String.valueOf(10));
        params.put("platform", "4");
        return params;
      }
    };
    jsonRequestLogin.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis,
      -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    jsonRequestLogin.setTag(this);
    requestQueue.add(jsonRequestLogin);
  }

  /**
   * Same parsing path as the guest reply; LoginResponseTask does not know which flow started it.
   */
  private void parseLoginResponse(JSONObject response) {
    new LoginResponseTask()
      .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
        String.valueOf(response));

  }

  /**
   * Unlike the guest handlers, this also closes the loading dialog opened in handleGoogleResult.
   */
  private void showGoogleVolleyError(VolleyError error) {
    try {
      dismissProgress();
      dismissLoadingDialog();
      if (error != null && (error.toString().equals("com.android.volley.TimeoutError") ||
        error.toString().equals("com.android.volley.ServerError"))) {
        ToastUtil.INSTANCE.showToast((getResources().getString(R.string.server)));
      } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
        ToastUtil.INSTANCE.showToast((getResources().getString(R.string.internet)));
      }
    } catch (Exception e) {
    }

  }

  /**
   * A null or empty msg falls back to a fixed failure text; every caller shown here passes null.
   */
  private void showGoogleLoginError(String msg) {
    if (!TextUtils.isEmpty(msg)) {
      ToastUtil.INSTANCE.showToast(msg);
    } else {
      ToastUtil.INSTANCE.showToast("Google login failed!");
    }

    dismissLoadingDialog();
  }

  /**
   * Sticky, so the last posted visibility event is applied at registration even if it was posted
   * before this activity existed; each button is shown or hidden on its own flag.
   */
  @Subscribe(sticky = true)
  public void listenLoginOptionButtonVisibility(LoginOptionEvent event) {
    if (event.isFacebookVisible()) {
      facebookButton.setVisibility(View.VISIBLE);
    } else {
      facebookButton.setVisibility(View.GONE);
    }
    if (event.isGoogleVisible()) {
      googleButton.setVisibility(View.VISIBLE);
    } else {
      googleButton.setVisibility(View.GONE);
    }
    if (event.isEmailVisible()) {
      emailButton.setVisibility(View.VISIBLE);
    } else {
      emailButton.setVisibility(View.GONE);
    }
    if (event.isVisitorVisible()) {
      visitorButton.setVisibility(View.VISIBLE);
    } else {
      visitorButton.setVisibility(View.GONE);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregistering stops further events from reaching the views of a destroyed activity.
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
  }
}
