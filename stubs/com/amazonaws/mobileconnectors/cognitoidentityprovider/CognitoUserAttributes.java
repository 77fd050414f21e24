/*
 * Stand-in for the Cognito user-pool client (the service is not rebuilt: see README).
 */
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import java.util.Map;

public class CognitoUserAttributes {
    private final Map<String, String> attributes;

    CognitoUserAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
