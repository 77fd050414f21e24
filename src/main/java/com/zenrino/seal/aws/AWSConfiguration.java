/*
 * Holds the fixed AWS settings the app reads: the Cognito region, user pool and identity pool
 * values, the S3 bucket name and folder prefix, and the DynamoDB region. The Cognito values are
 * combined once, when the class is loaded, into a single mobile helper configuration, and the
 * getter hands that same object to every caller.
 */
package com.zenrino.seal.aws;

import com.amazonaws.mobilehelper.config.AWSMobileHelperConfiguration;
import com.amazonaws.regions.Regions;

public class AWSConfiguration {

    /*
     * Cognito Service Values
     */
    public static final Regions AMAZON_COGNITO_REGION = Regions.fromName("us-west-2");

    public static final String AMAZON_COGNITO_USER_POOL_ID = "YOUR_COGNITO_USER_POOL_ID";

    public static final String AMAZON_COGNITO_USER_POOL_CLIENT_ID = "YOUR_COGNITO_USER_POOL_CLIENT_ID";

    public static final String AMAZON_COGNITO_USER_POOL_CLIENT_SECRET = "YOUR_COGNITO_USER_POOL_CLIENT_SECRET";

    public static final String AMAZON_COGNITO_IDENTITY_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";

    /*
     * S3 Service Values
     */

    public static final String AMAZON_S3_USER_FILES_BUCKET = "sealapp"; //bucket name

    public static final String AMAZON_S3_USER_RAWDATA_FOLDER = "RAWDATA/"; //directory name

    /*
     * DynamoDB Service Values
     */
    public static final Regions AMAZON_DYNAMODB_REGION = Regions.fromName("us-west-2");

    /**
     * Built in a static initializer after the Cognito constants above are set, so it reads their
     * final values; getAWSMobileHelperConfiguration returns this one instance on every call.
     */
    private static final AWSMobileHelperConfiguration helperConfiguration = new AWSMobileHelperConfiguration.Builder().withCognitoRegion(AMAZON_COGNITO_REGION).withCognitoIdentityPoolId(AMAZON_COGNITO_IDENTITY_POOL_ID)
                                      .withCognitoUserPool(AMAZON_COGNITO_USER_POOL_ID,AMAZON_COGNITO_USER_POOL_CLIENT_ID,AMAZON_COGNITO_USER_POOL_CLIENT_SECRET).build();

    public static AWSMobileHelperConfiguration getAWSMobileHelperConfiguration(){
        return helperConfiguration;
    }
}
