/*
 * Wraps the AWS SDK clients the app shares. initializeMobileClientIfNecessary builds an
 * IdentityManager from AWSConfiguration and registers Cognito User Pools sign-in on it. It then
 * passes the manager through the Builder to the private constructor, which creates a DynamoDB
 * client, a mapper and an S3 client that all use the manager's credentials provider. The result is
 * kept in a static field that defaultMobileClient returns, so that method returns null until
 * initialization has run. When AppCache holds a custom endpoint, both the DynamoDB and S3 clients
 * are pointed at it.
 */
package com.zenrino.seal.aws;

import android.content.Context;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.mobilehelper.auth.IdentityManager;
import com.amazonaws.mobilehelper.auth.signin.CognitoUserPoolsSignInProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.zenrino.seal.Settings.AppCache;

/**
 * AWS Mobile Client
 *
 * Main interface to AWS that provides: Identity, Authentication, DynamoDB
 * Data Access
 *
 */
public class AWSMobileClient {
    private static final String LOG_TAG = AWSMobileClient.class.getSimpleName();

    /**
     * Volatile so that a client set on one thread is seen by other threads that read it through
     * defaultMobileClient.
     */
    private static volatile AWSMobileClient instance;

    public static void setDefaultMobileClient(AWSMobileClient client) {
        instance = client;
    }

    public static AWSMobileClient defaultMobileClient() {
        return instance;
    }

    private IdentityManager identityManager;
    private AmazonS3Client s3Client;
    private AmazonDynamoDBClient dynamoDBClient;
    private DynamoDBMapper dynamoDBMapper;
    private TransferUtility transferUtility;
    private ClientConfiguration clientConfiguration;

    public IdentityManager getIdentityManager() {
        return this.identityManager;
    }

    /**
     * Needs a non-null identityManager, because its credentials provider is read right away. The
     * DynamoDB client gets the passed client configuration, while the S3 client is built from the
     * credentials provider alone.
     */
    private AWSMobileClient(Context context, String cognitoIdentityPoolID,
                            Regions cognitoRegion, IdentityManager identityManager,
                            ClientConfiguration clientConfiguration) {
        this.identityManager = identityManager;
        this.clientConfiguration = clientConfiguration;
        this.dynamoDBClient = new AmazonDynamoDBClient(identityManager.getCredentialsProvider(), clientConfiguration);
        // The region is set before the mapper is built around this client; an endpoint set further
        // down overrides it.
        dynamoDBClient.setRegion(Region.getRegion(AWSConfiguration.AMAZON_DYNAMODB_REGION));
        this.dynamoDBMapper = DynamoDBMapper.builder().dynamoDBClient(dynamoDBClient).build();
        this.s3Client = new AmazonS3Client(identityManager.getCredentialsProvider());
        // A non-null cached endpoint replaces the service endpoint of both clients. S3 is also
        // switched to path-style addressing, which puts the bucket name in the URL path instead of
        // the host name, so requests to a single custom host still name the bucket.
        String endpoint = AppCache.getAwsEndpoint(context);
        if (endpoint != null) {
            dynamoDBClient.setEndpoint(endpoint);
            s3Client.setEndpoint(endpoint);
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
    }

    /**
     * Called by AWSMobileClient.initializeMobileClientIfNecessary (below) to add support for Cognito User Pools sign-in.
     * @param context Context
     * @param identityManager Identity Manager
     */
    private static void addSignInProviders(Context context,
                                           IdentityManager identityManager) {
        identityManager.addIdentityProvider(CognitoUserPoolsSignInProvider.class);
    }

    /**
     * Does nothing when a default client already exists, so a second call keeps the first client
     * and its IdentityManager. The success message below is logged on both paths.
     */
    public static void initializeMobileClientIfNecessary(Context context) {
        if (AWSMobileClient.defaultMobileClient() == null) {
            Log.d(LOG_TAG,"Initializing AWS Mobile Client...");
            ClientConfiguration clientConfiguration = new ClientConfiguration();
            IdentityManager identityManager = new IdentityManager(
                    context,
                    clientConfiguration,
                    AWSConfiguration.getAWSMobileHelperConfiguration());

            // Sign-in providers are added to the IdentityManager before the client is built around
            // it.
            AWSMobileClient.addSignInProviders(context, identityManager);


            Builder builder = new Builder(context)
                    .withCognitoRegion(AWSConfiguration.AMAZON_COGNITO_REGION)
                    .withCognitoIdentityPoolID(AWSConfiguration.AMAZON_COGNITO_IDENTITY_POOL_ID)
                    .withIdentityManager(identityManager)
                    .withClientConfiguration(clientConfiguration);

            AWSMobileClient.setDefaultMobileClient(builder.build());
        }
        Log.d(LOG_TAG, "AWS Mobile Client is OK");
    }

    /**
     * Returns the DynamoDB Client for this AWS Mobile Helper instance.
     *
     * @return DynamoDB Client
     */
    public AmazonDynamoDBClient getDynamoDBClient() {
        return this.dynamoDBClient;
    }

    /**
     * Returns the DynamoDB Object Mapper for this AWS Mobile Helper instance.
     * @return DynamoDB Mapper
     */
    public DynamoDBMapper getDynamoDBMapper() {
        return this.dynamoDBMapper;
    }

    public AmazonS3Client getAmazonS3Client() {
        return this.s3Client;
    }

    /**
     * Creates a new TransferUtility on each call around the shared S3 client, so transfers use
     * that client's endpoint and path-style settings.
     */
    public TransferUtility getTransferUtility(Context context) {
        return new TransferUtility(getAmazonS3Client(), context);
    }

    public static class Builder {
        private String cognitoIdentityPoolID;
        private Regions cognitoRegion;
        private IdentityManager identityManager;
        private ClientConfiguration clientConfiguration;
        private Context applicationContext;

        /**
         * Keeps the application context instead of the one passed in, so a stored client does not
         * hold a shorter-lived context such as an activity.
         */
        public Builder(Context applicationContext) {
            this.applicationContext = applicationContext.getApplicationContext();
        }

        public Builder withCognitoIdentityPoolID(String cognitoIdentityPoolId) {
            this.cognitoIdentityPoolID = cognitoIdentityPoolId;
            return this;
        }

        public Builder withCognitoRegion(Regions cognitoRegion) {
            this.cognitoRegion = cognitoRegion;
            return this;
        }

        public Builder withIdentityManager(IdentityManager identityManager) {
            this.identityManager = identityManager;
            return this;
        }

        public Builder withClientConfiguration(ClientConfiguration clientConfiguration) {
            this.clientConfiguration = clientConfiguration;
            return this;
        }

        /**
         * Fields that were never set are passed as null. The constructor dereferences
         * identityManager, so withIdentityManager must be called before build.
         */
        public AWSMobileClient build() {
            return new AWSMobileClient(applicationContext, cognitoIdentityPoolID,
                    cognitoRegion, identityManager, clientConfiguration);
        }
    }

}
