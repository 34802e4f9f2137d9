/*
 * Checks the one-time code typed by the user against the code passed in from the previous screen.
 * Validation runs only on submit. On an empty or mismatched value the field shows an error and
 * keeps focus. On a match the mobile number is forwarded to PasswordChangeActivity and this screen
 * closes.
 */
package com.zennodor.hil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Second step of the password reset. VerifyMobileActivity passes the OTP the server sent
 * ("OtpVal") and the mobile number ("mNumVal"). The typed OTP is checked against OtpVal, and on a
 * match PasswordChangeActivity is opened with the mobile number.
 */
public class OTPActivity extends AppCompatActivity {

    EditText otpEditVal;
    Button submitBtn;
    String _OtpVal, _mNumVal;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        // A missing OtpVal extra leaves _OtpVal null, and then no typed value equals it, so every
        // attempt shows "Invalid OTP!".
        _OtpVal = getIntent().getStringExtra("OtpVal");
        _mNumVal = getIntent().getStringExtra("mNumVal");
        Log.e("OTP_TAG", "mNumVal: " + String.valueOf(_mNumVal));

        otpEditVal = (EditText) findViewById(R.id.otp_otpVal);
        submitBtn = (Button) findViewById(R.id.otp_btn_submit);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = otpEditVal.getText().toString().trim();
                if (TextUtils.isEmpty(value)) {
                    otpEditVal.setError("Please enter the OTP!");
                    otpEditVal.requestFocus();
                } else if (!value.equals(_OtpVal)) {
                    otpEditVal.setError("Invalid OTP!");
                    otpEditVal.requestFocus();
                } else {
                    Intent intent = new Intent(OTPActivity.this, PasswordChangeActivity.class);
                    intent.putExtra("mNumVal", _mNumVal);
                    startActivity(intent);
                    // Finishing here removes this screen, so going back from
                    // PasswordChangeActivity does not return to the OTP entry.
                    finish();
                }
            }
        });

        findViewById(R.id.otp_backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
