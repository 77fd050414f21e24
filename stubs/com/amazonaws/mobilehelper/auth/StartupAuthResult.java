/*
 * Stand-in for the AWS Mobile Hub helper module (sign-in), which is not served: see README.
 */
package com.amazonaws.mobilehelper.auth;

public class StartupAuthResult {
    private final boolean userSignedIn;

    StartupAuthResult(boolean userSignedIn) {
        this.userSignedIn = userSignedIn;
    }

    public boolean isUserSignedIn() {
        return userSignedIn;
    }
}
