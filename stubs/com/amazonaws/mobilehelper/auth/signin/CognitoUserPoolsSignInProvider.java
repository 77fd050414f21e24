/*
 * Stand-in for the AWS Mobile Hub helper module (sign-in), which is not served: see README.
 */
package com.amazonaws.mobilehelper.auth.signin;

import android.content.Context;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.LocalUserPool;
import com.amazonaws.mobilehelper.auth.IdentityProvider;
import com.amazonaws.mobilehelper.config.AWSMobileHelperConfiguration;

/**
 * User-pool sign-in with the user name and password last entered.
 */
public class CognitoUserPoolsSignInProvider implements IdentityProvider {
    private static final int VERIFICATION_REQUEST_CODE = 0x2971;

    private final Context context;
    private final AWSMobileHelperConfiguration configuration;
    private String username = "";
    private String password = "";

    public CognitoUserPoolsSignInProvider(Context context, AWSMobileHelperConfiguration configuration) {
        this.context = context.getApplicationContext();
        this.configuration = configuration;
    }

    public static int getVerificationRequestCode() {
        return VERIFICATION_REQUEST_CODE;
    }

    @Override
    public String getDisplayName() {
        return "Amazon Cognito Your User Pools";
    }

    @Override
    public String getCognitoLoginKey() {
        return "cognito-idp." + configuration.getCognitoRegion().getName() + ".amazonaws.com/"
                + configuration.getCognitoUserPoolId();
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /** Throws the user pool's error when the user may not sign in. */
    void signIn(String username, String password) {
        this.username = username;
        this.password = password;
        LocalUserPool.signIn(context, username, password);
    }
}
