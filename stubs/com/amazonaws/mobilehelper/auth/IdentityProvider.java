/*
 * Stand-in for the AWS Mobile Hub helper module (sign-in), which is not served: see README.
 */
package com.amazonaws.mobilehelper.auth;

/**
 * A sign-in provider as the app sees it.
 */
public interface IdentityProvider {
    String getDisplayName();

    /** The key under which Cognito Identity would take this provider's token. */
    String getCognitoLoginKey();
}
