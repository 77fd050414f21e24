/*
 * Stand-in for the Cognito user-pool client (the service is not rebuilt: see README).
 */
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;

public interface VerificationHandler {
    void onSuccess(CognitoUserCodeDeliveryDetails verificationCodeDeliveryMedium);

    void onFailure(Exception exception);
}
