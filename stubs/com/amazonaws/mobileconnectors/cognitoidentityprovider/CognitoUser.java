/*
 * Stand-in for the Cognito user-pool client (the service is not rebuilt: see README).
 */
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;

public class CognitoUser {
    private final Context context;
    private final String userId;

    CognitoUser(Context context, String userId) {
        this.context = context;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Reads the user's attributes on a worker thread and answers on the main thread.
     */
    public void getDetailsInBackground(final GetDetailsHandler handler) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                final CognitoUserDetails details = new CognitoUserDetails(
                        new CognitoUserAttributes(LocalUserPool.attributes(context, userId)));
                main.post(() -> handler.onSuccess(details));
            } catch (final Exception e) {
                main.post(() -> handler.onFailure(e));
            }
        }).start();
    }

    /**
     * Answers on the calling thread, as the real client's synchronous call does.
     */
    public void resendConfirmationCode(VerificationHandler handler) {
        try {
            LocalUserPool.newConfirmationCode(context, userId);
            String email = LocalUserPool.attributes(context, userId).get("email");
            handler.onSuccess(new CognitoUserCodeDeliveryDetails(email, "EMAIL", "email"));
        } catch (Exception e) {
            handler.onFailure(e);
        }
    }

    public void signOut() {
        if (userId.equals(LocalUserPool.currentUser(context))) {
            LocalUserPool.signOut(context);
        }
    }
}
