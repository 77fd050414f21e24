/*
 * Stand-in for the AWS Mobile Hub helper module (sign-in), which is not served: see README.
 */
package com.amazonaws.mobilehelper.auth.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.amazonaws.mobilehelper.R;
import com.amazonaws.mobilehelper.auth.signin.userpools.SignUpActivity;
import com.amazonaws.mobilehelper.util.ViewHelper;

/**
 * User-pool sign-in: user name and password, a way to sign up and one for a forgotten password.
 */
public class SignInActivity extends Activity {
    private SignInManager signInManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobilehelper_sign_in);
        signInManager = SignInManager.getInstance();
        signInManager.attach(this);

        findViewById(R.id.signIn_button_signIn).setOnClickListener(v -> signInManager.signIn(this,
                ViewHelper.getEditTextStringValue(this, R.id.signIn_editText_userName),
                ViewHelper.getEditTextStringValue(this, R.id.signIn_editText_password)));
        findViewById(R.id.signIn_button_createNewAccount).setOnClickListener(v ->
                startActivityForResult(new Intent(this, SignUpActivity.class), SignInManager.SIGN_UP_REQUEST_CODE));
        findViewById(R.id.signIn_button_forgotPassword).setOnClickListener(v ->
                forgotPassword(ViewHelper.getEditTextStringValue(this, R.id.signIn_editText_userName)));
    }

    public void showProgress(boolean show) {
        findViewById(R.id.signIn_progressBar).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Runs the forgotten-password flow again, for the user pool's own name of the user. */
    public void retryForgetPasswordWithCognitoID(String cognitoId) {
        forgotPassword(cognitoId);
    }

    /**
     * The dialog asks only for the new password, and LocalUserPool then sets it at once with no
     * code, whereas Cognito's own forgotten-password flow first sends a verification code and
     * accepts a new password only together with it.
     */
    private void forgotPassword(String username) {
        final EditText newPassword = new EditText(this);
        newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPassword.setHint(R.string.mobilehelper_new_password);
        new AlertDialog.Builder(this)
                .setTitle(R.string.mobilehelper_forgot_password)
                .setView(newPassword)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        signInManager.resetPassword(this, username, newPassword.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    void onPasswordReset(String username) {
        ViewHelper.setEditTextStringValue(this, R.id.signIn_editText_userName, username);
        Toast.makeText(this, R.string.mobilehelper_password_changed, Toast.LENGTH_LONG).show();
    }

    void onConfirmed(String username) {
        ViewHelper.setEditTextStringValue(this, R.id.signIn_editText_userName, username);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        signInManager.onActivityResult(this, requestCode, resultCode, data);
    }

    /** Sign-in may be mandatory: the handler decides whether back leaves this screen. */
    @Override
    public void onBackPressed() {
        if (signInManager.getResultHandler().onCancel(this)) {
            super.onBackPressed();
        }
    }
}
