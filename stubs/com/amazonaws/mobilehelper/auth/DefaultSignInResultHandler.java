/*
 * Stand-in for the AWS Mobile Hub helper module (sign-in), which is not served: see README.
 */
package com.amazonaws.mobilehelper.auth;

import android.app.Activity;
import android.content.Intent;

import com.amazonaws.mobilehelper.auth.signin.SignInManager;

/**
 * What the sign-in screens report. Each callback gets the sign-in screen as its activity.
 */
public abstract class DefaultSignInResultHandler {

    public abstract void onSuccess(Activity activity, IdentityProvider provider);

    /** Back was pressed on the sign-in screen; true lets it close. */
    public abstract boolean onCancel(Activity activity);

    public abstract void onIntermediateProviderError(Activity activity, IdentityProvider provider, Exception ex);

    /** The sign-up form was filled in; SignInManager.handleActivityResult carries the sign-up on. */
    public abstract void onSignUpRequest(Activity activity, int requestCode, int resultCode, Intent data, SignInManager signInManager);

    /** A user was registered in the user pool. */
    public abstract void onSignUpResult(Activity activity, String email, String username, String givenName, String oldEmail);

    public abstract void onForgotPasswordFail(Activity activity, Exception exception, String username);

    public abstract void onConfirmationSuccess(Activity activity, String username, String userEmail, String userIconCode);
}
