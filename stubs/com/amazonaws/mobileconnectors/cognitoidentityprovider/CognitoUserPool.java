/*
 * Stand-in for the Cognito user-pool client (the service is not rebuilt: see README).
 */
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;

import com.amazonaws.regions.Regions;

/**
 * The users of LocalUserPool; the pool ids only name the pool.
 */
public class CognitoUserPool {
    private final Context context;

    public CognitoUserPool(Context context, String userPoolId, String clientId, String clientSecret, Regions region) {
        this.context = context.getApplicationContext();
    }

    /** The signed-in user, or null when nobody is signed in. */
    public CognitoUser getCurrentUser() {
        String username = LocalUserPool.currentUser(context);
        return username == null ? null : new CognitoUser(context, username);
    }

    public CognitoUser getUser(String userId) {
        return new CognitoUser(context, userId);
    }
}
