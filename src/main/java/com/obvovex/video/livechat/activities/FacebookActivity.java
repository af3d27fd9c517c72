/*
 * Signs the user in through the Facebook SDK and exchanges the result for an app session. onCreate
 * clears any cached token and profile, shows a spinner and starts the read-permission login. The
 * SDK hands its result back through onActivityResult to the callback manager. On success, a Graph
 * "me" request copies id, names and email into inherited fields, and these are posted as query
 * parameters to the app's login endpoint. The JSON reply is mapped to a LoginBean on a background
 * thread, saved into the login-state preferences and used to pick the next screen. Cancel, error
 * and network failures close this activity after a toast.
 */
package com.obvovex.video.livechat.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.obvovex.video.livechat.ApiConstants;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.model.loginData.LoginBean;
import com.obvovex.video.livechat.prefs.AppPreferences;
import com.obvovex.video.livechat.util.AppUtils;
import com.obvovex.video.livechat.util.ToastUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class FacebookActivity extends BaseActivity {


    /**
     * Created in onCreate and fed by onActivityResult; the login callback fires only if results
     * reach it, so it must exist before the SDK returns.
     */
    CallbackManager callbackManager;

    ProgressDialog progressDialog;

    /**
     * Read from login state in onCreate and sent as guest_token; it stays null if that read
     * throws, and string concatenation then sends the text null.
     */
    private String guestToken;

    /**
     * Session token taken from the parsed LoginBean in onPostExecute and passed on to
     * EditPersonalInfo.
     */
    private String userToken;
    private String imageUrl;
    /**
     * Written by LoginParseTask.doInBackground on a pool thread and read in onPostExecute on the
     * main thread; AsyncTask runs those two steps in that order.
     */
    private String responseJson;
    private LoginBean loginBean;

    /**
     * Owned by this activity; every login POST is queued here and tagged with the activity.
     */
    private RequestQueue requestQueue;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the login screen's result to the SDK; without this the FacebookCallback
        // registered in onCreate is never invoked.
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the activity, so the spinner is dismissed here to keep its
        // window from outliving the activity.
        dismissProgressDialog();
        new Intent(this, Login.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
    }


    @Override
    @SuppressLint({"HardwareIds"})
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        try {
            // Portrait is requested only below API 26; the try/catch keeps any exception from
            // setRequestedOrientation from aborting onCreate.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        requestQueue = Volley.newRequestQueue(this);
        // The SDK is initialised before the AccessToken, Profile and LoginManager calls below,
        // which depend on it.
        FacebookSdk.sdkInitialize(getApplicationContext());


        FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
        // Clearing the cached token and profile forces a fresh login every time, and makes the
        // null check below always true, so callbackManager is always created.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        if (AccessToken.getCurrentAccessToken() == null && Profile.getCurrentProfile() == null) {
            this.callbackManager = CallbackManager.Factory.create();
        }


        this.progressDialog = new ProgressDialog(this);
        getIntent().getExtras();
        try {
            // Computes the hash of each signing certificate; the result is not used.
            for (Signature signature : getPackageManager().getPackageInfo("com.obvovex.video.livechat", PackageManager.GET_SIGNATURES).signatures) {
                MessageDigest digest = MessageDigest.getInstance("SHA");
                digest.update(signature.toByteArray());
                Base64.encodeToString(digest.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException unused) {
        }
        try {
            guestToken = AppPreferences.getLoginState().getGuestToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Falls back to the stored FCM token only when device_id is the empty string.
        deviceId = AppPreferences.getLoginState().getString("device_id");

        if (deviceId.equals("")) {
            deviceId = AppPreferences.getPreferences().getString("FCM_TOKEN");
        }


        try {
            if (this.progressDialog != null) {
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                this.progressDialog.setMessage(getResources().getString(R.string.signing_in));
                // Non-cancelable, so a tap outside cannot hide the spinner while the login runs;
                // it is closed through dismissProgressDialog.
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        // The login starts before the callback is registered; this still works because the outcome
        // arrives later through onActivityResult, after onCreate has returned.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
            // Fields are read in order, and getString throws on a missing key, so a gap stops the
            // copying: without first_name, neither the names nor the email are set. The login
            // request is sent even then, and also when object is null after a Graph error, with
            // whatever values were left unset.
            private void onUserInfoLoaded(JSONObject object, GraphResponse response) {
                try {
                    FacebookActivity.this.accountId = object.getString("id");
                    FacebookActivity.this.firstName = object.getString("first_name");
                    FacebookActivity.this.lastName = object.getString("last_name");
                    FacebookActivity.this.avatarUrl = "https://www.facebook.com/" + FacebookActivity.this.accountId + "/";
                    FacebookActivity.this.email = object.getString("email");

                } catch (Exception e) {
                    e.printStackTrace();
                }

                sendLoginRequest(ApiConstants.loginUrl);

            }

            @Override
            public void onCancel() {
                // If id or email is still missing, the user is sent back to Login with CLEAR_TOP,
                // which removes activities above an existing Login in the task. Otherwise only a
                // failure toast is shown and this activity closes. Any exception along the way
                // also ends in the toast and finish.
                try {
                    FacebookActivity.this.dismissProgressDialog();
                    if (FacebookActivity.this.accountId == null || FacebookActivity.this.email == null) {
                        Toast.makeText(FacebookActivity.this, "We are unable to fetch required info from Facebook. Please provide additional info to proceed.", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(FacebookActivity.this, Login.class);
                        HashMap hashMap = new HashMap();
                        hashMap.put("email", FacebookActivity.this.email);
                        hashMap.put("name", FacebookActivity.this.firstName);
                        hashMap.put("account_id", FacebookActivity.this.accountId);
                        if (FacebookActivity.this.accountId != null) {
                            hashMap.put("avatar", "https://graph.facebook.com/" + FacebookActivity.this.accountId + "/picture?type=large");
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        FacebookActivity.this.startActivity(intent);
                        FacebookActivity.this.finish();
                        return;
                    }
                    Toast.makeText(FacebookActivity.this, "Login Failed,please try again", Toast.LENGTH_SHORT).show();
                    new Intent(FacebookActivity.this, Login.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    FacebookActivity.this.finish();
                } catch (Exception e) {
                    Toast.makeText(FacebookActivity.this, "Login Failed,please try again", Toast.LENGTH_SHORT).show();
                    new Intent(FacebookActivity.this, Login.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    FacebookActivity.this.finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(FacebookException facebookException) {
                try {
                    FacebookActivity.this.dismissProgressDialog();
                    if (FacebookActivity.this.accountId == null || FacebookActivity.this.email == null) {
                        Toast.makeText(FacebookActivity.this, "We are unable to fetch required info from Facebook. Please provide additional info to proceed.", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(FacebookActivity.this, Login.class);
                        HashMap hashMap = new HashMap();
                        hashMap.put("email", FacebookActivity.this.email);
                        hashMap.put("name", FacebookActivity.this.firstName);
                        hashMap.put("account_id", FacebookActivity.this.accountId);
                        if (FacebookActivity.this.accountId != null) {
                            hashMap.put("avatar", "https://graph.facebook.com/" + FacebookActivity.this.accountId + "/picture?type=large");
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        FacebookActivity.this.startActivity(intent);
                        FacebookActivity.this.finish();
                        return;
                    }
                    Toast.makeText(FacebookActivity.this, "Login Failed,please try again", Toast.LENGTH_SHORT).show();
                    new Intent(FacebookActivity.this, Login.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    FacebookActivity.this.finish();
                } catch (Exception e) {
                    Toast.makeText(FacebookActivity.this, "Login Failed,please try again", Toast.LENGTH_SHORT).show();
                    new Intent(FacebookActivity.this, Login.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    FacebookActivity.this.finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                // Keeps the spinner up through the Graph request and the server login; it is next
                // dismissed when the login reply or a Volley error is handled.
                if (FacebookActivity.this.progressDialog != null) {
                    FacebookActivity.this.progressDialog.show();
                }
                GraphRequest newMeRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(), (object, response) -> onUserInfoLoaded(object, response));
                Bundle bundle = new Bundle();
                // Only these four fields are requested; email can still be absent from the reply,
                // which onUserInfoLoaded tolerates by catching the exception.
                bundle.putString("fields", "id, first_name, last_name, email");
                newMeRequest.setParameters(bundle);
                newMeRequest.executeAsync();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Null-checked and wrapped because dismiss can throw once the activity's window is gone; it
     * can be called more than once.
     */
    private void dismissProgressDialog() {
        if (this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Requires loginBean to be set; it is reached only from redirectByType after a successful
     * parse.
     */
    private void openMainActivityTabs() {
        Intent intent = new Intent(this, MainActivityTabs.class);

        intent.putExtra("redirect", loginBean.getRedirect());
        intent.putExtra("user_type", loginBean.getUserType());

        startActivity(intent);
        finish();
    }

    private void openEditPersonalInfo() {
        Intent intent = new Intent(this, EditPersonalInfo.class);

        intent.putExtra("redirect", loginBean.getRedirect());
        intent.putExtra("user_type", loginBean.getUserType());
        intent.putExtra("user_token", userToken);
        intent.putExtra("email", email);
        intent.putExtra("Fname", firstName);
        intent.putExtra("Lname", lastName);
        intent.putExtra("account_id", accountId);

        // Rebuilt from accountId rather than reused, so a null accountId yields a string
        // containing null.
        avatarUrl = "https://www.facebook.com/" + accountId + "/";

        intent.putExtra("avatar", avatarUrl);

        startActivity(intent);
        finish();
    }


    /**
     * Matching is case-insensitive: HOME or host opens the tabs, and info opens profile editing.
     * Null or any other value leaves this activity open with no navigation. Exceptions are only
     * logged.
     */
    private void redirectByType() {
        try {
            if (loginBean.getRedirect() != null) {
                if (loginBean.getRedirect().equalsIgnoreCase("Host") || loginBean.getRedirect().equalsIgnoreCase("Home")) {
                    openMainActivityTabs();
                } else if (loginBean.getRedirect().equalsIgnoreCase("Info")) {
                    openEditPersonalInfo();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoginParseTask extends AsyncTask<String, String, String> {
        LoginParseTask() {
        }


        @Override
        protected String doInBackground(String... params) {
            // Keeps the raw JSON text in the outer field and returns it unchanged; the parsed
            // result is delivered through loginBean, not through the return value.
            responseJson = params[0];
            ObjectMapper objectMapper = new ObjectMapper();
            JsonFactory jsonFactory = new JsonFactory();
            try {
                // Untyped JSON arrays become Object[] instead of List, and unknown server keys are
                // ignored rather than failing the parse.
                objectMapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
                JsonParser jsonParser = jsonFactory.createJsonParser(responseJson);
                objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                loginBean = objectMapper.readValue(jsonParser, LoginBean.class);
            } catch (NullPointerException e2) {
                e2.printStackTrace();
            } catch (JsonMappingException e3) {
                e3.printStackTrace();
            } catch (IOException e4) {
                e4.printStackTrace();
            }
            return responseJson;
        }

        @Override
        protected void onPostExecute(String result) {
            dismissProgressDialog();
            try {
                if (loginBean != null) {
                    userToken = loginBean.getToken();
                    // A null or empty token stops here, before anything is saved, so no partial
                    // login state is written.
                    if (TextUtils.isEmpty(userToken)) {
                        ToastUtil.INSTANCE.showToast("ERR_TOKEN: Please try again!");
                        return;
                    }


                    // All values are written before redirectByType starts the next activity, so
                    // they are in place when it opens.
                    AppPreferences.getLoginState().putString("fname", firstName);
                    AppPreferences.getLoginState().putString("lname", lastName);
                    AppPreferences.getLoginState().putString("gender", gender);
                    AppPreferences.getLoginState().putString("email", email);
                    AppPreferences.getLoginState().putString("uid", accountId);
                    AppPreferences.getLoginState().putString("KEY_MY_UID", loginBean.getMyId());
                    AppPreferences.getLoginState().putString("currency", loginBean.getCurrency());
                    AppPreferences.getLoginState().putString("token", userToken);
                    AppPreferences.getLoginState().putString("redirect", loginBean.getRedirect());
                    AppPreferences.getLoginState().putString("user_type", loginBean.getUserType());

                    redirectByType();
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


    private void parseLoginResponse(JSONObject response) {
        // String.valueOf gives the JSONObject's text, which the task re-parses with Jackson into
        // LoginBean on the thread pool rather than the main thread.
        new LoginParseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));
    }


    private void handleVolleyError(VolleyError error) {
        try {
            dismissProgressDialog();
            // A Volley error's toString is its class name, followed by a colon and the message
            // when a message exists. The equality checks therefore match only message-less
            // timeouts and server errors. Every other error except a no-connection one falls to
            // the last branch, which shows the same server text. A null error throws in the second
            // test; the catch swallows it, and the activity stays open.
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                ToastUtil.INSTANCE.showToast(getResources().getString(R.string.server));
                finish();
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
                finish();
            } else {
                ToastUtil.INSTANCE.showToast(getResources().getString(R.string.server));
                finish();
            }
        } catch (Exception ignored) {
        }
    }

    private void sendLoginRequest(String loginUrl) {
        // The large-picture address is built only when accountId is known; otherwise imageUrl
        // keeps its earlier value, which is null on first use.
        if (accountId != null) {
            imageUrl = "https://graph.facebook.com/" + accountId + "/picture?type=large";
        }
        String gaid = AppPreferences.getPreferences().getString("gaid");
        // Everything goes in the query string. Names, email and image are encoded, so their spaces
        // become %20. The final replaceAll then strips any remaining literal spaces, so a model
        // value like Model 5 is sent as Model5. accountId, guestToken and the AppUtils values are
        // not encoded, and a null accountId or guestToken is sent as the text null.
        String url = (loginUrl + "?first_name=" + Uri.encode(firstName) + "&last_name=" + Uri.encode(lastName) + "&email=" + Uri.encode(email) + "&uid=" + accountId + "&image=" + Uri.encode(imageUrl) + "&device_id=" + AppUtils.getDeviceId(this) + "&source=facebook&os=" + AppUtils.getOsVersion() + "&model=" + AppUtils.getDeviceModel() + "&ip=" + AppUtils.getIpAddress(this) + "&user_type=0&is_guest=0&guest_token=" + guestToken + "&platform=4&gaid=" + gaid).replaceAll(" ", "");


        // No request body is sent; the success reply goes to parseLoginResponse and any failure to
        // handleVolleyError.
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, null, response -> parseLoginResponse(response), error -> handleVolleyError(error)
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                // appversion is fixed at 10, and the platform header repeats the platform=4 query
                // value.
                headers.put("appversion", String.valueOf(10));
                headers.put("platform", "4");
                return headers;
            }
        };
        // A max retry count of -1 disables retries. Volley raises the count to 1 on the first
        // failure, which exceeds -1, so the error goes straight to handleVolleyError after one
        // timeout of ApiConstants.timeoutMillis.
        request.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagging with the activity lets its pending requests be cancelled together with
        // cancelAll(this).
        request.setTag(this);
        requestQueue.add(request);
    }
}
