/*
 * Lets a user pick at least four interests during setup, sends them to the server and then opens
 * the main tabbed screen. onCreate reads the account extras, calls loadInterests to turn each
 * returned item into a tappable chip, and wires up the text field and the finish button. Tapping a
 * server chip toggles its id in selectedInterestIds. Pressing done in the text field adds a
 * closable custom chip whose text goes into customChips. The finish button checks that the two
 * lists together hold four or more entries, then calls submitInterests, which sends both lists in
 * a PATCH request and, on an "ok" message, passes the extras on to MainActivityTabs.
 */
package com.obvovex.video.livechat.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import com.obvovex.video.livechat.ApiConstants;
import com.obvovex.video.livechat.prefs.AppPreferences;
import com.obvovex.video.livechat.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestsSetUp extends BaseActivity {
    private RequestQueue requestQueue;
    private ProgressBar progressBar;
    private ChipGroup interestsGroup;
    private ChipGroup customChipGroup;
    private AppCompatEditText customChipInput;
    private LinearLayout finishSetupButton;
    /**
     * Text of each custom chip now on screen, in the order added. Duplicates are kept, so two
     * chips with the same text give two entries, and closing one removes only the first match.
     */
    private ArrayList<String> customChips = new ArrayList<>();
    /**
     * userType, redirect, userToken and accountId are copied from the starting intent's extras in
     * onCreate and passed on unchanged to MainActivityTabs after a successful submit; they stay
     * null if the intent had no extras.
     */
    private String userType;
    private String redirect;
    private String userToken;
    private String accountId;
    /**
     * Ids of server chips now toggled on, in tap order; each id is the chip's view id, which
     * loadInterests set from the response's "id".
     */
    private ArrayList<Integer> selectedInterestIds = new ArrayList<>();

    /**
     * Builds a yellow, closable, non-checkable chip for the typed value, adds it to the given
     * group and records its trimmed text in customChips, so the list follows the chips shown.
     */
    private void addCustomChip(String chipValue, ChipGroup chipGroup) {
        final Chip chip = new Chip(chipGroup.getContext());
        // -2 is LayoutParams.WRAP_CONTENT, for both width and height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.setMargins(5, 5, 5, 5);
        chip.setLayoutParams(layoutParams);
        chip.setText(chipValue.trim());
        chip.setCloseIconEnabled(true);

        chip.setChipBackgroundColor(getResources().getColorStateList(R.color.Yellow));
        chip.setTextColor(getResources().getColorStateList(R.color.old_background_grey));
        chip.setCloseIconTint(getResources().getColorStateList(R.color.black));
        chip.setChipCornerRadius(15.0f);
        chip.setClickable(true);
        chip.setCheckable(false);
        chipGroup.addView(chip);
        try {
            this.customChips.add(chip.getText().toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The close icon removes both the view and its text entry, which keeps the count used by
        // the four-item check in step with what is shown.
        chip.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chipGroup.removeView(chip);
                InterestsSetUp.this.customChips.remove(chip.getText().toString());
            }
        });
    }

    /**
     * Sends the chosen ids and custom texts to postUrl. The caller shows the progress bar first,
     * and both listeners hide it again.
     */
    public void submitInterests(String postUrl) {
        // The lists' toString is turned into a comma list: ids [3, 7] and custom [music, art] give
        // "?interests=3,7&custom=music%2Cart". The custom list is URL-encoded, so spaces and "&" in
        // a typed value stay inside its parameter.
        String finalUrl = postUrl + "?interests=" + this.selectedInterestIds.toString().trim().replaceAll("\\[|\\]", "").replaceAll(", ", ",") + "&custom=" + Uri.encode(this.customChips.toString().trim().replaceAll("\\[|\\]", "").replaceAll(", ", ","));
        System.out.println("printing the final url for Interestsetup in chathub  " + finalUrl);
        // The body is null, so the data travels only in the query string.
        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.PATCH, finalUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("Interestsetup.onResponse " + response);
                try {
                    InterestsSetUp.this.progressBar.setVisibility(View.GONE);
                    // The response is reparsed from its string form; a missing "message" key
                    // throws JSONException, which is caught and logged, leaving the user on this
                    // screen.
                    String msg = new JSONObject(String.valueOf(response)).getString("message");
                    // Only a case-insensitive "ok" moves on; any other message just hides the
                    // progress bar.
                    if (msg != null && msg.toString().equalsIgnoreCase("ok")) {
                        Intent intent = new Intent(InterestsSetUp.this, MainActivityTabs.class);
                        intent.putExtra("redirect", redirect);
                        intent.putExtra("user_type", userType);
                        intent.putExtra("user_token", userToken);
                        intent.putExtra("email", email);
                        intent.putExtra("Fname", firstName);
                        intent.putExtra("Lname", lastName);
                        intent.putExtra("account_id", accountId);
                        intent.putExtra("gender", gender);
                        startActivity(intent);
                        // finish takes this screen off the back stack, so Back from the tabs does
                        // not return to setup.
                        finish();
                    }
                } catch (JSONException e) {
                    e.getMessage();
                    e.printStackTrace();
                }
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Interestsetup.onErrorResponse checking errors             " + error);
                try {
                    progressBar.setVisibility(View.GONE);
                    // Timeout and server errors get the server toast, a no-connection error gets
                    // the internet toast, and any other error returns without a message. The first
                    // two match only when toString equals the bare class name, that is when the
                    // error has no detail message; no-connection is matched with contains.
                    if (error == null || !(error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                        if (error.toString().contains("com.android.volley.NoConnectionError")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();
                            return;
                        }
                        return;
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.server), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                // Headers carry the stored user id and a fixed app version of 10.
                params.put("userid", AppPreferences.loginState().getUserId());
                params.put("appversion", String.valueOf(10));
                return params;
            }
        };
        // With a max-retries value of -1, Volley's retry check (retry count not above the maximum)
        // fails on the first error, so the request is tried once with the configured timeout.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagging with the activity lets all of its requests be cancelled together through
        // RequestQueue.cancelAll(this).
        jsonObjectRequest.setTag(this);
        this.requestQueue.add(jsonObjectRequest);
    }

    /**
     * Fetches the interest catalogue and adds one chip per entry to interestsGroup; if parsing
     * fails part way through, the chips already added stay.
     */
    public void loadInterests(String getUrl) {
        new JSONObject();
        System.out.println("printing the final url for Interestsetup in chathub  " + getUrl + "      " + getUrl);
        // Chips are built from the "name" of each object in the
        // response's "interests" array, in array order.
        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, getUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("HomeFragment.onResponse " + response);
                try {
                    InterestsSetUp.this.progressBar.setVisibility(View.GONE);
                    // A missing "interests" key throws before any chip is made, leaving the group
                    // empty and the bar hidden.
                    JSONArray jsonArray = new JSONObject(String.valueOf(response)).getJSONArray("interests");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String interest = jsonArray.getJSONObject(i).getString("name");
                        final Chip chip = new Chip(InterestsSetUp.this.interestsGroup.getContext());
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                        layoutParams.setMargins(5, 5, 5, 5);
                        chip.setLayoutParams(layoutParams);
                        chip.setText(interest);
                        // The server id becomes the view id, so the click handler reads it back
                        // with getId and needs no separate map; getInt throws on a missing or
                        // non-numeric id, which ends the loop.
                        chip.setId(jsonArray.getJSONObject(i).getInt("id"));
                        chip.setCloseIconEnabled(false);

                        chip.setChipBackgroundColor(InterestsSetUp.this.getResources().getColorStateList(R.color.colorAccent));
                        chip.setTextColor(InterestsSetUp.this.getResources().getColorStateList(R.color.White));
                        chip.setChipCornerRadius(15.0f);
                        chip.setClickable(true);
                        chip.setCheckable(false);
                        InterestsSetUp.this.interestsGroup.addView(chip);
                        chip.setOnClickListener(new View.OnClickListener() {
                            // selectedState belongs to each chip: 1 means not selected, 0 means
                            // selected. A first tap turns the chip yellow and adds its id; a
                            // second tap restores the accent colour and removes the id.
                            int selectedState = 1;

                            @Override
                            public void onClick(View v) {
                                if (this.selectedState == 1) {
                                    chip.setChipBackgroundColor(InterestsSetUp.this.getResources().getColorStateList(R.color.Yellow));
                                    chip.setTextColor(InterestsSetUp.this.getResources().getColorStateList(R.color.old_background_grey));
                                    InterestsSetUp.this.selectedInterestIds.add(Integer.valueOf(chip.getId()));
                                    this.selectedState = 0;
                                } else {
                                    chip.setChipBackgroundColor(InterestsSetUp.this.getResources().getColorStateList(R.color.colorAccent));
                                    chip.setTextColor(InterestsSetUp.this.getResources().getColorStateList(R.color.White));
                                    // Removing by the found index deletes by position; calling
                                    // remove with the plain int id would be read as a position
                                    // rather than a value. The index check skips removal when the
                                    // id is not in the list.
                                    int index = InterestsSetUp.this.selectedInterestIds.indexOf(chip.getId());
                                    if (index >= 0) {
                                        InterestsSetUp.this.selectedInterestIds.remove(index);
                                    }
                                    this.selectedState = 1;
                                }
                                InterestsSetUp.this.selectedInterestIds.isEmpty();
                                chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    }
                                });
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.getMessage();
                    e.printStackTrace();
                }
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("HomeFragment.onErrorResponse checking errors             " + error);
                try {
                    InterestsSetUp.this.progressBar.setVisibility(View.GONE);
                    // Same error mapping as in submitInterests: server toast for timeout or server
                    // errors, internet toast for no connection, silence otherwise.
                    if (error == null || !(error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                        if (error.toString().contains("com.android.volley.NoConnectionError")) {
                            Toast.makeText(InterestsSetUp.this.getApplicationContext(), InterestsSetUp.this.getString(R.string.internet), Toast.LENGTH_LONG).show();
                            return;
                        }
                        return;
                    }
                    Toast.makeText(InterestsSetUp.this.getApplicationContext(), InterestsSetUp.this.getString(R.string.server), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                // Unlike submitInterests, this request sends a JSON content type and no user id
                // header.
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("appversion", String.valueOf(10));
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(this);
        this.requestQueue.add(jsonObjectRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interests_set_up);
        // One queue per activity instance, created before loadInterests runs later in this same
        // method.
        this.requestQueue = Volley.newRequestQueue(this);
        try {
            Bundle bundle = getIntent().getExtras();
            // Without extras the four fields stay null and are forwarded as null extras.
            if (bundle != null) {
                this.userType = bundle.getString("user_type");
                this.redirect = bundle.getString("redirect");
                this.userToken = bundle.getString("user_token");
                bundle.getString("email");
                bundle.getString("Fname");
                bundle.getString("Lname");
                this.accountId = bundle.getString("account_id");
                bundle.getString("gender");
                bundle.getString("avatar");
                System.out.println("Interest setup.checking bundle data........ " + bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final ArrayList<String> checkedNames = new ArrayList<>();
        this.progressBar = findViewById(R.id.progress);
        this.interestsGroup = findViewById(R.id.chip_group);
        this.customChipGroup = findViewById(R.id.custom_chip);
        this.customChipInput = findViewById(R.id.edit_chip_value);
        this.finishSetupButton = findViewById(R.id.finish_setup);
        for (int i = 0; i < this.interestsGroup.getChildCount(); i++) {
            ((Chip) this.interestsGroup.getChildAt(i)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkedNames.add(buttonView.getText().toString());
                    } else {
                        checkedNames.remove(buttonView.getText().toString());
                    }
                    checkedNames.isEmpty();
                }
            });
        }
        // When offline at start, the catalogue is not fetched, the chip group stays empty and only
        // the internet toast appears.
        if (!isOnline()) {
            Toast.makeText(this, getString(R.string.internet), Toast.LENGTH_LONG).show();
        } else {
            this.progressBar.setVisibility(View.VISIBLE);
            loadInterests(ApiConstants.interestsUrl);
        }
        this.customChipInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 6 is EditorInfo.IME_ACTION_DONE. Returning true consumes the action even when
                // the text is blank, so the default done handling is skipped.
                if (actionId == 6) {
                    String chipValue = v.getText().toString().trim();
                    // Blank or whitespace-only input adds nothing; after an add, the field is
                    // cleared and its hint and hint colour are reset.
                    if (!(chipValue == null || chipValue.equals(""))) {
                        addCustomChip(chipValue, customChipGroup);
                        InterestsSetUp.this.customChipInput.setText("");
                        InterestsSetUp.this.customChipInput.setHint("Type your interest and press enter");
                        InterestsSetUp.this.customChipInput.setHintTextColor(InterestsSetUp.this.getResources().getColor(R.color.whitesmoke));
                    }
                    return true;
                }
                return false;
            }
        });
        this.finishSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The connectivity check runs before validation, so an offline tap shows only
                    // the internet toast.
                    if (!InterestsSetUp.this.isOnline()) {
                        Toast.makeText(InterestsSetUp.this, InterestsSetUp.this.getString(R.string.internet), Toast.LENGTH_LONG).show();
                        return;
                    }
                    System.out.println("InterestsSetUp.onClick printing the added chips by choice           " + InterestsSetUp.this.selectedInterestIds.toString() + "    " + InterestsSetUp.this.selectedInterestIds.size() + "  finalcustomechip     " + InterestsSetUp.this.customChips.toString() + "   &&&   " + InterestsSetUp.this.customChips.size());
                    // Server and custom picks count together. For example, two tapped interests
                    // and two custom chips make four and pass, while three in total show the
                    // validation toast.
                    if (InterestsSetUp.this.selectedInterestIds.size() + InterestsSetUp.this.customChips.size() < 4) {
                        Toast.makeText(InterestsSetUp.this, R.string.toast_interest_validation, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The bar shown here is hidden by either listener in submitInterests.
                    InterestsSetUp.this.progressBar.setVisibility(View.VISIBLE);
                    InterestsSetUp.this.submitInterests(ApiConstants.fetchInfoUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Only before the chips are loaded, on first start, is the id list emptied. When the
            // activity returns to the foreground, the chips and their ids stay selected.
            if (this.interestsGroup.getChildCount() == 0) this.selectedInterestIds.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
