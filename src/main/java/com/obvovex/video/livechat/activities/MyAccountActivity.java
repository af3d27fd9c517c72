/*
 * Lets the signed-in user view and edit their profile. It fetches the account record with Volley,
 * parses it on a background task, fills the form, and sends edits back as a PATCH whose fields
 * ride in the query string. The profile picture can be replaced from the camera or gallery through
 * a Retrofit multipart upload, or removed with a separate PATCH; both paths end by reloading the
 * profile so the form reflects the server again. The date-of-birth label doubles as state: its
 * placeholder text marks an unset date and blocks saving until a date is picked. Every Volley
 * request is tagged with the activity so onDestroy can cancel whatever is still pending.
 */
package com.obvovex.video.livechat.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.obvovex.video.livechat.ApiConstants;
import com.obvovex.video.livechat.prefs.AppPreferences;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.filepath.FilePathUtils;
import com.obvovex.video.livechat.model.MyAccountData.MyAccountValue;
import com.obvovex.video.livechat.model.UploadProfileImg.UpdateProfileData;
import com.obvovex.video.livechat.service.ApiClientFactory;
import com.obvovex.video.livechat.util.AppUtils;
import com.obvovex.video.livechat.util.PhotoPopup;
import com.obvovex.video.livechat.util.ToastUtil;
import com.obvovex.video.livechat.util.UserUtils;
import app.common.ImageLoader;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyAccountActivity extends BaseActivity {

    private ProgressBar mProgressBar;
    private TextView dobText;
    private ImageView closeButton;
    private ImageView uploadButton;
    private ImageView saveButton;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText aboutMeField;
    private EditText interestField;
    private EditText emailField;
    private ProgressDialog progressDialog;
    private EditText genderField;
    private RequestQueue mRequestQueue;
    /**
     * Copies of the server values taken in ProfileLoadTask.onPostExecute; imageUrl is also what
     * the full-size photo popup shows, so it stays the last loaded URL until the next reload.
     */
    private String firstName,lastName,gender,email,bio,dob,imageUrl;
    private ImageView profileImage;
    /**
     * Written by ProfileLoadTask on a pool thread and read back in onPostExecute on the main
     * thread; a failed parse leaves the previous value in place, which is null before the first
     * successful load.
     */
    private MyAccountValue accountData;
    private LinearLayout logoutLayout,facebookLoginLayout;
    public TextView versionText;
    private TextView logoutText;
    private RelativeLayout versionLayout;
    private TextInputLayout emailLayout,genderLayout;
    private TextView disclaimerText;




    /**
     * Indexed by the zero-based month that Calendar and DatePicker both use, so 0 gives "Jan" and
     * 11 gives "Dec".
     */
    static String[] months = new String[] {
            "Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
            };


    /**
     * Selected date of birth, shared by both date pickers and updateDobText; onCreate seeds them
     * with today's date, which is where the dialog from onCreateDialog opens until a date is
     * chosen.
     */
    private int year;
    private int month;
    private int day;
    private RelativeLayout dobLayout;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        // One queue per activity instance, stopped in onDestroy, so its requests live only as long
        // as this screen.
        mRequestQueue = Volley.newRequestQueue(this);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        GoogleSignIn.getClient(this, gso);
        bindViews();

        // Shows the label as versionName.versionCode, so a name of "2.1" with code 15 gives
        // "2.1.15"; an empty name or any lookup failure hides the whole version row instead.
        try {
            String cmVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String cmVersion = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            if ((cmVersionName != null  && !cmVersionName.equals("")) && cmVersion != null && !cmVersion.equalsIgnoreCase("")) {
                versionText.setText(cmVersionName + "." + cmVersion);
            } else {
                versionLayout.setVisibility(View.GONE);
            }

        }catch (Exception e){
            versionLayout.setVisibility(View.GONE);
            e.printStackTrace();
        }




        // The blocking dialog is the loading indicator for the first load while mProgressBar is
        // hidden; both are cleared when the load finishes or fails. Without a connection no
        // request is made and the form keeps its layout defaults.
        try {
            if(isNetworkAvailable()) {
                try {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(this.getResources().getString(R.string.loading_personal_detail));
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCancelable(true);
                    progressDialog.show();

                } catch (Exception e) {

                }

                mProgressBar.setVisibility(View.GONE);
                loadProfile(ApiConstants.profileDetailsUrl);

            }else{
                ToastUtil.INSTANCE.showToast(getString(R.string.internet));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeButton.setOnClickListener(v->{
            onBackClicked(v);
        });

        uploadButton.setOnClickListener(v->{
            onUploadClicked(v);
        });

        dobLayout.setOnClickListener(v->{
            onDobClicked(v);
        });
        // Seeds the date fields with today; the profile response later fills only the dob text,
        // never these three fields.
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        saveButton.setOnClickListener(v->{
            onSaveClicked(v);
        });

        logoutLayout.setOnClickListener(v->{
            onLogoutClicked(v);
        });
        facebookLoginLayout.setOnClickListener(v->{
            onFacebookLoginClicked(v);
        });

        profileImage.setOnClickListener(v->{
            onProfileImageClicked(v);
        });
        setupTermsText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every request is tagged with this activity, so cancelAll(this) drops any load, save or
        // removal still in flight and their callbacks are not delivered to a destroyed screen.
        mRequestQueue.cancelAll(this);
        mRequestQueue.stop();
    }

    /**
     * Fetches the profile as JSON and hands it to parseProfileResponse. It runs on startup and
     * again after each image upload or removal, so it is the one place that refreshes the form
     * from the server.
     */
    private void loadProfile(String profileDetailsUrl) {
        Request<JSONObject> profileResponse = new JsonObjectRequest(Request.Method.GET, profileDetailsUrl,null,response -> parseProfileResponse(response),error-> handleLoadError(error))
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Same fixed header set as saveProfile and removeProfileImage: the user id from
                // the stored login state plus constant app version and platform values.
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("userid", AppPreferences.loginState().getUserId());
                params.put("appversion", String.valueOf(10));
                params.put("platform", "4");
                return params;            }

        };
        // A negative retry count leaves Volley's DefaultRetryPolicy no extra attempts, so a
        // timeout goes to handleLoadError after the first try.
        profileResponse.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag is what lets onDestroy cancel this request.
        profileResponse.setTag(this);
        mRequestQueue.add(profileResponse);

    }

    private void parseProfileResponse(JSONObject response) {
        // The JSONObject is turned back into text because the Jackson parser in ProfileLoadTask
        // reads from a string; the thread-pool executor keeps this task from waiting behind other
        // AsyncTasks on the default serial executor.
        new ProfileLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));
    }

    /**
     * Clears both loading indicators first, in their own try, so a failure in the toast logic
     * below cannot leave the dialog showing.
     */
    private void handleLoadError(VolleyError error) {
        try {
            mProgressBar.setVisibility(View.GONE);
            if(progressDialog!=null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {

        }
        try{
            mProgressBar.setVisibility(View.GONE);
            // Volley errors are told apart by their string form: a timeout or server error whose
            // text is exactly the class name shows the server message, a no-connection error shows
            // the offline message, and anything else shows nothing. A null error skips the first
            // test but throws in the second, and the catch swallows it.
            if(error!=null&&(error.toString().equals("com.android.volley.TimeoutError")||error.toString().equals("com.android.volley.ServerError"))){
                ToastUtil.INSTANCE.showToast(getString(R.string.server));

            }else if(error.toString().contains("com.android.volley.NoConnectionError")){
                ToastUtil.INSTANCE.showToast(getString(R.string.internet));

            }
        } catch (Exception e) {

        }

    }

    /**
     * Deserializes the profile off the main thread into accountData, then copies the values into
     * the form on the main thread; the two halves communicate only through that field, not through
     * the returned string.
     */
    private class ProfileLoadTask extends AsyncTask<String,String,String>{

        @Override
        protected String doInBackground(String... strings) {
            String response=null;
            try{
                response = strings[0];

                ObjectMapper mapper = new ObjectMapper();
                JsonFactory factory = new JsonFactory();
                try {

                    // Unknown JSON properties are ignored rather than failing, so extra fields in
                    // the server reply do not stop the profile from loading; JSON arrays map to
                    // Java arrays instead of lists.
                    mapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
                    JsonParser jp = factory.createJsonParser(response);
                    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    accountData = mapper.readValue(jp,MyAccountValue.class);

                } catch (org.codehaus.jackson.JsonGenerationException e) {
                    e.printStackTrace();
                } catch (org.codehaus.jackson.map.JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }



            }catch (Exception e){
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            try{
                // If parsing failed, accountData is null and the local copies keep whatever they
                // held, so the fields below are filled from the last successful load, or left
                // empty on the first.
                if(accountData!=null) {
                    firstName = accountData.getFirstName();
                    lastName = accountData.getLastName();
                    imageUrl = accountData.getImage();
                    email = accountData.getEmail();
                    gender = accountData.getGender();
                    bio = accountData.getBio();
                    dob = accountData.getDob();
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // The guest flag picks which account row is offered: guests get the link to
            // FacebookActivity, others get the logout text. A null accountData throws here and is
            // caught, leaving both rows as the layout defines them.
            try{
                if (accountData.getIsGuest()) {
                    logoutText.setVisibility(View.GONE);
                    facebookLoginLayout.setVisibility(View.VISIBLE);
                } else {
                    logoutText.setVisibility(View.VISIBLE);
                    facebookLoginLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Email hides only on null, while gender hides on null or an empty string; first and
            // last name are written only when present and otherwise keep what the fields already
            // show.
            try{
                if (email != null) {
                    emailLayout.setVisibility(View.VISIBLE);
                    emailField.setText(email);
                } else {
                    emailLayout.setVisibility(View.GONE);
                }

                if (firstName != null) {

                    firstNameField.setText(firstName);
                }

                if (lastName != null) {

                    lastNameField.setText(lastName);
                }



                if (gender != null && !gender.equalsIgnoreCase("")) {
                    genderLayout.setVisibility(View.VISIBLE);
                    genderField.setText(gender);

                }else{
                    genderLayout.setVisibility(View.GONE);
                }


                // "dd-mm-yyyy" is a sentinel as well as a hint: onSaveClicked compares the label
                // against it to refuse saving without a date of birth.
                if (dob!= null) {
                    dobText.setText(dob);
                } else {
                    dobText.setText("dd-mm-yyyy");
                }

                try {
                    // The URL is URL-decoded before loading, so an escaped value such as %2F
                    // becomes a slash; an empty or missing URL shows the bundled avatar instead.
                    if (imageUrl != null && !imageUrl.equalsIgnoreCase("")) {

                        String decodedUrl = URLDecoder.decode(imageUrl, "UTF-8");
                        ImageLoader.loadImage(profileImage,decodedUrl);
                    } else {
                        profileImage.setImageResource(R.drawable.guy_avatars);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }catch (Exception e){
                e.printStackTrace();
            }
            // Runs last so the indicators clear even when filling the form threw; this is also
            // what hides the bar shown during image removal, because that path ends in a reload.
            try {
                mProgressBar.setVisibility(View.GONE);
                if(progressDialog!=null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {

            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
    }

    private void onBackClicked(View view) {
        onBackPressed();


    }

    /**
     * The picker opens only when AppUtils reports camera permission granted, otherwise nothing
     * more happens here; the camera, gallery and remove options are further gated by the storage
     * check in onImageSourceSelected.
     */
    private void onUploadClicked(View view) {
        if(isNetworkAvailable()) {
            if(AppUtils.checkCameraPermission(this)) {
                showImagePickerDialog();
            }
        }else{
            ToastUtil.INSTANCE.showToast(getString(R.string.internet));
        }

    }

    /**
     * The date can only be changed while online, like the other edit actions on this screen.
     */
    private void onDobClicked(View view) {
        try {
            if(isNetworkAvailable()) {
                showDatePicker();
            }else{
                ToastUtil.INSTANCE.showToast(getString(R.string.internet));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void onSaveClicked(View view) {
        try {
            if(isNetworkAvailable()) {
                // Checks run in order and stop at the first failure: first name (gets an error
                // message), last name (only gets focus), then the date-of-birth sentinel. Only
                // when all pass is the bar shown and the PATCH sent.
                if (firstNameField.getText().toString().trim().length() == 0) {
                    firstNameField.requestFocus();
                    firstNameField.setError(getString(R.string.noName));
                    firstNameField.setFocusable(true);
                } else if (lastNameField.getText().toString().trim().length() == 0) {
                    lastNameField.requestFocus();
                    lastNameField.setFocusable(true);
                }else if(dobText.getText().toString().equalsIgnoreCase("dd-mm-yyyy")) {
                    ToastUtil.INSTANCE.showToast(getString(R.string.dob_validation));
                }else {
                    mProgressBar.setVisibility(View.VISIBLE);

                    saveProfile(ApiConstants.profileUpdateUrl);
                }
            }else {
                ToastUtil.INSTANCE.showToast(getString(R.string.internet));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void bindViews() {

        mProgressBar =findViewById(R.id.progress);
        closeButton = findViewById(R.id.cross);
        saveButton = findViewById(R.id.save_profile);
        firstNameField = findViewById(R.id.user_fb_fname);
        lastNameField = findViewById(R.id.user_fb_lname);
        genderLayout = findViewById(R.id.info_gender);
        genderField = findViewById(R.id.user_fb_gender);
        dobLayout = findViewById(R.id.dob_lyt);
        dobText =  findViewById(R.id.perinfo_dob);
        emailLayout = findViewById(R.id.info_email);
        emailField =findViewById(R.id.user_fb_email);
        interestField = findViewById(R.id.user_fb_interest);
        aboutMeField=findViewById(R.id.user_fb_aboutme);
        profileImage = findViewById(R.id.profile_img);
        uploadButton= findViewById(R.id.upload_profile);
        logoutLayout=findViewById(R.id.logout_lyt);
        logoutText = findViewById(R.id.logout);
        facebookLoginLayout=findViewById(R.id.login_with_facebook);
        versionLayout= findViewById(R.id.versionLayout);
        versionText = findViewById(R.id.version_no);
        disclaimerText = findViewById(R.id.disclaimer);

    }


    /**
     * Reuses the shared date and time dialog layout with the time picker hidden; a max date of now
     * keeps a future birth date from being chosen.
     */
    private void showDatePicker(){

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customtimedate_dialog);
        DatePicker datePicker = dialog.findViewById(R.id.datePicker1);
        TimePicker timePicker = dialog.findViewById(R.id.timePicker1);
        datePicker.setMaxDate(System.currentTimeMillis());
        timePicker.setVisibility(View.GONE);

        TextView yesButton = dialog.findViewById(R.id.dialogButtonYes);
        TextView noButton = dialog.findViewById(R.id.dialogButtonNo);
        // Yes Button Clicked
        yesButton.setOnClickListener(v->{
            onDateConfirmed(datePicker,dialog,v);
        });
        noButton.setOnClickListener(v->dialog.dismiss());

        dialog.show();

    }

    /**
     * Picking 5 March 1990 stores day 5, month 2 (zero-based) and year 1990, and updateDobText
     * renders it as "05-Mar-1990 ".
     */
    private void onDateConfirmed(DatePicker datePicker, Dialog dialog, View v) {
        day = datePicker.getDayOfMonth();
        month = datePicker.getMonth();
        year =  datePicker.getYear();
        updateDobText();

        dialog.dismiss();
    }


    /**
     * Shows the bar and leaves the rest of sign-out to UserUtils; this screen does nothing more
     * afterwards.
     */
    private void onLogoutClicked(View view) {
        mProgressBar.setVisibility(View.VISIBLE);
        UserUtils.INSTANCE.logout(this);
    }


    /**
     * Sends the file at imagePath as a multipart part named "image" with its own file name.
     * Retrofit delivers both callbacks on the main thread, so views are touched directly; both
     * outcomes hide the bar, and success also reloads the profile.
     */
    private void uploadProfileImage(String imagePath){

        mProgressBar.setVisibility(View.VISIBLE);

        File file = new File(imagePath);
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("image", file.getName(), requestFile);
        Call<UpdateProfileData> uploadCall = ApiClientFactory.createApiService().uploadProfileImage("/v1/profiles/image",body);
        uploadCall.enqueue(new Callback<UpdateProfileData>() {
            @Override
            public void onResponse(Call<UpdateProfileData> call, Response<UpdateProfileData> response) {
                if(response!=null) {
                    try {
                        // A status outside 2xx shows the raw response in a toast. A successful
                        // answer takes the success path, which reloads the profile so the new
                        // image appears.
                        if(!response.isSuccessful()){
                            try {
                                mProgressBar.setVisibility(View.GONE);
                                ToastUtil.INSTANCE.showToast(response.toString());
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            response.errorBody().toString();
                        }else{
                            try {
                                ToastUtil.INSTANCE.showToast(getString(R.string.toast_image_uploaded_success));
                                mProgressBar.setVisibility(View.GONE);
                                loadProfile(ApiConstants.profileDetailsUrl);
                                // Two toasts in a row: the fixed success string, then the server's
                                // message from the body; a null body throws here after the reload
                                // is already queued, and the catch keeps that from crashing.
                                ToastUtil.INSTANCE.showToast(response.body().getMessage());
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<UpdateProfileData> call, Throwable t) {
                mProgressBar.setVisibility(View.GONE);
                ToastUtil.INSTANCE.showToast(t.getMessage());
            }
        });
    }




    /**
     * Offered only to guests, as set in onPostExecute; the current stored user id travels to
     * FacebookActivity as the "guest_token" extra.
     */
    private void onFacebookLoginClicked(View view) {
           if(isNetworkAvailable()){
               String gToken = AppPreferences.loginState().getUserId();
               Intent in = new Intent(MyAccountActivity.this, FacebookActivity.class);
               in.putExtra("guest_token", gToken);

               startActivity(in);


           }else{
               ToastUtil.INSTANCE.showToast(getString(R.string.internet));

           }
    }

    /**
     * Opens a full-size view using imageUrl from the last load, which is still null if no load has
     * completed yet.
     */
    private void onProfileImageClicked(View view) {
        try {
            new PhotoPopup(this, R.layout.popup_photo_full, profileImage,imageUrl,null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the bar, toasts on a "success" message, then shows the bar again and reloads; the
     * reload's onPostExecute hides it for good. A reply without a "message" key throws from
     * getString and skips the reload.
     */
    private void handleRemoveImageResponse(JSONObject response) {
        try {
            mProgressBar.setVisibility(View.GONE);
            JSONObject jObj = new JSONObject(String.valueOf(response));
            String message = jObj.getString("message");
            if (message.equalsIgnoreCase("success")) {
                ToastUtil.INSTANCE.showToast(getString(R.string.toast_image_uploaded_success));
            }
            mProgressBar.setVisibility(View.VISIBLE);
            loadProfile(ApiConstants.profileDetailsUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same error classification as handleLoadError; only the bar is cleared, since removal never
     * shows the dialog.
     */
    private void handleRemoveImageError(VolleyError error) {
        try{
            mProgressBar.setVisibility(View.GONE);
            if(error!=null&&(error.toString().equals("com.android.volley.TimeoutError")||error.toString().equals("com.android.volley.ServerError"))){
                ToastUtil.INSTANCE.showToast(getString(R.string.server));

            }else if(error.toString().contains("com.android.volley.NoConnectionError")){
                ToastUtil.INSTANCE.showToast(getString(R.string.internet));

            }
        } catch (Exception e) {

        }

    }

    /**
     * Any reply with a "message" key closes the screen whatever the message says, with the toast
     * only for "success". A reply missing that key throws in getString, so the screen stays open
     * with the bar hidden.
     */
    private void handleSaveResponse(JSONObject response) {
        try {
            mProgressBar.setVisibility(View.GONE);
            if(progressDialog!=null) {
                progressDialog.dismiss();
            }
            JSONObject jObj = new JSONObject(String.valueOf(response));
            String message = jObj.getString("message");
            if (message.equalsIgnoreCase("success")) {
                ToastUtil.INSTANCE.showToast(getString(R.string.toast_image_uploaded_success));
            }
            MyAccountActivity.this.finish();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A failed save leaves the screen open with the edits still in the form, so the user can try
     * again.
     */
    private void handleSaveError(VolleyError error) {
        try{
            mProgressBar.setVisibility(View.GONE);
            if(progressDialog!=null) {
                progressDialog.dismiss();
            }
            if(error!=null&&(error.toString().equals("com.android.volley.TimeoutError")||error.toString().equals("com.android.volley.ServerError"))){
                ToastUtil.INSTANCE.showToast(getString(R.string.server));

            }else if(error.toString().contains("com.android.volley.NoConnectionError")){
                ToastUtil.INSTANCE.showToast(getString(R.string.internet));

            }
        } catch (Exception e) {

        }

    }

    /**
     * Callback for the DatePickerDialog made in onCreateDialog; it stores the date the same way
     * onDateConfirmed does.
     */
    final private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int chosenYear,
                int monthOfYear, int dayOfMonth) {
            year = chosenYear;
            month = monthOfYear;
            day = dayOfMonth;
            updateDobText();
        }
    };

    // Dialog id 0 is the date of birth picker
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 0) {
            return null;
        }
        // Opens on the current year, month and day fields: today unless the user already picked a
        // date.
        return new DatePickerDialog(this, dateSetListener, year, month, day);
    }

    /**
     * Item indexes follow the array in showImagePickerDialog: 0 camera, 1 gallery, 2 remove, 3
     * cancel. Every option but cancel needs the storage check to pass, and without it the tap does
     * nothing further.
     */
    private void onImageSourceSelected(DialogInterface dialog, int item) {
        if (item == 3) {
            dialog.dismiss();
        } else {
            boolean galleryPermission = AppUtils.checkStoragePermission(this);
            if (item == 0) {
                if (galleryPermission) {
                    openCamera();
                }
            } else if (item == 1) {
                if (galleryPermission) {
                    openGallery();
                }
            } else if (item == 2) {
                if (galleryPermission) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    // Removal is a PATCH to the update URL carrying only remove=1; its response
                    // handler reloads the profile to refresh the image.
                    removeProfileImage(ApiConstants.profileUpdateUrl);
                    dialog.dismiss();

                }
            }
        }
    }

    /**
     * Builds the consent sentence with two clickable links that each open a page through
     * ACTION_VIEW; LinkMovementMethod is what makes the ClickableSpans respond to taps.
     */
    private void setupTermsText() {
        try {
            SpannableStringBuilder spanTxt = new SpannableStringBuilder();
            spanTxt.append("By logging into our platform, you agree to have read and accepted our ");

            spanTxt.append("Terms of usage");

            int highlightedColor = getResources().getColor(R.color.BLue);

            spanTxt.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://portal.studio-web.example/terms"));

                    MyAccountActivity.this.startActivity(intent);
                }
            }, spanTxt.length() - "Terms of usage".length(), spanTxt.length(), 0);
            // Offset 70 is exactly the length of the opening sentence, so the blue starts at the
            // "T" of "Terms of usage" and runs to 84, the end of the text so far.
            spanTxt.setSpan(new ForegroundColorSpan(highlightedColor), 70, spanTxt.length(), 0);

            spanTxt.append(" and ");
            int whiteColor = Color.WHITE;
            // After " and " the text is 89 characters long, so offset 88 covers only its final
            // space with white.
            spanTxt.setSpan(new ForegroundColorSpan(whiteColor), 88, spanTxt.length(), 0);
            spanTxt.append("Privacy Policy");
            spanTxt.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://portal.studio-web.example/privacy"));

                    MyAccountActivity.this.startActivity(intent);
                }
            }, spanTxt.length() - 15, spanTxt.length(), 0);
            spanTxt.setSpan(new ForegroundColorSpan(highlightedColor), 88, spanTxt.length(), 0);
            disclaimerText.setMovementMethod(LinkMovementMethod.getInstance());
            disclaimerText.setText(spanTxt, TextView.BufferType.SPANNABLE);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Renders dd-Mon-yyyy with a zero-padded day and a trailing space, so day 7, month 11, year
     * 2001 gives "07-Dec-2001 "; saveProfile trims the space before sending. The local variable
     * shadows the view field, hence this.dobText.
     */
    private void updateDobText(){
        String dobText="";
        if(day<=9) {
            dobText = "0" + day + "-" + months[month] +"-"+ year + " " ;
        } else {
            dobText = day +"-" + months[month] +"-" + year + " ";
        }

        this.dobText.setText(dobText);
    }

    /**
     * The order of this array fixes the indexes onImageSourceSelected switches on.
     */
    private void showImagePickerDialog() {
        final CharSequence[] items = {getString(R.string.camera_img), getString(R.string.gallery_img), getString(R.string.remove_img), getString(R.string.cancel_img)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.choose_from));
        builder.setItems(items, (dialog, item)-> {
            onImageSourceSelected(dialog, item);
        });
        builder.show();
    }

    public void openCamera() {
        try {
            // Without an output URI the camera app returns only a small bitmap in the "data"
            // extra, which onActivityResult writes to a file before uploading.
            Intent in = new Intent("android.media.action.IMAGE_CAPTURE");
            in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            in.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // 1888 and 1889 are this screen's request codes for camera and gallery;
            // onActivityResult tells the two results apart by them.
            startActivityForResult(in, 1888);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openGallery() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select File"), 1889);
        } catch (Exception exe) {
            exe.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String resultInfo = "on activity result...need a code and data_ _ _ _..."+requestCode+";;;"+resultCode+";;;"+data;
        // Camera results go through saveBitmapToFile, which uploads as a side effect; gallery
        // results are resolved to a file path by FilePathUtils and uploaded directly. A cancelled
        // pick or missing data returns without any upload.
        if (requestCode == 1888) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    return;
                }
                Bitmap photo = null;
                try {
                    photo = (Bitmap) data.getExtras().get("data");
                    if(photo!=null){
                        String fileUrl = saveBitmapToFile(photo);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            }
        }else {
            try {
                if (requestCode == 1889) {
                    if (resultCode == Activity.RESULT_OK) {
                        if (data == null) {
                            return;
                        }
                        // Any exception from resolving the path or starting the upload is caught
                        // and printed below.
                        String imageUrl = FilePathUtils.getPath(data.getData(),MyAccountActivity.this);
                        uploadProfileImage(imageUrl);
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
    /**
     * Compresses to JPEG at quality 90, writes it under an app folder in external storage with the
     * current millisecond time as its name, asks the media scanner to index it, then uploads that
     * file. Returns the absolute path, or "" if writing failed, in which case nothing is uploaded.
     */
    public String saveBitmapToFile(Bitmap bitmap) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File root = Environment.getExternalStorageDirectory();
        File myDir = new File(root + "/ObvoVexImage");

        // Create the dir/folder
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        try {
            File f = new File(myDir, Calendar.getInstance().getTimeInMillis() + ".jpg");
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            MediaScannerConnection.scanFile(this, new String[]{f.getPath()}, new String[]{"image/jpeg"}, null);
            fo.close();
            String url = "File Saved::---&gt;" + f.getAbsolutePath();
            File imgFile = new File(f.getAbsolutePath());
            Uri mediaUri = Uri.fromFile(imgFile); // android.net.Uri
            // The upload is queued before the method returns, so callers get the path only after
            // the request has started.
            uploadProfileImage(mediaUri.getPath());
            return f.getAbsolutePath();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return "";
    }

    // Encodes a query parameter value so user input can't break or extend the query string
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback to the raw
            // value is not expected to run.
            return value;
        }
    }

    /**
     * Reads the form, trims each value and sends first name, last name, email, gender and date of
     * birth as URL-encoded query parameters on a PATCH with no body. For example "Ann Lee" goes
     * out as first_name=Ann+Lee, and the date keeps its label text such as 05-Mar-1990.
     * handleSaveResponse and handleSaveError finish the flow.
     */
    public void saveProfile (String profileUpdateUrl) {
        String accountUrl = profileUpdateUrl;

        String fnameT = firstNameField.getText().toString().trim();
        String lnameT = lastNameField.getText().toString().trim();
        String emailT = emailField.getText().toString().trim();
        String genderT = genderField.getText().toString().trim();
        String dobT = dobText.getText().toString().trim();
        String meT = aboutMeField.getText().toString().trim();
        String interestT = interestField.getText().toString().trim();
                    accountUrl = accountUrl+"?" +"first_name="+encodeQueryValue(fnameT)+"&" +
                    "last_name="+encodeQueryValue(lnameT)+"&" +
                    "email="+encodeQueryValue(emailT)+"&" +
                    "gender="+encodeQueryValue(genderT)+"&" +
                    "dob="+encodeQueryValue(dobT);

            Request<JSONObject> saveResponse = new JsonObjectRequest(Request.Method.PATCH, accountUrl,null,response -> handleSaveResponse(response),error-> handleSaveError(error))
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");
                    params.put("userid", AppPreferences.loginState().getUserId());
                    params.put("appversion", String.valueOf(10));
                    params.put("platform", "4");
                    return params;
                }

            };
            saveResponse.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            saveResponse.setTag(this);
            mRequestQueue.add(saveResponse);

        }

    public void removeProfileImage(String profileUpdateUrl) {
        // Only remove=1 is sent, so no form values go with this request.
        String accountUrl = profileUpdateUrl+"?remove=1";


        Request<JSONObject> removeImgResponse = new JsonObjectRequest(Request.Method.PATCH, accountUrl,null,response -> handleRemoveImageResponse(response),error-> handleRemoveImageError(error))
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("userid", AppPreferences.loginState().getUserId());
                params.put("appversion", String.valueOf(10));
                params.put("platform", "4");
                return params;
            }

        };
        removeImgResponse.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        removeImgResponse.setTag(this);
        mRequestQueue.add(removeImgResponse);

    }



        /**
         * Only request code 10 is answered here; a grant reopens the image picker so the user need
         * not tap upload again.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                showImagePickerDialog();
        }

        @Override
        public void onResume() {
            super.onResume();
            try {
                AppPreferences.loginState().getUserId();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

}
