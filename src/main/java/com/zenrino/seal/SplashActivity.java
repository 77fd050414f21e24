/*
 * Shows a splash screen with two fading logos while it decides where the user goes next. When
 * online, the identity manager's startup auth either finds a signed-in user, who goes straight on,
 * or the sign-in/sign-up screens are opened with a result handler. That handler handles sign-up,
 * forgot-password and provider errors, each keyed off text in the exception. After a successful
 * sign-in, the user's e-mail is read from Cognito and GetUserDetailsFromDB loads that user's
 * DynamoDB row into local settings. Both paths end in goMain, which on API 23+ asks for storage
 * permission and, if isLoginSuccess is set, starts MainActivity and finishes the calling screen.
 */
package com.zenrino.seal;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobilehelper.auth.DefaultSignInResultHandler;
import com.amazonaws.mobilehelper.auth.IdentityManager;
import com.amazonaws.mobilehelper.auth.IdentityProvider;
import com.amazonaws.mobilehelper.auth.StartupAuthResult;
import com.amazonaws.mobilehelper.auth.StartupAuthResultHandler;
import com.amazonaws.mobilehelper.auth.signin.CognitoUserPoolsSignInProvider;
import com.amazonaws.mobilehelper.auth.signin.SignInActivity;
import com.amazonaws.mobilehelper.auth.signin.SignInManager;
import com.amazonaws.mobilehelper.auth.signin.userpools.SignUpActivity;
import com.amazonaws.mobilehelper.auth.signin.userpools.SignUpConfirmActivity;
import com.amazonaws.mobilehelper.util.ViewHelper;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.zenrino.seal.Helper.StorageHelper;
import com.zenrino.seal.Helper.SystemHelper;
import com.zenrino.seal.Settings.AppCache;
import com.zenrino.seal.Settings.UserSetting;
import com.zenrino.seal.aws.AWSConfiguration;
import com.zenrino.seal.aws.AWSMobileClient;
import com.zenrino.seal.aws.DynamoDB.AWS_DynamoDB_Util;
import com.zenrino.seal.aws.DynamoDB.MarlinUserTable;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity{

    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Delay in ms after onResume before the product logo slides up. It equals
     * BACKGROUND_DISPLAY_TIME plus LOGO_DISPLAY_TIME (300 + 800 = 1100), so the slide begins after
     * the fade, which starts at 300 ms and lasts 790 ms, has ended at 1090 ms.
     */
    private static final int TOTAL_DISPLAY_TIME       = 1100;

    /**
     * Same strings as the JSON keys read from the TrainingPeaks token in GetUserDetailsFromDB,
     * where the keys are written out directly.
     */
    private final String SYNC_WORKOUTS          = "sync_workouts";
    private final String SYNC_PROGRAMS          = "sync_programs";
    public static final boolean SUPER_USER = false;
    /**
     * Delay in ms before both logos start fading in, leaving the bare background on screen first.
     */
    private static final int BACKGROUND_DISPLAY_TIME = 300;
    /**
     * Nominal fade length; the animation uses 10 ms less so the fade is done before the slide
     * posted at TOTAL_DISPLAY_TIME.
     */
    private static final int LOGO_DISPLAY_TIME = 800;

    private View mProductLogo;
    private View mCompanyLogo;
    /**
     * Written in two places: by a successful sign-in (the pool's current user) and by
     * tryResendConfirmationCode on its own thread (the user looked up by name). Each write
     * replaces the other's value.
     */
    private CognitoUser mCognitoUser;

    /**
     * Together with password, filled only in onIntermediateProviderError from the Cognito
     * provider. They are read only there, to choose between the "username required", "password
     * required" and "incorrect" messages.
     */
    private String username=null;
    private String password=null;

    /**
     * Goes up by one each time the product logo's slide animation finishes, which happens once per
     * onResume.
     */
    private int animationEndCount = 0;
    private SplashActivity self = this;
    private Intent intent;
    /**
     * Gate for leaving to MainActivity. Every goMain callback on API 23+ starts MainActivity only
     * when this is true. It is set by a successful startup auth, by a cached offline login, or by
     * a successful provider sign-in.
     */
    private Boolean isLoginSuccess = false;
    /**
     * True while one of goMain's permission dialogs has been shown, and reset to false by either
     * dialog's cancel button.
     */
    private Boolean isDialogShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mProductLogo = findViewById(R.id.seal_logo);
        mCompanyLogo = findViewById(R.id.zenrino_logo);

        // setStatusBarColor exists only from Lollipop on. The translucent-status flag is cleared
        // and the bar-background flag added so that the given color is drawn instead of a
        // translucent overlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.statusBar));
        }

        // The Firebase messaging token is fetched asynchronously and only logged. Nothing on this
        // screen waits for it or stores it.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String newToken) {
                Log.i(TAG, "FCM Token:" + newToken);
            }
        });
        // check log-in status
        AWSMobileClient.initializeMobileClientIfNecessary(getApplicationContext());
        // The mobile client is initialized just above so that defaultMobileClient() has an
        // instance to hand out before its identity manager is read.
        final IdentityManager identityManager = AWSMobileClient.defaultMobileClient()
                .getIdentityManager();
        // Without a network the remote startup auth is skipped and only the locally cached login
        // decides whether sign-in is needed.
        if (SystemHelper.isOnline(this)) { // online
            // The handler runs once startup auth completes. A signed-in user skips the sign-in UI
            // entirely, and anyone else is sent into doMandatorySignIn.
            identityManager.doStartupAuth(this, new StartupAuthResultHandler() {
                @Override
                public void onComplete(StartupAuthResult startupAuthResults) {
                    if (startupAuthResults.isUserSignedIn()) {
                        final IdentityProvider identityProvider = identityManager.getCurrentIdentityProvider();
                        Log.d(TAG, "Signed in with " + identityProvider.getDisplayName());
                        Toast.makeText(SplashActivity.this,
                                getString(R.string.signed_in_with_s, identityProvider.getDisplayName()),
                                Toast.LENGTH_LONG).show();
                        // Must be set before goMain, because goMain's permission callbacks start
                        // MainActivity only when this flag is true.
                        isLoginSuccess = true;
                        goMain(SplashActivity.this);
                    } else {
                        doMandatorySignIn(identityManager);
                    }
                }
            }, 2000);
        } else {
            // Relies on login state cached in UserSetting. GetUserDetailsFromDB calls userLogin()
            // on it after filling the cache on an earlier online sign-in.
            UserSetting userSetting = new UserSetting(this);
            if (userSetting.isLoggedIn()) { // user is logged-in, can bypass sign-in if offline
                isLoginSuccess = true;
                goMain(SplashActivity.this);
            } else {
                doMandatorySignIn(identityManager);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both runnables are posted on every resume, so coming back to this screen re-runs the
        // fade and the slide.
        Handler splashAnimationHandler = new Handler();
        splashAnimationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Animates alpha to 1 over LOGO_DISPLAY_TIME - 10 = 790 ms. A logo that is already
                // fully shown stays unchanged.
                mProductLogo.animate().alpha(1f).setDuration(LOGO_DISPLAY_TIME-10);
                mCompanyLogo.animate().alpha(1f).setDuration(LOGO_DISPLAY_TIME-10);
            }
        }, BACKGROUND_DISPLAY_TIME);
        splashAnimationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Moves the logo up by two-thirds of its height using integer math. A 100 px logo
                // gives 100 / 3 = 33, then 33 * 2 = 66, so translationY is -66 rather than -66.67.
                mProductLogo.animate().translationY(-mProductLogo.getHeight() / 3 * 2)
                        .setDuration(1000).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animationEndCount++;
                    }
                });
            }
        }, TOTAL_DISPLAY_TIME);
    }

    /**
     * Opens the sign-in or sign-up UI and finishes this activity right away. The handler's
     * callbacks then act on the sign-in screen they are given, while still using this activity for
     * strings, runOnUiThread and goMain.
     */
    private void doMandatorySignIn(IdentityManager identityManager) {
        identityManager.signInOrSignUp(this, new DefaultSignInResultHandler() {
            @Override
            public void onSuccess(final Activity activity, final IdentityProvider identityProvider) {
                // A null provider leaves everything as it was: nothing is fetched, isLoginSuccess
                // stays unchanged and goMain is not reached.
                if (identityProvider != null) {
                    Log.d(TAG, String.format("User sign-in with %s provider succeeded",
                            identityProvider.getDisplayName()));
                    Toast.makeText(activity, String.format(activity.getString(R.string.sign_in_succeeded_message_format),
                            identityProvider.getDisplayName()), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Login getCognitoLoginKey= " + identityProvider.getCognitoLoginKey());
                    Log.e(TAG, "Login getDisplayName= " + identityProvider.getDisplayName());

                    // A user pool object is built from its id, client id and secret.
                    // getCurrentUser returns the signed-in user, whose attributes are then fetched
                    // off the main thread.
                    CognitoUserPool userPool = new CognitoUserPool(activity, "YOUR_USER_POOL_ID", "YOUR_CLIENT_ID",
                            "YOUR_CLIENT_SECRET", AWSConfiguration.AMAZON_COGNITO_REGION);
                    mCognitoUser = userPool.getCurrentUser();
                    mCognitoUser.getDetailsInBackground(new GetDetailsHandler()
                    {

                        @Override
                        public void onSuccess(CognitoUserDetails cognitoUserDetails) {
                            // The e-mail attribute is the hash key for the user table. A user
                            // without one yields null here, and that null is passed on unchanged.
                            Map<String,String> userDetails = cognitoUserDetails.getAttributes().getAttributes();
                            String email = userDetails.get("email");
                            // Continues the sign-in chain. The task loads the table row, fills
                            // local settings and, when done, calls goMain with the sign-in screen
                            // as caller.
                            new GetUserDetailsFromDB(SplashActivity.this,activity,email).execute();
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            // A failed attribute fetch only shows a dialog on the sign-in screen.
                            // No navigation happens.
                            ViewHelper.showDialog(activity,
                                    activity.getString(R.string.title_activity_sign_in),
                                    activity.getString(R.string.login_failed) + " " + exception.getLocalizedMessage());
                        }

                    });

                    Log.d("CognitoLoginKey:",identityProvider.getCognitoLoginKey());

                    // Set right after the background fetch starts and before it can finish. By the
                    // time GetUserDetailsFromDB reaches goMain, the flag is already true.
                    isLoginSuccess = true;
                }
            }

            @Override
            public void onSignUpRequest(Activity activity, int requestCode, int resultCode, Intent data, SignInManager signInManager) {
                // The sign-up result is held back until SignUpCheckDb has checked the user table.
                // Only an e-mail with no row lets signInManager continue the sign-up.
                new SignUpCheckDb(SplashActivity.this, activity, requestCode, resultCode, data, signInManager).execute();
            }

            @Override
            public void onSignUpResult(Activity activity, String email, String username, String givenname, String old_email) {
                // DynamoDB mapper calls block on the network, so they run on a separate thread and
                // not on Android's main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // When the e-mail is unchanged, the existing row keyed by that e-mail is
                        // reused and only its Cognito id is linked. A null old_email always
                        // creates a new row.
                        if (old_email!=null&&old_email.equals(email)) {
                            final DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
                            // Loads by hash key. The code goes on to set the Cognito id on the
                            // result without a null check.
                            MarlinUserTable userResult = dynamoDBMapper.load( MarlinUserTable.class, old_email);
                            userResult.setCognitoID(username);
                            dynamoDBMapper.save(userResult);
                        } else {
                            final DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
                            MarlinUserTable userResult = new MarlinUserTable();
                            userResult.setUserID(email);
                            userResult.setUserName(givenname);
                            userResult.setCognitoID(username);
                            // Creation time is stored in whole seconds. For example, 1234567 ms /
                            // 1000 = 1234 s, with the remainder dropped.
                            userResult.setUserCreationTime(System.currentTimeMillis() / 1000L);
                            dynamoDBMapper.save(userResult);
                        }
                    }
                }).start();
            }

            @Override
            public void onForgotPasswordFail(Activity callingActivity, Exception exception, String username) {
                // Checks are made in order on the exception's text. A not-found user typed as an
                // e-mail is looked up in the user table, while a name without '@' gets the no-user
                // dialog straight away.
                if (exception.toString().contains("UserNotFoundException")) {
                    if (username.contains("@")) {
                        ((SignInActivity) callingActivity).showProgress(true);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Queries the table with the typed text as the userID hash key, so
                                // only exact e-mail matches come back. The blocking query stays on
                                // this worker thread.
                                DynamoDBMapper mapper = AWS_DynamoDB_Util.getDynamoDBMapper(callingActivity);
                                MarlinUserTable hashKey = new MarlinUserTable();
                                hashKey.setUserID(username);
                                DynamoDBQueryExpression<MarlinUserTable> queryExpression = new DynamoDBQueryExpression<MarlinUserTable>().withHashKeyValues(hashKey);
                                final List<MarlinUserTable> res = mapper.query(MarlinUserTable.class, queryExpression);
                                // Back on the UI thread, because the progress indicator and
                                // dialogs belong to the sign-in screen's views.
                                SplashActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((SignInActivity) callingActivity).showProgress(false);
                                        // With no row the user is unknown. With a row, only the
                                        // first result is used: a missing Cognito id means the
                                        // old-account message, and a present one retries the reset
                                        // under that id.
                                        if (res.size() == 0) {
                                            ViewHelper.showDialog(callingActivity,
                                                    callingActivity.getString(R.string.title_activity_forgot_password),
                                                    callingActivity.getString(R.string.forgot_password_no_user_message));
                                        } else {
                                            String cognitoID = res.get(0).getCognitoID();
                                            if (cognitoID == null) {
                                                ViewHelper.showDialog(callingActivity,
                                                        callingActivity.getString(R.string.title_activity_forgot_password),
                                                        callingActivity.getString(R.string.forgot_password_old_acc_message));
                                            } else {
                                                ((SignInActivity) callingActivity).retryForgetPasswordWithCognitoID(cognitoID);
                                            }
                                        }
                                    }
                                });


                            }
                        }).start();
                    } else {
                        ViewHelper.showDialog(callingActivity,
                                callingActivity.getString(R.string.title_activity_forgot_password),
                                callingActivity.getString(R.string.forgot_password_no_user_message));
                    }
                } else if (exception.toString().contains("InvalidParameterException")) {
                    // Offers to resend the confirmation code to the username as typed. The NO
                    // button does nothing beyond closing the dialog.
                    ViewHelper.showDialog(callingActivity,
                            callingActivity.getString(R.string.title_activity_forgot_password),
                            callingActivity.getString(R.string.email_not_confirmed_short), callingActivity.getString(R.string.YES), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    tryResendConfirmationCode(callingActivity, username);
                                }
                            }, callingActivity.getString(R.string.NO), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {

                                }
                            });
                } else if (exception.toString().contains("LimitExceededException")) {
                    // Too many reset attempts get their own message. Any other failure falls
                    // through to the exception's localized text.
                    ViewHelper.showDialog(callingActivity,
                            callingActivity.getString(R.string.title_activity_forgot_password),
                            callingActivity.getString(R.string.attempt_limit_exceed));
                } else {
                    ViewHelper.showDialog(callingActivity,
                            callingActivity.getString(R.string.title_activity_forgot_password),
                            exception.getLocalizedMessage());
                }
            }


            @Override
            public void onIntermediateProviderError(Activity activity, IdentityProvider currentIdentityProvider, Exception ex) {
                // Keep the entered credentials to pick the matching error message.
                username =(((CognitoUserPoolsSignInProvider) currentIdentityProvider).getUsername());
                // These casts assume a Cognito user-pool provider and a SignInActivity. Any other
                // provider or screen type would throw ClassCastException here.
                password = (((CognitoUserPoolsSignInProvider) currentIdentityProvider).getPassword());

                Log.d("Error", "sign in error");
                ((SignInActivity) activity).showProgress(false);
                // The first matching substring of ex.toString() wins. For example, text holding
                // both "InvalidParameterException" and "UserNotFoundException" gets the
                // invalid-parameter message.
                if (ex.toString().contains("LimitExceededException")) {
                    ViewHelper.showDialog(activity,
                            activity.getString(R.string.title_activity_sign_in),
                            activity.getString(R.string.login_failed) + " " + activity.getString(R.string.attempt_limit_exceed));
                }else if(ex.toString().contains("UsernameExistsException")){
                    ViewHelper.showDialog(activity,
                            activity.getString(R.string.title_activity_sign_up),
                            activity.getString(R.string.sign_up_failed) + " " + getString(R.string.User_already_exist));
                }else if(ex.toString().contains("InvalidParameterException")){
                    // Within invalid-parameter errors, only this exact service phrase picks the
                    // e-mail-format message. All other invalid-parameter errors report the
                    // username as invalid.
                    if(ex.toString().contains("Username cannot be of email format")) {
                        ViewHelper.showDialog(activity,
                                activity.getString(R.string.title_activity_sign_up),
                                activity.getString(R.string.sign_up_failed) + " " + getString(R.string.username_cannot_be_email_format));
                    }else{
                        ViewHelper.showDialog(activity,
                                activity.getString(R.string.title_activity_sign_up),
                                activity.getString(R.string.sign_up_failed) + " " + getString(R.string.username_invalid));
                    }
                }else if(ex.toString().contains("UserNotFoundException")){
                    //Wrong username or pw
                    if(username.isEmpty()||password.isEmpty()){
                        // When both fields are empty, only "username required" is shown, because
                        // the username check comes first.
                        if(username.isEmpty()) {
                            ViewHelper.showDialog(activity,
                                    activity.getString(R.string.title_activity_sign_in),
                                    activity.getString(R.string.login_failed) + " " + getString(R.string.Username_required));
                        } else if(password.isEmpty()) {
                            ViewHelper.showDialog(activity,
                                    activity.getString(R.string.title_activity_sign_in),
                                    activity.getString(R.string.login_failed) + " " + getString(R.string.Password_required));
                        }
                    }else {

                        ViewHelper.showDialog(activity,
                                activity.getString(R.string.title_activity_sign_in),
                                activity.getString(R.string.login_failed) + " " + getString(R.string.incorrect_username_pw));
                    }
                }else if(ex.toString().contains("Unable to resolve host")){
                    // A DNS lookup failure has this text, so it is reported as having no internet
                    // connection rather than as a bad login.
                    ViewHelper.showDialog(activity,
                            activity.getString(R.string.title_activity_sign_in),
                            activity.getString(R.string.login_failed) + " " + getString(R.string.message_not_connect_to_internet));
                }else if(ex.toString().contains("NotAuthorizedException")){
                    //Wrong username or pw
                    ViewHelper.showDialog(activity,
                            activity.getString(R.string.title_activity_sign_in),
                            activity.getString(R.string.login_failed)  + " " +  getString(R.string.incorrect_username_pw));
                }else{
                    ViewHelper.showDialog(activity,
                            activity.getString(R.string.title_activity_sign_in),
                            ex.getLocalizedMessage());
                }

            }

            @Override
            public boolean onCancel(final Activity caller) {
                return false;
            }

            @Override
            public void onConfirmationSuccess(Activity callingActivity, final String username, final String useremail, final String usericoncode) {

            }
        }
    );

        // The splash is finished as soon as the sign-in UI is requested. The handler above keeps
        // running against the sign-in screen afterwards.
        finish(); // close the splashactivity
    }

    /**
     * Checks whether an e-mail given at sign-up already has a user table row before the sign-up
     * goes ahead. It returns a status code that onPostExecute maps to an action: 0 for no row, 1
     * for a row with a Cognito id, 6 for a row without one, 2 for a service error, 3 for a
     * client/network error, 4 for a null pointer and 5 for anything else.
     */
    private static class SignUpCheckDb extends AsyncTask<Void,Void,Integer> {

        /**
         * Weak references keep this task from holding either screen in memory after it is gone.
         */
        WeakReference<SplashActivity> splashActivityRef;
        WeakReference<Activity> callingActivityRef;
        int requestCode;
        int resultCode;
        Intent data;
        SignInManager signInManager;
        String email;
        String userName;
        public SignUpCheckDb(SplashActivity act, Activity caller, int requestCode, int resultCode, Intent data, SignInManager signInManager){
            this.splashActivityRef = new WeakReference<>(act);
            this.callingActivityRef = new WeakReference<>(caller);
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
            this.signInManager = signInManager;
        }
        @Override
        protected Integer doInBackground(Void... voids) {

            // Both values come from the sign-up screen's result intent. The e-mail is the table's
            // hash key.
            email = data.getStringExtra("email");
            userName = data.getStringExtra("username");
            DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
            // AmazonServiceException is a subclass of AmazonClientException in the AWS SDK, so it
            // has to be caught first to get code 2 instead of 3.
            try {
                MarlinUserTable result = mapper.load(MarlinUserTable.class,email);

                if(result!=null) { // account already in the db
                    if(result.getCognitoID()!=null){
                        // Swaps the typed username for the stored Cognito id, so a later resend
                        // goes to the account that already exists.
                        userName=result.getCognitoID();
                        return 1;
                    }else{
                        return 6;
                    }
                }else{
                    return 0; // not registered yet
                }
            } catch (AmazonServiceException ase) {
                Log.d("Logtag", "SE" + ase.getMessage());
                return 2; // server problem
            } catch (AmazonClientException ace) {
                return 3; //Internet error
            }catch (NullPointerException npe) {
                Log.d("Logtag", "No data");
                return 4; // no data
            }catch (Exception ex){
                Log.e("Signup fail", ex.toString());
                return 5; // Unknown error
            }
        }

        @Override
        protected void onPostExecute(Integer res) {
            // Both references are resolved on the UI thread; the dialogs below use them for
            // strings and for showing.
            Activity callingActivity = callingActivityRef.get();
            SplashActivity splashActivity = splashActivityRef.get();

            ((SignInActivity)callingActivity).showProgress(false);

            if(res==0){ //not found on db
                // Only an unknown e-mail passes the original result on to the sign-in manager,
                // which continues the normal sign-up.
                signInManager.handleActivityResult(requestCode,resultCode,data);
            }else if (res==1){
                // offer to resend the confirmation code
                String msg = callingActivity.getString(R.string.email_not_confirmed);
                // For an account that exists but is unconfirmed, Yes resends the code under the
                // stored Cognito id. No reopens SignUpActivity with the same request code, so its
                // result comes back through the same path.
                ViewHelper.showDialog(callingActivity,
                        callingActivity.getString(R.string.title_activity_sign_up),
                        callingActivity.getString(R.string.sign_up_failed) + "\n" + msg,
                        splashActivity.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                splashActivity.tryResendConfirmationCode(callingActivity,userName);
                            }
                        }, splashActivity.getString(R.string.No), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                Intent signUp = new Intent(callingActivity, SignUpActivity.class);
                                callingActivity.startActivityForResult(signUp, requestCode);
                            }
                        }

                );
            }else {
                String msg;
                // Only codes 2 to 6 reach this switch. The default case leaves an empty message
                // after the "sign-up failed" line.
                switch (res){
                    case 2:
                        msg = splashActivity.getString(R.string.err_Server_error);
                        break;
                    case 3:
                        msg = splashActivity.getString(R.string.err_No_Internet);
                        break;
                    case 4:
                        msg = splashActivity.getString(R.string.err_No_data);
                        break;
                    case 5:
                        msg = splashActivity.getString(R.string.err_Error_occurs);
                        break;
                    case 6:
                        msg = callingActivity.getString(R.string.email_not_verified);
                        break;
                    default:
                        msg = "";
                        break;

                }

                ViewHelper.showDialog(callingActivity,
                        callingActivity.getString(R.string.title_activity_sign_up),
                        callingActivity.getString(R.string.sign_up_failed) + "\n" + msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // do nothing..
                            }
                        });
            }

        }
    }

    /**
     * Loads the signed-in user's table row off the main thread and copies its fields into
     * UserSetting. It then calls goMain on the UI thread, which is the last step of the provider
     * sign-in chain.
     */
    private static class GetUserDetailsFromDB extends AsyncTask<Void,Void,Void>{
        WeakReference<SplashActivity> splashActivityRef;
        WeakReference<Activity> actRef;
        String email;
        public GetUserDetailsFromDB(SplashActivity splash, Activity act, String email){
            this.splashActivityRef = new WeakReference<>(splash);
            this.actRef = new WeakReference<>(act);
            this.email = email;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            Activity act = actRef.get();
            final DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
            // Blocking load by e-mail hash key, which is why it sits in doInBackground.
            MarlinUserTable userResult = dynamoDBMapper.load(MarlinUserTable.class, email);
            // A user with no row in the table yet is cached with the e-mail alone.
            if (userResult == null) {
                userResult = new MarlinUserTable();
                userResult.setUserID(email);
            }
            UserSetting userSetting = new UserSetting(act);
            // Setup state and the last cloud sync time are reset before any field of the new user
            // is written, so no earlier user's sync progress carries over.
            AppCache.resetSetUp(act);
            AppCache.setCacheLastSyncCloud(act, 0);//reset the LastSyncCloud timing before a user login
            userSetting.setCacheUserEmail(userResult.getUserID());
            Log.d("underlyingProvider",userResult.getUserID());
            // Every field from the row is copied as is. A user created just above has only the
            // e-mail set, so the other getters pass their unset values along.
            userSetting.setCacheUserName(userResult.getUserName());

            userSetting.setCacheUserBirthYear(userResult.getUserDOB());
            userSetting.setCacheUserGender(userResult.getUserGender());
            userSetting.setUserWeightInt(userResult.getUserWeight());
            userSetting.setCacheUserSwimSmooth(userResult.getSwimSmoothToken());
            userSetting.setCacheUserStrava(userResult.getStravaToken());
            userSetting.setCacheUserTrainingPeaks(userResult.getTrainingPeaksToken());
            userSetting.setCacheUserEndomondo(userResult.getEndomondoToken());
            userSetting.setCacheUserSwimdotcom(userResult.getSwimdotcomCreds());

            userSetting.setCacheUserSporttracks(userResult.getSporttracksToken());

            // The TrainingPeaks token is expected to be JSON with two boolean flags. For example,
            // {"sync_workouts":true} sets workouts to true and programs to false, because
            // optBoolean falls back to false for a missing key.
            try {
                JSONObject jsonObject = new JSONObject(userResult.getTrainingPeaksToken());
                userSetting.setCacheUserTrainingPeaksSyncWorkouts(jsonObject.optBoolean("sync_workouts", false));
                userSetting.setCacheUserTrainingPeaksSyncPrograms(jsonObject.optBoolean("sync_programs", false));
            } catch (Exception ex) {
                // A null or non-JSON token ends up here. Neither sync flag setter is called, and
                // the login still completes below.
                Log.e(TAG, ex.toString());
            }

            // Called last, after every cached field is written, so the login is recorded only once
            // the cache is filled.
            userSetting.userLogin();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            Activity act = actRef.get();
            SplashActivity splash = splashActivityRef.get();
            // Runs on the UI thread, with the sign-in screen as the caller to start MainActivity
            // from and then finish.
            splash.goMain(act);
        }
    }

    private void goMain(Activity caller) {
        // Storage permission is requested at runtime only from API 23. Older versions grant it at
        // install time and go straight to MainActivity below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Dexter.withActivity(this)
                    .withPermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            // On a grant, storage migration runs before the caller is replaced.
                            // Without isLoginSuccess, the caller is left on screen.
                            StorageHelper.migrateToScopedStorage(caller);
                            if (isLoginSuccess) {
                                // CLEAR_TOP removes activities above an existing MainActivity in
                                // the task, and finishing the caller keeps the sign-in screen off
                                // the back stack.
                                caller.startActivity(new Intent(caller, MainActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                caller.finish();
                            }

                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // No dialog is built for a caller that is already finishing, such as
                            // after the rationale dialog's cancel has moved on.
                            if (caller.isFinishing()) return;
                            AlertDialog.Builder builder = new AlertDialog.Builder(caller);
                            builder.setMessage(getString(R.string.prompt_for_storage_permission))
                                    .setTitle(getString(R.string.Permission_required));
                            builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.i(TAG, "Clicked");
                                    // Asks again through the same check, which goes on on a grant.
                                    goMain(caller);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancelling proceeds without the permission; MainActivity
                                    // still starts when login succeeded.
                                    isDialogShown = false;
                                    if (isLoginSuccess) {
                                        caller.startActivity(new Intent(caller, MainActivity.class)
                                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                        caller.finish();
                                    }
                                }
                            });
                            Dialog dialog = builder.create();
                            dialog.show();
                            isDialogShown = true;
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Explain why the permission is needed, then request it again.
                            AlertDialog.Builder builder = new AlertDialog.Builder(caller);
                            builder.setMessage(getString(R.string.prompt_for_storage_permission))
                                    .setTitle(getString(R.string.Permission_required));
                            builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.i(TAG, "Clicked");
                                    dialog.cancel();
                                    // Hands control back to Dexter so the system permission prompt
                                    // is shown again. Its answer arrives at the granted or denied
                                    // callback above.
                                    token.continuePermissionRequest();
                                }
                            });
                            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    isDialogShown = false;
                                    dialog.cancel();
                                    if (isLoginSuccess) {
                                        caller.startActivity(new Intent(caller, MainActivity.class)
                                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                        caller.finish();
                                    }
                                    // Ends the pending request; it reports a denial, which asks
                                    // nothing more once the caller has moved on.
                                    token.cancelPermissionRequest();
                                }
                            });
                            Dialog dialog = builder.create();
                            dialog.show();
                            isDialogShown = true;
                        }
                    })
                    .check();
        } else {
            // Below API 23 MainActivity starts without checking isLoginSuccess, unlike the
            // permission callbacks above.
            caller.startActivity(new Intent(caller, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            caller.finish();

        }
    }

    /**
     * Resends the sign-up confirmation code for a username. On success it opens the confirmation
     * screen, and on failure it shows the error on the calling screen.
     */
    private void tryResendConfirmationCode(Activity callingActivity, final String userName) {
        // The resend call used here runs in the current thread, so it is wrapped in its own thread
        // to keep network work off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CognitoUserPool userPool = new CognitoUserPool(callingActivity, "YOUR_USER_POOL_ID",
                        "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET",
                        AWSConfiguration.AMAZON_COGNITO_REGION);
                mCognitoUser = userPool.getUser(userName);

                mCognitoUser.resendConfirmationCode(new VerificationHandler() {
                    @Override
                    public void onSuccess(CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {
                        Intent intent = new Intent(callingActivity, SignUpConfirmActivity.class);
                        intent.putExtra("username", userName);
                        // The request code comes from the Cognito provider, so the confirmation
                        // result is delivered to the calling sign-in screen's activity-result
                        // handling.
                        callingActivity.startActivityForResult(intent, CognitoUserPoolsSignInProvider.getVerificationRequestCode());
                    }

                    @Override
                    public void onFailure(final Exception exception) {
                        Log.e("Resend code fail", exception.toString());
                        // The failure callback arrives on the worker thread, so the dialog is
                        // posted to the UI thread.
                        SplashActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String msg = exception.getLocalizedMessage();
                                // Matches the service message for an already-confirmed user and
                                // replaces it with a friendlier string. Any other text is shown as
                                // the exception's localized message.
                                if (exception.toString().contains("User is already confirmed")) {
                                    msg = getString(R.string.user_already_confirmed);
                                }
                                ViewHelper.showDialog(callingActivity, callingActivity.getString(R.string.title_activity_sign_up),
                                        callingActivity.getString(R.string.resend_verification_code_failed) + "\n" + msg,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                //do nothing
                                            }
                                        });
                            }
                        });
                    }
                });
            }
        }).start();
    }
}
