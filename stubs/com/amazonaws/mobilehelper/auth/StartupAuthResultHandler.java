/*
 * Stand-in for the AWS Mobile Hub helper module (sign-in), which is not served: see README.
 */
package com.amazonaws.mobilehelper.auth;

public interface StartupAuthResultHandler {
    void onComplete(StartupAuthResult startupAuthResult);
}
