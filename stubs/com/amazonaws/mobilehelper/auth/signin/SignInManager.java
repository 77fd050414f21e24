/*
 * Stand-in for the AWS Mobile Hub helper module (sign-in), which is not served: see README.
 */
package com.amazonaws.mobilehelper.auth.signin;

import android.app.Activity;
import android.content.Intent;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.LocalUserPool;
import com.amazonaws.mobilehelper.auth.DefaultSignInResultHandler;
import com.amazonaws.mobilehelper.auth.IdentityManager;
import com.amazonaws.mobilehelper.auth.signin.userpools.SignUpActivity;
import com.amazonaws.mobilehelper.auth.signin.userpools.SignUpConfirmActivity;

import java.lang.ref.WeakReference;

/**
 * Carries one sign-in through its screens and reports to the app's handler.
 */
public class SignInManager {
    static final int SIGN_UP_REQUEST_CODE = 0x2970;

    private static SignInManager instance;

    private final IdentityManager identityManager;
    private final DefaultSignInResultHandler resultHandler;
    private final CognitoUserPoolsSignInProvider provider;
    private WeakReference<SignInActivity> activityRef = new WeakReference<>(null);

    private SignInManager(IdentityManager identityManager, DefaultSignInResultHandler resultHandler) {
        this.identityManager = identityManager;
        this.resultHandler = resultHandler;
        this.provider = (CognitoUserPoolsSignInProvider) identityManager.newIdentityProvider();
    }

    public static void start(IdentityManager identityManager, DefaultSignInResultHandler resultHandler) {
        instance = new SignInManager(identityManager, resultHandler);
    }

    static SignInManager getInstance() {
        return instance;
    }

    DefaultSignInResultHandler getResultHandler() {
        return resultHandler;
    }

    void attach(SignInActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * The sign-in runs synchronously on the calling thread against LocalUserPool and reports to
     * the handler before returning, whereas the Cognito user-pool client gets its session from the
     * service in the background and answers later.
     */
    void signIn(SignInActivity activity, String username, String password) {
        try {
            provider.signIn(username, password);
        } catch (Exception e) {
            resultHandler.onIntermediateProviderError(activity, provider, e);
            return;
        }
        identityManager.setCurrentIdentityProvider(provider);
        resultHandler.onSuccess(activity, provider);
    }

    void resetPassword(SignInActivity activity, String username, String newPassword) {
        try {
            LocalUserPool.resetPassword(activity, username, newPassword);
        } catch (Exception e) {
            resultHandler.onForgotPasswordFail(activity, e, username);
            return;
        }
        activity.onPasswordReset(username);
    }

    /** Results of the sign-up and confirmation screens that the sign-in screen started. */
    void onActivityResult(SignInActivity activity, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == SIGN_UP_REQUEST_CODE) {
            resultHandler.onSignUpRequest(activity, requestCode, resultCode, data, this);
        } else if (requestCode == CognitoUserPoolsSignInProvider.getVerificationRequestCode()) {
            handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Carries on with a sign-up form (registers the user, then asks for its code) or a
     * confirmation code.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        SignInActivity activity = activityRef.get();
        if (activity == null || resultCode != Activity.RESULT_OK) {
            return;
        }
        String username = data.getStringExtra(SignUpActivity.USERNAME);
        try {
            if (requestCode == SIGN_UP_REQUEST_CODE) {
                String email = data.getStringExtra(SignUpActivity.EMAIL);
                String givenName = data.getStringExtra(SignUpActivity.GIVEN_NAME);
                LocalUserPool.signUp(activity, username, data.getStringExtra(SignUpActivity.PASSWORD), email, givenName);
                resultHandler.onSignUpResult(activity, email, username, givenName, null);
                activity.startActivityForResult(new Intent(activity, SignUpConfirmActivity.class)
                        .putExtra(SignUpActivity.USERNAME, username),
                        CognitoUserPoolsSignInProvider.getVerificationRequestCode());
            } else if (requestCode == CognitoUserPoolsSignInProvider.getVerificationRequestCode()) {
                LocalUserPool.confirm(activity, username, data.getStringExtra(SignUpConfirmActivity.CODE));
                activity.onConfirmed(username);
                resultHandler.onConfirmationSuccess(activity, username, null, null);
            }
        } catch (Exception e) {
            resultHandler.onIntermediateProviderError(activity, provider, e);
        }
    }
}
