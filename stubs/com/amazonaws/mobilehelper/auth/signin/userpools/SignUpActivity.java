/*
 * Stand-in for the AWS Mobile Hub helper module (sign-in), which is not served: see README.
 */
package com.amazonaws.mobilehelper.auth.signin.userpools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.amazonaws.mobilehelper.R;
import com.amazonaws.mobilehelper.util.ViewHelper;

/**
 * The sign-up form; its fields go back to the sign-in screen as the result.
 */
public class SignUpActivity extends Activity {
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String GIVEN_NAME = "given_name";
    public static final String EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobilehelper_sign_up);
        findViewById(R.id.signUp_button_signUp).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent()
                    .putExtra(USERNAME, ViewHelper.getEditTextStringValue(this, R.id.signUp_editText_userName))
                    .putExtra(PASSWORD, ViewHelper.getEditTextStringValue(this, R.id.signUp_editText_password))
                    .putExtra(GIVEN_NAME, ViewHelper.getEditTextStringValue(this, R.id.signUp_editText_givenName))
                    .putExtra(EMAIL, ViewHelper.getEditTextStringValue(this, R.id.signUp_editText_email)));
            finish();
        });
    }
}
