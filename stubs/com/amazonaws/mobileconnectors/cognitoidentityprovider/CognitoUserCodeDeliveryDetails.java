/*
 * Stand-in for the Cognito user-pool client (the service is not rebuilt: see README).
 */
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

/**
 * Where a confirmation code went.
 */
public class CognitoUserCodeDeliveryDetails {
    private final String destination;
    private final String deliveryMedium;
    private final String attributeName;

    public CognitoUserCodeDeliveryDetails(String destination, String deliveryMedium, String attributeName) {
        this.destination = destination;
        this.deliveryMedium = deliveryMedium;
        this.attributeName = attributeName;
    }

    public String getDestination() {
        return destination;
    }

    public String getDeliveryMedium() {
        return deliveryMedium;
    }

    public String getAttributeName() {
        return attributeName;
    }
}
