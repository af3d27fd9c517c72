/*
 * Verifies an e-mail sign-in code and then signs the user in. On creation it asks the server for a
 * code for the e-mail passed in the intent and keeps the returned id in otpId, which both verify
 * and resend send later. The submit button is enabled only while the pin field holds exactly six
 * characters. Submit sends a Volley POST with the code, the code id, device data and the guest
 * token as query parameters. The JSON reply is parsed into a LoginBean on a background thread; its
 * token is saved and the redirect value picks the next screen. loginDialog is shown by the verify
 * request and dismissed either by the error handler or after parsing.
 */
package com.obvovex.video.livechat.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.model.loginData.LoginBean;
import com.obvovex.video.livechat.model.resentOtp.ResendOtpValue;
import com.obvovex.video.livechat.model.verifyOtp.VerifyOtpValue;
import com.obvovex.video.livechat.util.UserUtils;
import com.obvovex.video.livechat.util.AppUtils;
import com.obvovex.video.livechat.util.ToastUtil;
import com.obvovex.video.livechat.prefs.AppPreferences;
import com.obvovex.video.livechat.service.ApiClientFactory;
import com.obvovex.video.livechat.ApiConstants;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.alimuzaffar.lib.pin.PinEntryEditText;

public class EmailVerifyOTPActivity extends BaseActivity {
    private RequestQueue requestQueue;
    private TextView emailText;
    private TextView submitButton;
    private TextView resendButton;
    private String userEmail;
    /**
     * Set only on fetchOtp's success path, so a verify sent before then puts the text "null" into
     * otp_id.
     */
    private String otpId;
    private String otpText;
    private String otpCheck;
    public OtpValidator otpValidator = new OtpValidator();
    private String guestToken;
    private String userToken;
    private ProgressBar progressBar;
    private String loginJson;
    /**
     * Written by LoginResultTask on a worker thread and read in onPostExecute on the UI thread; a
     * failed parse leaves the previous value, which is null on the first attempt.
     */
    private LoginBean loginBean;
    private PinEntryEditText otpEdit;
    /**
     * A new dialog is created for each verify request; onVerifyError or
     * LoginResultTask.onPostExecute dismisses it.
     */
    private ProgressDialog loginDialog;
    private ProgressDialog fetchDialog;

    /**
     * Shows the progress bar here; resendOtp's callback hides it again when a response arrives.
     */
    private void onResendClick(View view) {
        if (!isNetworkAvailable()){
            Toast.makeText(getApplicationContext(), getString(R.string.internet),
                    Toast.LENGTH_LONG).show();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            resendOtp();
        }
    }

    /**
     * Sends every value as a query parameter on a POST with a null JSON body. url is the base
     * endpoint, and the field values are read at the moment of the call.
     */
    private void verifyOtpRequest(String url) {
        try {
            // The dialog is built inside try so that a failure to show it does not stop the
            // request below.
            loginDialog = new ProgressDialog(this);
            loginDialog.setCanceledOnTouchOutside(false);
            loginDialog.setMessage("Logging...");
            loginDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String deviceId = AppUtils.getDeviceId(this);
        String deviceOs = AppUtils.getOsVersion();
        String deviceModel = AppUtils.getDeviceModel();
        // Same platform value as the header below and as ObvoVexApplication.getPlatformId.
        String platform= "4";
        String enteredOtp= otpEdit.getText().toString().trim();
        String isGuestUser="0";
        String source="email";
        // Left empty, so the query carries "uid=" with no value.
        String lastToken="";
        // gaid comes from the default preferences instance, while guestToken was read through
        // getInstance() in onCreate.
        String gaid= AppPreferences.getDefaultInstance().getString("gaid");
        String ip= AppUtils.getIpAddress(this);

        // Only the e-mail goes through Uri.encode; every other value is concatenated as it stands.
        String verifyOtpUrl = (url+"?device_id="+deviceId+"&os="+deviceOs+"&model="+deviceModel+
                "&platform="+platform+
                "&inp_otp="+enteredOtp+
                "&otp_id="+otpId+
                "&user_type=0"+
                "&email="+ Uri.encode(userEmail)+
                "&guest_token="+ guestToken+
                "&gaid="+gaid+
                "&ip="+ip+
                "&is_guest="+isGuestUser+
                "&source="+source+
                "&uid="+lastToken);

        // Removes spaces from the whole URL, e.g. model "Pixel 7" is sent as "Pixel7"; the encoded
        // e-mail has none left.
        verifyOtpUrl =verifyOtpUrl.replaceAll(" ", "");

        // The body is null, so all data travels in the URL. Volley delivers both the success and
        // the error callback on the main thread, so they can touch views.
        final Request<JSONObject> userRequest = new JsonObjectRequest(Request.Method.POST, verifyOtpUrl, null,
                this::onVerifyResponse, this::onVerifyError) {

            //This is for Headers If You Needed
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                // The header value 10 matches ObvoVexApplication.getAppVersionCode.
                headers.put("appversion", String.valueOf(10));
                headers.put("platform", "4");
                return headers;
            }

        };

        // A retry count of -1 means the first timeout or failure goes straight to onVerifyError,
        // with no second attempt.
        userRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The tag lets onDestroy cancel every request this activity queued, using a single
        // cancelAll call.
        userRequest.setTag(this);
        requestQueue.add(userRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling first stops pending callbacks from reaching a destroyed activity; stop then
        // ends the dispatchers of the queue that onCreate created for this activity.
        requestQueue.cancelAll(this);
        requestQueue.stop();
    }

    private void bindClickListeners() {
        // Runs at the end of onCreate, after bindViews has filled these fields.
        submitButton.setOnClickListener(
                view -> onSubmitClick(view));
        resendButton.setOnClickListener(
                view -> onResendClick(view));
    }

    private void bindViews() {
        emailText=findViewById(R.id.email_id_reg);
        otpEdit = findViewById(R.id.otp_edit);
        resendButton =findViewById(R.id.btn_resend);
        submitButton =findViewById(R.id.btn_submit);
        progressBar = findViewById(R.id.progress);
    }

    /**
     * Sends the stored otpId through Retrofit, which on Android calls back on the main thread.
     */
    private void resendOtp() {
        ApiClientFactory.createApiService().resendOtp(otpId).enqueue(new Callback<ResendOtpValue>() {
            @Override
            public void onResponse(Call<ResendOtpValue> call, Response<ResendOtpValue> response) {
                // A 400 only hides the progress bar. Any other status also hides it and shows the
                // body's message when both the body and the message exist.
                if (response.code() == 400) {
                    progressBar.setVisibility(View.GONE);
                    response.errorBody().toString();
                } else {
                    progressBar.setVisibility(View.GONE);
                    if (response.body() != null && response.body().getMessage() != null) {
                        ToastUtil.INSTANCE.showToast(response.body().getMessage());
                    }
                }

            }

            @Override
            public void onFailure(Call<ResendOtpValue> call, Throwable t) {

            }
        });
    }

    /**
     * Reads "message" from a copy of the reply. A missing key throws JSONException, which skips
     * only the toast, and the login parse below still runs.
     */
    private void onVerifyResponse(JSONObject response) {
        String jsonString, message;
        try {
            jsonString = String.valueOf(response);
            JSONObject obj = new JSONObject(jsonString);
            message = obj.getString("message");
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The reply is handed over as a string on the thread-pool executor. loginDialog stays
        // visible until onPostExecute dismisses it.
        new LoginResultTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));


    }
    /**
     * Matching is done on error.toString(), which Volley gives as the class name plus ": message"
     * when a message exists. So equals matches a TimeoutError or ServerError only when it has no
     * message, and contains catches a NoConnectionError either way. Any other error only dismisses
     * the dialog.
     */
    private void onVerifyError(VolleyError error) {
        try {
            if (loginDialog != null) {
                loginDialog.dismiss();
            }
            if( error!= null && (error.toString().equals("com.android.volley.TimeoutError") || (error.toString().equals("com.android.volley.ServerError")))){
                Toast.makeText(this, getString(R.string.server),
                        Toast.LENGTH_LONG).show();
            }
            else{
                if( error!= null &&  error.toString().contains("com.android.volley.NoConnectionError")){
                    Toast.makeText(this, getString(R.string.internet),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        catch (Exception e){

        }

    }
    /**
     * Submit is reachable only while the button is enabled, which happens at a pin length of six.
     */
    private void onSubmitClick(View view) {
        if (!isNetworkAvailable()){
            Toast.makeText(getApplicationContext(), getString(R.string.internet),
                    Toast.LENGTH_LONG).show();
        } else {
            verifyOtpRequest(ApiConstants.otpLoginUrl);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verify_otp);
        // The queue belongs to this activity alone, so onDestroy can stop it without affecting
        // other screens.
        requestQueue= Volley.newRequestQueue(this);
        // Views must be bound before fetchOtp, because its callbacks hide progressBar and read the
        // field values.
        bindViews();

        Bundle bundle = getIntent().getExtras();
        if (bundle!=null) {
            // Without extras userEmail stays null; fetchOtp is still called with it, and the
            // e-mail label is hidden below.
            userEmail = bundle.getString("email");

        }
        try {
            // Read once here; verifyOtpRequest sends this value as guest_token.
            guestToken = AppPreferences.getInstance().getToken();
        }catch (Exception e) {
            e.printStackTrace();
        }
        try {
            progressBar.setVisibility(View.GONE);
            // The code is requested as soon as the screen opens, with no user action.
            fetchOtp();
        }catch (Exception e) {
            e.printStackTrace();
        }
        try{
            if(userEmail != null && !userEmail.equals("")){
                emailText.setText(userEmail);
                // A non-empty e-mail is also stored in preferences under "email".
                AppPreferences.getInstance().putString("email",userEmail);
            }else{
                emailText.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        otpEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                otpText=otpEdit.getText().toString();
                otpCheck = otpValidator.validateOtp(otpText);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                otpText=otpEdit.getText().toString();
                otpCheck = otpValidator.validateOtp(otpText);
            }

            @Override
            public void afterTextChanged(Editable s) {
                otpText=otpEdit.getText().toString();
                otpCheck = otpValidator.validateOtp(otpText);
                try {
                    // For example, typing the fifth digit keeps the button grey and disabled, the
                    // sixth enables it with the black style, and deleting one digit disables it
                    // again.
                    if(s.length() == 6) {
                        submitButton.setEnabled(true);
                        submitButton.setClickable(true);
                        submitButton.setTextColor(getResources().getColor(R.color.black));
                        submitButton.setBackground(getResources().getDrawable(R.drawable.btn_border_round_box));

                    } else {
                        submitButton.setEnabled(false);
                        submitButton.setClickable(false);
                        submitButton.setTextColor(getResources().getColor(R.color.stmt_grey));
                        submitButton.setBackground(getResources().getDrawable(R.drawable.outline_roundcorner_box));
                    }
                }catch (Exception e) {
                    // If styling throws, the button is left enabled so the user can still submit.
                    submitButton.setEnabled(true);
                    submitButton.setClickable(true);
                    submitButton.setTextColor(getResources().getColor(R.color.black));
                    submitButton.setBackground(getResources().getDrawable(R.drawable.btn_border_round_box));
                    e.printStackTrace();
                }


            }
        });
        // Listeners are attached last, once the views and the watcher are ready.
        bindClickListeners();
    }


    /**
     * Shows a blocking dialog, then asks the server to send a code to userEmail. Every outcome
     * dismisses the dialog and hides the progress bar.
     */
    public void fetchOtp() {
        try{
            fetchDialog = new ProgressDialog(this);
            fetchDialog.setCanceledOnTouchOutside(false);
            fetchDialog.setMessage("Fetching OTP...");
            fetchDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }

        ApiClientFactory.createApiService().verifyOtp(userEmail).enqueue(new Callback<VerifyOtpValue>() {
            @Override
            public void onResponse(Call<VerifyOtpValue> call, Response<VerifyOtpValue> response) {
                // Retrofit gives a null body for any non-2xx status, so such replies end here with
                // a generic toast.
                if (response.body() == null){
                    try {
                        progressBar.setVisibility(View.GONE);
                        fetchDialog.dismiss();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    ToastUtil.INSTANCE.showToast("Error!");
                    return;
                }
                if (response.code() == 400) {
                    try {
                        progressBar.setVisibility(View.GONE);
                        fetchDialog.dismiss();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    Toast.makeText(EmailVerifyOTPActivity.this, response.errorBody().toString(), Toast.LENGTH_SHORT).show();
                    response.errorBody().toString();
                } else {
                    try{
                        progressBar.setVisibility(View.GONE);
                        fetchDialog.dismiss();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    VerifyOtpValue verifyOtpValue = response.body();
                    // A missing or empty id shows an error and leaves otpId unchanged, so verify
                    // and resend would still use the old value.
                    if (verifyOtpValue.getId() == null || TextUtils.isEmpty(verifyOtpValue.getId().toString())){
                        ToastUtil.INSTANCE.showToast("ERR_OTP_ID: Please try again!");
                        return;
                    }
                    // The id is stored as text because it is concatenated into the verify URL and
                    // passed to resendOtp.
                    otpId = String.valueOf(verifyOtpValue.getId());
                    Toast.makeText(EmailVerifyOTPActivity.this, verifyOtpValue.getMessage(),Toast.LENGTH_SHORT).show();
                    try{
                        progressBar.setVisibility(View.GONE);
                        fetchDialog.dismiss();
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                }

            }
            @Override
            public void onFailure(Call<VerifyOtpValue> call, Throwable t) {
                try {
                    progressBar.setVisibility(View.GONE);
                    fetchDialog.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }
                ToastUtil.INSTANCE.showToast(getString(R.string.server));
            }
        });


    }

        /**
         * The task is an inner class, so it holds the activity and reads and writes loginBean,
         * userToken and loginDialog directly.
         */
        @SuppressLint("StaticFieldLeak")

private class LoginResultTask extends AsyncTask<String, String, String> {

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {

        // Kept in a field as well, so the raw reply stays available after the task finishes.
        loginJson= params[0];

        ObjectMapper mapper = new ObjectMapper();
        JsonFactory loginFactory=new JsonFactory();

        try {
            // Both features are configured before readValue: JSON arrays map to Java arrays, and
            // extra fields in the reply do not fail the parse.
            mapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
            JsonParser loginParser=loginFactory.createJsonParser(loginJson);
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Any exception is only printed, so loginBean keeps whatever value it had before.
            loginBean = mapper.readValue(loginParser, LoginBean.class);

        } catch(Exception e){
            e.printStackTrace();
        }

        return loginJson;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread once parsing is done, so views and navigation are handled here.
        if (loginDialog != null){
            loginDialog.dismiss();
        }
        // With a null bean, saving is skipped and routeByRedirect's first call fails inside its
        // try, so the user stays on this screen.
        if (loginBean != null){
            userToken = loginBean.getToken();
            // An empty token stops the flow before anything is saved or any screen is opened.
            if (TextUtils.isEmpty(userToken)){
                ToastUtil.INSTANCE.showToast("ERR_TOKEN: Please try again!");
                return;
            }
            UserUtils.INSTANCE.saveLoginData(loginBean);
        }
        routeByRedirect();
        super.onPostExecute(result);
    }

    private void routeByRedirect() {
        try {
            if (loginBean.getRedirect() != null) {
                // The comparison ignores case, so "host", "HOST" and "Home" all open the home
                // screen and "Info" opens profile setup. Any other value, or null, leaves this
                // screen open.
                if (loginBean.getRedirect().equalsIgnoreCase("Host") || loginBean.getRedirect().equalsIgnoreCase("Home")) {
                    openHomeScreen();
                } else if (loginBean.getRedirect().equalsIgnoreCase("Info")) {
                    openInfoScreen();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Method to open EditPersonalInfo (Profile setup)
    private void openInfoScreen() {
        Intent intent = new Intent(EmailVerifyOTPActivity.this, EditPersonalInfo.class);

        // The token was set in onPostExecute just before routing, so it is never empty here.
        intent.putExtra("user_token", userToken);
        startActivity(intent);
        finish();
    }

    // Method to open MainActivityTabs (Home Screen)
    private void openHomeScreen() {
        Intent intent = new Intent(EmailVerifyOTPActivity.this, MainActivityTabs.class);
        // The redirect text ("Host" or "Home") is forwarded so the home screen receives it.
        intent.putExtra("redirect", loginBean.getRedirect());
        startActivity(intent);
        finish();
    }
}

}
