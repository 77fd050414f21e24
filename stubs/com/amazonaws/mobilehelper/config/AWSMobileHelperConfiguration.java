/*
 * Stand-in for the AWS Mobile Hub helper module (sign-in), which is not served: see README.
 */
package com.amazonaws.mobilehelper.config;

import com.amazonaws.regions.Regions;

/**
 * Cognito settings the identity manager is built with.
 */
public class AWSMobileHelperConfiguration {
    /**
     * A Builder collects the Cognito region, identity pool id and user pool id, client id and
     * secret, then build() copies them into this immutable object; this stub has no getter for the
     * client id or secret.
     */
    private final Regions cognitoRegion;
    private final String cognitoIdentityPoolId;
    private final String cognitoUserPoolId;
    private final String cognitoUserPoolClientId;
    private final String cognitoUserPoolClientSecret;

    private AWSMobileHelperConfiguration(Builder builder) {
        cognitoRegion = builder.cognitoRegion;
        cognitoIdentityPoolId = builder.cognitoIdentityPoolId;
        cognitoUserPoolId = builder.cognitoUserPoolId;
        cognitoUserPoolClientId = builder.cognitoUserPoolClientId;
        cognitoUserPoolClientSecret = builder.cognitoUserPoolClientSecret;
    }

    public Regions getCognitoRegion() {
        return cognitoRegion;
    }

    public String getCognitoIdentityPoolId() {
        return cognitoIdentityPoolId;
    }

    public String getCognitoUserPoolId() {
        return cognitoUserPoolId;
    }

    public static class Builder {
        private Regions cognitoRegion;
        private String cognitoIdentityPoolId;
        private String cognitoUserPoolId;
        private String cognitoUserPoolClientId;
        private String cognitoUserPoolClientSecret;

        public Builder withCognitoRegion(Regions region) {
            cognitoRegion = region;
            return this;
        }

        public Builder withCognitoIdentityPoolId(String identityPoolId) {
            cognitoIdentityPoolId = identityPoolId;
            return this;
        }

        public Builder withCognitoUserPool(String poolId, String clientId, String clientSecret) {
            cognitoUserPoolId = poolId;
            cognitoUserPoolClientId = clientId;
            cognitoUserPoolClientSecret = clientSecret;
            return this;
        }

        public AWSMobileHelperConfiguration build() {
            return new AWSMobileHelperConfiguration(this);
        }
    }
}
