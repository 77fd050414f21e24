/*
 * Stand-in for the AWS Mobile Hub helper module (sign-in), which is not served: see README.
 * Sign-in runs against the local user store of the Cognito stand-in; AWS calls are signed with
 * static credentials.
 */
package com.amazonaws.mobilehelper.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.LocalUserPool;
import com.amazonaws.mobilehelper.auth.signin.SignInActivity;
import com.amazonaws.mobilehelper.auth.signin.SignInManager;
import com.amazonaws.mobilehelper.config.AWSMobileHelperConfiguration;

import java.util.ArrayList;
import java.util.List;

public class IdentityManager {
    private static final AWSSessionCredentials STATIC_CREDENTIALS =
            new BasicSessionCredentials("SEAL_LOCAL_ACCESS_KEY", "SEAL_LOCAL_SECRET_KEY", "SEAL_LOCAL_SESSION");

    private final Context appContext;
    private final AWSMobileHelperConfiguration configuration;
    private final CognitoCachingCredentialsProvider credentialsProvider;
    private final List<Class<? extends IdentityProvider>> providerClasses = new ArrayList<>();
    private IdentityProvider currentIdentityProvider;

    public IdentityManager(Context context, ClientConfiguration clientConfiguration,
                           AWSMobileHelperConfiguration configuration) {
        this.appContext = context.getApplicationContext();
        this.configuration = configuration;
        this.credentialsProvider = new CognitoCachingCredentialsProvider(appContext,
                configuration.getCognitoIdentityPoolId(), configuration.getCognitoRegion(), clientConfiguration) {
            // In this stub every call returns the same fixed session credentials, while the real
            // Cognito caching provider obtains temporary credentials for the identity pool from
            // Cognito Identity and caches them until they expire.
            @Override
            public AWSSessionCredentials getCredentials() {
                return STATIC_CREDENTIALS;
            }

            // Refresh does nothing in this stub, unlike the real provider, which fetches new
            // credentials from Cognito; callers get the same fixed values before and after a
            // refresh.
            @Override
            public void refresh() {
            }
        };
    }

    public void addIdentityProvider(Class<? extends IdentityProvider> providerClass) {
        providerClasses.add(providerClass);
    }

    public AWSCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public CognitoCachingCredentialsProvider getUnderlyingProvider() {
        return credentialsProvider;
    }

    public boolean isUserSignedIn() {
        return LocalUserPool.currentUser(appContext) != null;
    }

    /** The provider of the signed-in user, or null. */
    public IdentityProvider getCurrentIdentityProvider() {
        if (!isUserSignedIn()) {
            currentIdentityProvider = null;
        } else if (currentIdentityProvider == null) {
            currentIdentityProvider = newIdentityProvider();
        }
        return currentIdentityProvider;
    }

    public void setCurrentIdentityProvider(IdentityProvider provider) {
        currentIdentityProvider = provider;
    }

    /** A new instance of the first registered provider. */
    public IdentityProvider newIdentityProvider() {
        if (providerClasses.isEmpty()) {
            throw new IllegalStateException("No identity provider was added.");
        }
        try {
            return providerClasses.get(0).getConstructor(Context.class, AWSMobileHelperConfiguration.class)
                    .newInstance(appContext, configuration);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reports whether a session is kept from an earlier sign-in, on the main thread and not
     * before minimumDelay milliseconds.
     */
    public void doStartupAuth(Activity activity, final StartupAuthResultHandler handler, long minimumDelay) {
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> handler.onComplete(new StartupAuthResult(getCurrentIdentityProvider() != null)),
                minimumDelay);
    }

    public void doStartupAuth(Activity activity, StartupAuthResultHandler handler) {
        doStartupAuth(activity, handler, 0);
    }

    /**
     * Opens the sign-in screen; its outcomes go to the handler.
     */
    public void signInOrSignUp(Activity activity, DefaultSignInResultHandler handler) {
        SignInManager.start(this, handler);
        activity.startActivity(new Intent(activity, SignInActivity.class));
    }

    public void signOut() {
        LocalUserPool.signOut(appContext);
        currentIdentityProvider = null;
    }
}
