/*
 * Stand-in for the AWS Mobile Hub helper module (sign-in), which is not served: see README.
 */
package com.amazonaws.mobilehelper.auth.signin.userpools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.LocalUserPool;
import com.amazonaws.mobilehelper.R;
import com.amazonaws.mobilehelper.util.ViewHelper;

/**
 * Takes the confirmation code of the user named by the "username" extra. With no mail service
 * here, the code the local user pool sent is shown in the field.
 */
public class SignUpConfirmActivity extends Activity {
    public static final String CODE = "code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobilehelper_sign_up_confirm);
        final String username = getIntent().getStringExtra(SignUpActivity.USERNAME);
        ViewHelper.setEditTextStringValue(this, R.id.confirm_editText_userName, username);
        ViewHelper.setEditTextStringValue(this, R.id.confirm_editText_code,
                LocalUserPool.sentConfirmationCode(this, username));
        findViewById(R.id.confirm_button_confirm).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent()
                    .putExtra(SignUpActivity.USERNAME, ViewHelper.getEditTextStringValue(this, R.id.confirm_editText_userName))
                    .putExtra(CODE, ViewHelper.getEditTextStringValue(this, R.id.confirm_editText_code)));
            finish();
        });
    }
}
