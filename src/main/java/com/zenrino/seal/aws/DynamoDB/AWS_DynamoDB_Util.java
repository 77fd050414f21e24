/*
 * Provides a lazily created, process-wide DynamoDB client and mapper that are separate from the
 * ones inside AWSMobileClient. The client takes its credentials from the default AWSMobileClient's
 * IdentityManager, so initializeMobileClientIfNecessary must have run first. getDynamoDBMapper
 * builds its mapper on top of that client the first time it is called.
 */
package com.zenrino.seal.aws.DynamoDB;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobilehelper.auth.IdentityManager;
import com.amazonaws.regions.Region;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.zenrino.seal.Settings.AppCache;
import com.zenrino.seal.aws.AWSConfiguration;
import com.zenrino.seal.aws.AWSMobileClient;

public class AWS_DynamoDB_Util {
    private static AmazonDynamoDBClient ddbClient;
    private static DynamoDBMapper mapper;

    /**
     * Looks up the default client and its credentials provider on every call. It therefore throws
     * a NullPointerException when no default AWSMobileClient exists, even if ddbClient is already
     * cached.
     */
    public static AmazonDynamoDBClient getDynamoDBClient(Context context) {
        AWSMobileClient awsMobileClient = AWSMobileClient.defaultMobileClient();
        IdentityManager identityManager = awsMobileClient.getIdentityManager();
        CognitoCachingCredentialsProvider credentialsProvider = identityManager.getUnderlyingProvider();


        // Created only once. Later calls return the cached client whatever context they pass, and
        // the endpoint override is read only at creation.
        if(ddbClient == null){
            ddbClient = Region.getRegion(AWSConfiguration.AMAZON_DYNAMODB_REGION).createClient(
                    AmazonDynamoDBClient.class,
                    credentialsProvider,
                    new ClientConfiguration());
            String endpoint = AppCache.getAwsEndpoint(context);
            if (endpoint != null) {
                ddbClient.setEndpoint(endpoint);
            }
        }
        return ddbClient;
    }

    public static DynamoDBMapper getDynamoDBMapper(Context context){
        if(mapper == null){
            mapper = new DynamoDBMapper(AWS_DynamoDB_Util.getDynamoDBClient(context.getApplicationContext()));
        }
        return mapper;
    }
}
