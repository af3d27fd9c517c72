/*
 * Collects an email address and hands it, trimmed, to EmailVerifyOTPActivity together with
 * whatever ip extra this screen received.
 */
package com.obvovex.video.livechat.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovex.video.livechat.R;

public class LoginWithEmail extends BaseActivity {

  private TextView submitButton;
  private String ipAddress;
  private EditText emailField;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login_with_email);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // ipAddress stays null when there are no extras or no ip key, and it is forwarded unchanged.
      ipAddress = extras.getString("ip");
    }

    bindViews();
    bindClickListeners();
  }

  private void bindViews() {
    emailField = findViewById(R.id.user_id_txt);
    emailField.requestFocus();
    submitButton = findViewById(R.id.submit);
  }

  private void bindClickListeners() {
    submitButton.setOnClickListener(v -> onSubmitClick(v));
  }

  private void onSubmitClick(View v) {

    // Only an empty field is rejected; there is no format check, and the text is trimmed only when
    // it is forwarded.
    if(emailField.length() == 0) {
      Toast.makeText(this, "Invalid Email Id", Toast.LENGTH_SHORT).show();
    } else {
      Intent intent = new Intent(LoginWithEmail.this, EmailVerifyOTPActivity.class);
      intent.putExtra("ip", ipAddress);
      intent.putExtra("email", emailField.getText().toString().trim());
      startActivity(intent);
    }

  }
}
