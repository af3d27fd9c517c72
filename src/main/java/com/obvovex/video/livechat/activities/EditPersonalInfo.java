/*
 * Lets a user complete or edit a profile: first and last name, gender, birth date and profile
 * picture. onCreate reads session values from the launching Intent's extras, fills the name fields
 * and a picture, and fetches the gender list over Volley. That response fills the spinner and
 * enables saving. Saving sends the fields as query parameters of a PATCH and, on a "success"
 * message, hands the session values to InterestsSetUp. Picture changes come from the camera, the
 * gallery or a remove request, and each successful one ends in loadProfile, whose ProfileParseTask
 * parses the answer off the main thread into accountValue and shows its image. All Volley calls
 * share requestQueue and the single progressBar.
 */
package com.obvovex.video.livechat.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.common.ImageLoader;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

public class EditPersonalInfo extends BaseActivity {
    /**
     * Set to "Camera" or "Gallery" when that item is picked in the source chooser, even if missing
     * storage permission then keeps the picker from opening.
     */
    public String uploadSource;
    /**
     * Image URL from the latest parsed profile. It keeps its old value when a parse yields no
     * account, and while it is null the default avatar is shown.
     */
    private String imageUrl;

    private Bundle intentExtras;
    private RequestQueue requestQueue;

    private EditText firstNameField;
    private EditText lastNameField;
    private ImageView profileImage;

    private TextView dobText;
    private ProgressBar progressBar;
    private LinearLayout saveButton;

    private Spinner genderSpinner;
    private ArrayList<String> genderList;
    private String selectedGender;

    private ImageView uploadButton;

    /**
     * Session values copied from the launching Intent's extras. userToken, userType and
     * redirectExtra are only forwarded to InterestsSetUp after a successful save, while the names
     * prefill the text fields.
     */
    private String userToken;
    private String userType;
    private String redirectExtra;
    private String firstNameExtra;
    private String lastNameExtra;

    private RelativeLayout dobLayout;

    /**
     * Written by ProfileParseTask.doInBackground on a pool thread and read by its onPostExecute on
     * the main thread. A failed parse leaves the earlier value in place, which is null at first.
     */
    private MyAccountValue accountValue;
    /**
     * Chosen birth date. The month is zero-based, as Calendar and DatePicker report it, so it
     * indexes monthNames directly. onCreate seeds all three fields with today's date.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    /**
     * Twelve short month names indexed 0 to 11 by selectedMonth, e.g. index 2 gives "Mar".
     */
    static String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_personal_info);

        // The queue must exist before loadGenders queues its request below, and bindViews must run
        // before any view field is touched.
        requestQueue = Volley.newRequestQueue(this);
        bindViews();

        genderList = new ArrayList<String>();

        try {
            intentExtras = getIntent().getExtras();

            if (intentExtras != null) {

                userToken = intentExtras.getString("user_token");
                userType = intentExtras.getString("user_type");
                redirectExtra = intentExtras.getString("redirect");
                intentExtras.getString("email");
                firstNameExtra = intentExtras.getString("Fname");
                lastNameExtra = intentExtras.getString("Lname");
                accountId = intentExtras.getString("account_id");
                intentExtras.getString("gender");
                intentExtras.getString("birthday");
                intentExtras.getString("avatar");
                System.out.println("Editpersonalinfo.onCreate get data from facebook login........ " + intentExtras);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {

            // When offline, only a toast shows: neither the name fields nor the gender list are
            // loaded, so the spinner stays empty.
            if (!isNetworkConnected()) {
                Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();
            } else {
                progressBar.setVisibility(View.VISIBLE);
                if (intentExtras != null)
                    populateFields();
                // The gender list is fetched whether or not extras were present. Its response
                // hides the progress bar and enables the save button.
                loadGenders(ApiConstants.fetchInfoUrl);

            }


        } catch (Exception e) {
            e.printStackTrace();
        }


        uploadButton.setOnClickListener(v -> onUploadClick(v));


        // Spinner Drop down elements
        try {
            // Tints the spinner background white. The listener keeps selectedGender equal to the
            // selected item's text, although saveProfile sends the selected position rather than
            // this text.
            genderSpinner.getBackground()
                    .setColorFilter(getResources().getColor(R.color.White), PorterDuff.Mode.SRC_ATOP);
            genderSpinner.requestFocus();
            genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    selectedGender = genderSpinner.getItemAtPosition(
                            genderSpinner.getSelectedItemPosition()).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The birth date picker opens only when online, and it goes through the custom dialog in
        // showDatePicker rather than onCreateDialog.
        dobLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!isNetworkConnected()) {
                        Toast.makeText(EditPersonalInfo.this, getString(R.string.internet), Toast.LENGTH_LONG).show();
                    } else {
                        showDatePicker();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


        // Today's date is the starting value that onCreateDialog passes to its DatePickerDialog.
        final Calendar c = Calendar.getInstance();
        selectedYear = c.get(Calendar.YEAR);
        selectedMonth = c.get(Calendar.MONTH);
        selectedDay = c.get(Calendar.DAY_OF_MONTH);


        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!isNetworkConnected()) {
                        Toast.makeText(EditPersonalInfo.this, getString(R.string.internet), Toast.LENGTH_LONG).show();
                    } else {

                        // Checks run in order: the "dd-mm-yyyy" placeholder (case ignored) first,
                        // then blank names after trimming, so a name of only spaces counts as
                        // blank. Only when both checks pass does the PATCH go out, and the
                        // progress bar stays visible until saveProfile's response or error
                        // listener hides it.
                        if (dobText.getText().toString().equalsIgnoreCase("dd-mm-yyyy")) {
                            Toast.makeText(EditPersonalInfo.this, R.string.dob_validation, Toast.LENGTH_SHORT).show();
                        } else if (firstNameField.getText().toString().trim().equalsIgnoreCase("") ||
                                lastNameField.getText().toString().trim().equalsIgnoreCase("")) {
                            Toast.makeText(EditPersonalInfo.this, R.string.blank_field_validation, Toast.LENGTH_SHORT).show();
                        } else {
                            progressBar.setVisibility(View.VISIBLE);
                            saveProfile(ApiConstants.otpLoginUrl);
                        }


                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 0 yields a dialog: a DatePickerDialog opened at the selected date, whose choice
        // goes through dateSetListener. Any other id returns null.
        switch (id) {
            case 0:
                return new DatePickerDialog(this, dateSetListener, selectedYear, selectedMonth, selectedDay);
        }
        return null;
    }

    /**
     * Stores the picked date and reformats dobText, the same steps the OK button in showDatePicker
     * takes.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int selectYear, int selectMonth, int selectDay) {


            selectedYear = selectYear;
            selectedMonth = selectMonth;
            selectedDay = selectDay;

            updateDobText();

        }
    };


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant for request code 10 opens the same chooser that onUploadClick opens when
        // permission is already held. A denial, an empty result or another request code does
        // nothing.
        if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            showImageSourceDialog();


        }

    }

    /**
     * The picture chooser opens only when online and when AppUtils.checkCameraPermission reports
     * the permission as held; otherwise nothing opens here.
     */
    private void onUploadClick(View v) {
        if (!isNetworkConnected()) {
            Toast.makeText(this, getString(R.string.internet), Toast.LENGTH_LONG).show();
        } else {
            if (AppUtils.checkCameraPermission(this)) {
                showImageSourceDialog();
            }
        }
    }

    private void showImageSourceDialog() {
        final CharSequence[] items = {getString(R.string.camera_img), getString(R.string.gallery_img),
                getString(R.string.remove_img), getString(R.string.cancel_img)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.choose_from));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // items: 0 camera, 1 gallery, 2 remove, 3 cancel
                if (item == 3) {
                    dialog.dismiss();
                } else {
                    // Storage permission is checked for camera, gallery and remove alike. When it
                    // is missing, nothing opens, though uploadSource is still set for camera and
                    // gallery.
                    boolean permitted = AppUtils.checkStoragePermission(EditPersonalInfo.this);
                    if (item == 0) {
                        uploadSource = "Camera";
                        if (permitted) {
                            openCamera();
                        }
                    } else if (item == 1) {
                        uploadSource = "Gallery";
                        if (permitted) {
                            openGallery();
                        }
                    } else if (item == 2 && permitted) {
                        // Removal has no confirmation step. The progress bar stays visible until
                        // removeImage's error listener or the profile reload hides it.
                        progressBar.setVisibility(View.VISIBLE);
                        removeImage(ApiConstants.otpLoginUrl);
                        dialog.dismiss();
                    }
                }
            }
        });
        builder.show();
    }


    /**
     * Turns a profile response string into accountValue on a pool thread, then on the main thread
     * hides the progress bar and shows the profile image. It is started only from loadProfile's
     * success listener.
     */
    private class ProfileParseTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {

            String responseJson = strings[0];

            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            try {

                // Jackson 1.x mapper: JSON arrays become Java arrays, and keys with no matching
                // MyAccountValue property are ignored instead of failing. Any parse error is only
                // printed, so onPostExecute still runs with the previous accountValue.
                mapper.configure(org.codehaus.jackson.map.DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
                JsonParser jp = factory.createJsonParser(responseJson);
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                accountValue = mapper.readValue(jp, MyAccountValue.class);

            } catch (Exception e) {

                e.printStackTrace();
            }

            // The raw JSON is handed on only so onPostExecute can log it.
            return responseJson;
        }


        @Override
        protected void onPostExecute(String jsonresponse) {

            try {
                System.out.println("getExploreResultsInfo.onPostExecute" + jsonresponse);
                // The bar is hidden before the image is chosen, so it also disappears when parsing
                // failed.
                progressBar.setVisibility(View.GONE);

                try {
                    if (accountValue != null) {
                        imageUrl = accountValue.getImage();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The stored URL is percent-decoded as UTF-8 before loading, so an encoded "%2F"
                // reaches ImageLoader as "/". With no URL, the default avatar shows instead.
                if (imageUrl != null) {
                        String url = URLDecoder.decode(imageUrl, "UTF-8");
                        ImageLoader.loadImage(profileImage, url);
                } else {
                    profileImage.setImageResource(R.drawable.guy_avatars);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        @Override
        protected void onProgressUpdate(String... progressString) {
            super.onProgressUpdate(progressString);

        }

    }


    /**
     * Formats the date as a two-digit day, short month name and year with a trailing space, e.g.
     * day 5, month 2, year 1990 gives "05-Mar-1990 ". saveProfile trims that space before sending.
     * Any formatted date differs from the "dd-mm-yyyy" placeholder, which is what lets saving
     * proceed.
     */
    private void updateDobText() {

        String dobValue;


        if (selectedDay <= 9) {
            dobValue = "0" + selectedDay + "-" + monthNames[selectedMonth] + "-" + selectedYear + " ";
        } else {
            dobValue = selectedDay + "-" + monthNames[selectedMonth] + "-" + selectedYear + " ";
        }
        dobText.setText(dobValue);

    }


    /**
     * Looks up every view that this activity later touches. The email and interest fields are only
     * held in locals.
     */
    private void bindViews() {
        progressBar = findViewById(R.id.progress);
        saveButton = findViewById(R.id.save_continue);
        firstNameField  = findViewById(R.id.user_fb_fname);
        lastNameField  = findViewById(R.id.user_fb_lname);
        genderSpinner = findViewById(R.id.spinner_gender);
        dobLayout = findViewById(R.id.dob_lyt);
        dobText = findViewById(R.id.perinfo_dob);
        EditText emailField = findViewById(R.id.user_fb_email);
        EditText userInterested = findViewById(R.id.user_fb_interest);
        profileImage  = findViewById(R.id.profile_img);
        uploadButton = findViewById(R.id.upload_img);
    }

    /**
     * Fills the name fields from the extras when present, then picks a picture. With an accountId,
     * it loads a large picture from a graph URL built from that id and kept in facebookPictureUrl;
     * otherwise it shows the default avatar. It also hides the progress bar that onCreate has just
     * shown.
     */
    private void populateFields() {
        try {
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (firstNameExtra != null)
            firstNameField.setText(firstNameExtra);

        if (lastNameExtra != null)
            lastNameField.setText(lastNameExtra);

        if (accountId != null) {
            facebookPictureUrl = "https://graph.facebook.com/" + accountId + "/picture?type=large";
            ImageLoader.loadImage(profileImage, facebookPictureUrl);
        } else {
                profileImage.setImageResource(R.drawable.guy_avatars);
        }

    }


    /**
     * Shows a custom dialog with no title that holds a date picker and a time picker. Only the
     * date picker is used, and its maximum is the current moment, so a future birth date cannot be
     * picked. OK copies day, month and year into the selected fields and updates dobText, while
     * cancel leaves them unchanged.
     */
    private void showDatePicker() {

       Dialog  dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.customtimedate_dialog);


        DatePicker datePicker = dialog.findViewById(R.id.datePicker1);

        TimePicker timePicker = dialog.findViewById(R.id.timePicker1);

        datePicker.setMaxDate(System.currentTimeMillis());
        timePicker.setVisibility(View.GONE);


        TextView okButton = dialog.findViewById(R.id.dialogButtonYes);
        TextView cancelButton = dialog.findViewById(R.id.dialogButtonNo);

        // if button is clicked, close the custom dialog
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedDay = datePicker.getDayOfMonth();
                selectedMonth = datePicker.getMonth();
                selectedYear = datePicker.getYear();

                updateDobText();
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });


        dialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String resultInfo = "on activity result...need a code and data_ _ _ _..." + requestCode + ";;;" + resultCode + ";;;" + data;
        Bitmap bitmap;


        // Request 1888 is the camera and 1889 the gallery, matching the codes openCamera and
        // openGallery use. Any other code, or a result other than RESULT_OK, does nothing. Both
        // branches end in uploadImage, the camera one by way of saveBitmap.
        if (requestCode == 1888 && resultCode == RESULT_OK) {

            if(data == null){
                return;
            }

            try {
                // A capture intent with no output target returns its picture as a small Bitmap
                // under the "data" extra. A missing bitmap skips the upload.
                bitmap = (Bitmap) data.getExtras().get("data");
                if (bitmap != null){
                    saveBitmap(bitmap);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {
            try{
                if(requestCode == 1889 && resultCode == RESULT_OK) {
                    if(data == null){
                        return;
                    }
                    // FilePathUtils turns the picker's content Uri into a file path for
                    // uploadImage to read.
                    String selectedImagePath = FilePathUtils.getPath(data.getData(), this);
                    System.out.println("EditPersonalInfo.onSelectFromGalleryResult " + selectedImagePath);

                    uploadImage(selectedImagePath);

                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }


    /**
     * Sends the file at path as a multipart form part named "image", using the file's own name,
     * through the Retrofit service at "/v1/profiles/image", asynchronously. On success it shows
     * two toasts and reloads the profile so the new image appears. An unsuccessful HTTP answer
     * hides the progress bar and toasts the response text.
     */
    private void uploadImage(String path){
        progressBar.setVisibility(View.VISIBLE);
        System.out.println("EditPersonalInfo.UploadImageTOserver uploading image to server   +++++++++++++      " + path);

        final File file = new File(path);
        // OkHttp reads a file body from disk when the request is written, so the file must still
        // exist when the call runs.
        RequestBody requestFile =  RequestBody.create(MediaType.parse("multipart/form-data"), file);


        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("image", file.getName(), requestFile);

        // enqueue runs the call off the main thread, and on Android Retrofit delivers both
        // callbacks on the main thread, so they can touch views directly.
        Call<UpdateProfileData> call = ApiClientFactory.createApiService().uploadProfileImage("/v1/profiles/image", body);
        call.enqueue(new Callback<UpdateProfileData>() {
            @Override
            public void onResponse(Call<UpdateProfileData> call, retrofit2.Response<UpdateProfileData> response) {

                try {
                    if(response != null) {
                        // Any status outside 2xx is a failure. Only a successful answer takes
                        // the success branch.
                        if (!response.isSuccessful()) {
                            try {
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(EditPersonalInfo.this, response.toString(), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            response.errorBody().toString();

                        } else {
                            try {
                                Toast.makeText(EditPersonalInfo.this, R.string.toast_image_uploaded_success, Toast.LENGTH_SHORT).show();
                                progressBar.setVisibility(View.VISIBLE);
                                // The progress bar stays visible until the reload's
                                // ProfileParseTask or error listener hides it.
                                loadProfile(ApiConstants.profileDetailsUrl);
                                Toast.makeText(EditPersonalInfo.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    System.out.println("uploadvideo.onResponse from myaccount +=+=+=+=+=+=+=+=+=" + response);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<UpdateProfileData> call, Throwable t) {
                // A transport failure hides the progress bar and shows its message.
                System.out.println("PendingFragment.onFailure------------- " + t.getMessage());
                progressBar.setVisibility(View.GONE);
                Toast.makeText(EditPersonalInfo.this, t.getMessage(), Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Starts a capture activity under request code 1888. No output Uri is given, so
     * onActivityResult receives a Bitmap in the result extras.
     */
    public void openCamera(){
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            startActivityForResult(cameraIntent, 1888);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lets the user pick any image type through a chooser under request code 1889.
     * onActivityResult then resolves the returned Uri to a path.
     */
    public void openGallery(){
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select File"), 1889);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends a PATCH with no body to url with "?remove=1" appended, e.g. a base ending in "/login"
     * becomes "/login?remove=1". A parsed answer always triggers a profile reload, and a "success"
     * message (case ignored) also shows a toast.
     */
    public void removeImage(String url){
        String finalUrl = url + "?remove=1";
        System.out.println("printing the final url for removing image sampleapp  " + finalUrl);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PATCH, finalUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    progressBar.setVisibility(View.GONE);
                    System.out.println("Myaccount activity.onResponse " + response);

                    JSONObject jsonObj = new JSONObject(String.valueOf(response));

                    // getString throws JSONException when "message" is missing. The catch then
                    // skips the reload, leaving the progress bar hidden.
                    String message = jsonObj.getString("message");
                    if (message.equalsIgnoreCase("success")) {
                        Toast.makeText(getApplicationContext(),R.string.toast_profile_updated_success, Toast.LENGTH_SHORT).show();
                    }
                    // The bar is shown again because the reload that follows hides it only when
                    // ProfileParseTask finishes or the reload fails.
                    progressBar.setVisibility(View.VISIBLE);
                    loadProfile(ApiConstants.profileDetailsUrl);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                try {
                    progressBar.setVisibility(View.GONE);
                    // Errors are told apart by their toString text. The exact timeout or
                    // server-error text shows the server message, text containing the
                    // no-connection class name shows the internet message, and any other error
                    // only hides the progress bar.
                    if (null != error && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                        Toast.makeText(getApplicationContext(), getString(R.string.server), Toast.LENGTH_LONG).show();

                    } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();

                    }
                } catch (Exception e) {
                }


            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("userid", AppPreferences.getLoginState().getUserId());
                params.put("appversion", String.valueOf(10));
                return params;
            }
        };

        // Each attempt may take up to ApiConstants.timeoutMillis. With a retry count of -1, Volley
        // makes no retry after the first attempt.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagging with the activity lets every request from this screen be cancelled together
        // through requestQueue.cancelAll(this).
        jsonObjectRequest.setTag(this);

        // Add the request to the RequestQueue.

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Encodes the captured bitmap as a JPEG at quality 90 and writes it into the SampleAppImage
     * folder on external storage, named by the current time in milliseconds plus ".jpg". It then
     * asks the media scanner to index the file and uploads it. Returns the file's absolute path,
     * or an empty string when an IOException stops the write, in which case nothing is uploaded.
     */
    public String saveBitmap(Bitmap bitmap) {


        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File imageDirectory = new File(Environment.getExternalStorageDirectory() + "/SampleAppImage");
        if (!imageDirectory.exists()) {
            imageDirectory.mkdirs();
        }
        try {
            File f = new File(imageDirectory, Calendar.getInstance().getTimeInMillis() + ".jpg");
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            MediaScannerConnection.scanFile(this,
                    new String[]{f.getPath()},
                    new String[]{"image/jpeg"}, null);
            fo.close();
            String imgpath = "File Saved::---&gt;" + f.getAbsolutePath();


            String realPath;

            File file = new File(f.getAbsolutePath());
            Uri uriCameraImage = Uri.fromFile(file);

            // the file's own path (the Uri's text without its "file://" scheme)
            String UriImage = uriCameraImage.toString();
            realPath = uriCameraImage.getPath();
            System.out.println("EditPersonalInfo.captureImageCallback !!!!!!!!!!!!!!!!!!!!       " + realPath);
            uploadImage(realPath);
            return f.getAbsolutePath();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return "";
    }


    /**
     * GETs the gender list from url without a userid header. Each entry of the "genders" array
     * contributes its "name" in array order, so spinner position 0 is the first entry. Entries are
     * appended to genderList, which is not cleared first.
     */
    public void loadGenders(String url) {

        System.out.println("Editpersonalinfo. printing login url  -------   " + url);


        JSONObject jsonObject = new JSONObject();
        String finalUrl = url;


        System.out.println("printing the final url for Editpersonalinfo in sampleapp  " + finalUrl);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, finalUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    progressBar.setVisibility(View.GONE);

                    // The response is re-read from its string form before the "genders" array is
                    // walked. A missing array, or an entry without "name", throws JSONException,
                    // which leaves the spinner without an adapter and the save button in its
                    // layout state.
                    JSONObject jsonObj = new JSONObject(String.valueOf(response));

                    JSONArray listGenderArray = jsonObj.getJSONArray("genders");
                    JSONObject jsonObject;
                    for (int i = 0; i < listGenderArray.length(); i++) {
                        jsonObject = listGenderArray.getJSONObject(i);

                        String genderName = jsonObject.getString("name");
                        genderList.add(genderName);

                    }


                    // The closed spinner uses the white item layout, and the open list uses the
                    // plain dropdown layout.
                    ArrayAdapter dataAdapter = new ArrayAdapter(getApplicationContext(),
                            R.layout.simple_spinner_dropdown_wht, genderList);

                    // Drop down layout style
                    dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);

                    // attaching data adapter to spinner
                    genderSpinner.setAdapter(dataAdapter);

                    // The save button becomes clickable, enabled and fully opaque only after the
                    // spinner has its adapter.
                    saveButton.setClickable(true);
                    saveButton.setEnabled(true);
                    saveButton.setAlpha(1f);


                } catch (JSONException e) {
                    String error = e.getMessage();
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                System.out.println("Editpersonalinfo.onErrorResponse checking errors             " + error);

                try {
                    progressBar.setVisibility(View.GONE);

                    if (null != error && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                        Toast.makeText(getApplicationContext(), getString(R.string.server), Toast.LENGTH_LONG).show();

                    } else if (error.toString().contains("com.android.volley.NoConnectionError")) {

                        Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();

                    }
                } catch (Exception e) {
                }


            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("appversion", String.valueOf(10));
                return params;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(this);

        // Add the request to the RequestQueue.

        requestQueue.add(jsonObjectRequest);
    }


    /**
     * Sends the edited profile as query parameters of a PATCH with no body to url, naming the user
     * in the userid header.
     */
    public void saveProfile(String url) {

        String firstName = firstNameField.getText().toString().trim();
        String lastName = lastNameField.getText().toString().trim();
        String dob = dobText.getText().toString().trim();

        String finalUrl = url;

        // gender is the spinner position plus one, e.g. the first listed gender is sent as 1, so
        // the server's numbering must follow the order of the "genders" array. Names and the birth
        // date are Uri-encoded, e.g. "Mary Ann" becomes "Mary%20Ann" while "05-Mar-1990" passes
        // unchanged.
        finalUrl += "?gender=" + (genderSpinner.getSelectedItemPosition() + 1) +
                "&first_name=" + Uri.encode(firstName)
                + "&last_name=" + Uri.encode(lastName) +
                "&dob=" + Uri.encode(dob) ;

        System.out.println("printing the final url for facebook login in sampleapp  " + finalUrl);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PATCH, finalUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    progressBar.setVisibility(View.GONE);
                    System.out.println("EditPersonalInfo activity.onResponse " + response);

                    JSONObject jsonObj = new JSONObject(String.valueOf(response));

                    String message = jsonObj.getString("message");
                    // Only the "success" message opens InterestsSetUp. The activity finishes on
                    // any parsed response, and a missing "message" key throws before finish.
                    if (message.equalsIgnoreCase("success")) {


                        // The next screen receives the session values read in onCreate, together
                        // with the email, userFirstName, userLastName and gender fields.
                        Intent toPreferredPage = new Intent(EditPersonalInfo.this, InterestsSetUp.class);
                        toPreferredPage.putExtra("redirect", redirectExtra);
                        toPreferredPage.putExtra("user_type", userType);
                        toPreferredPage.putExtra("user_token", userToken);
                        toPreferredPage.putExtra("email", email);
                        toPreferredPage.putExtra("Fname", userFirstName);
                        toPreferredPage.putExtra("Lname", userLastName);
                        toPreferredPage.putExtra("account_id", accountId);
                        toPreferredPage.putExtra("gender", gender);
                        startActivity(toPreferredPage);
                        finish();


                    }
                    finish();


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                try {
                    progressBar.setVisibility(View.GONE);
                    if (null != error && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                        Toast.makeText(getApplicationContext(), getString(R.string.server), Toast.LENGTH_LONG).show();

                    } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();

                    }
                } catch (Exception e) {
                }


            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("userid", AppPreferences.getLoginState().getUserId());
                params.put("appversion", String.valueOf(10));
                return params;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(this);

        // Add the request to the RequestQueue.

        requestQueue.add(jsonObjectRequest);


    }


    /**
     * GETs the current profile and hands the raw JSON to a new ProfileParseTask, so parsing runs
     * off the main thread. Errors hide the progress bar and toast the same way the other requests
     * do.
     */
    private void loadProfile(String url) {


        System.out.println("checking get profile url   -------   " + url  + "       " + AppPreferences.getLoginState().getUserId());


        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("get profile User Details.onResponse " + response);

                // Using THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
                // of waiting behind them on the default serial executor.
                new ProfileParseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                }
                try {
                    progressBar.setVisibility(View.GONE);
                    if (null != error && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                        Toast.makeText(EditPersonalInfo.this, getString(R.string.server), Toast.LENGTH_LONG).show();

                    } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                        Toast.makeText(EditPersonalInfo.this, getString(R.string.internet), Toast.LENGTH_LONG).show();

                    }
                } catch (Exception e) {
                }

            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("userid", AppPreferences.getLoginState().getUserId());
                params.put("appversion", String.valueOf(10));
                return params;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(this);

        // Add the request to the RequestQueue.

        requestQueue.add(jsonObjectRequest);

    }


}
