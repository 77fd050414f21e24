/*
 * Stand-in for the Cognito user-pool client (the service is not rebuilt: see README).
 */
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoUserDetails {
    private final CognitoUserAttributes attributes;

    CognitoUserDetails(CognitoUserAttributes attributes) {
        this.attributes = attributes;
    }

    public CognitoUserAttributes getAttributes() {
        return attributes;
    }
}
