/*
 * Stand-in for the Cognito user-pool service, which is not rebuilt here: see README.
 * Users live in this app's own preferences; there are no tokens and no network.
 */
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.AmazonServiceException;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The one local user store behind CognitoUserPool and the sign-in screens.
 */
public final class LocalUserPool {
    private static final String PREFERENCES = "local_cognito_user_pool";
    private static final String CURRENT_USER = "current_user";
    private static final String USER = "user.";
    private static final Random RANDOM = new Random();

    private LocalUserPool() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static JSONObject user(Context context, String username) {
        String stored = preferences(context).getString(USER + username, null);
        try {
            return stored == null ? null : new JSONObject(stored);
        } catch (JSONException e) {
            return null;
        }
    }

    private static void putUser(Context context, String username, JSONObject user) {
        preferences(context).edit().putString(USER + username, user.toString()).commit();
    }

    private static JSONObject existingUser(Context context, String username) {
        JSONObject user = username == null || username.isEmpty() ? null : user(context, username);
        if (user == null) {
            throw error("UserNotFoundException", "User does not exist.");
        }
        return user;
    }

    /** Errors carry the Cognito error code, which their text shows. */
    static AmazonServiceException error(String errorCode, String message) {
        AmazonServiceException e = new AmazonServiceException(message);
        e.setServiceName("AmazonCognitoIdentityProvider");
        e.setErrorCode(errorCode);
        e.setStatusCode(400);
        return e;
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
            StringBuilder text = new StringBuilder();
            for (byte b : digest) {
                text.append(String.format(Locale.US, "%02x", b));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registers an unconfirmed user and returns the confirmation code sent to it.
     */
    public static String signUp(Context context, String username, String password, String email, String givenName) {
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            throw error("InvalidParameterException", "Username and password are required.");
        }
        if (username.contains("@")) {
            throw error("InvalidParameterException", "Username cannot be of email format, since user pool is configured for email alias.");
        }
        if (user(context, username) != null) {
            throw error("UsernameExistsException", "User already exists");
        }
        JSONObject user = new JSONObject();
        try {
            user.put("password", hash(password));
            user.put("email", email);
            user.put("given_name", givenName);
            user.put("confirmed", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        putUser(context, username, user);
        // Cognito delivers the confirmation code by email or SMS, but this stub returns it to the
        // caller and keeps it in preferences.
        return newConfirmationCode(context, username);
    }

    /**
     * A new code for a user that is not confirmed yet.
     */
    public static String newConfirmationCode(Context context, String username) {
        JSONObject user = existingUser(context, username);
        if (user.optBoolean("confirmed")) {
            throw error("InvalidParameterException", "User is already confirmed.");
        }
        // Codes are always six digits with leading zeros, for example 42 becomes 000042.
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        try {
            user.put("code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        putUser(context, username, user);
        return code;
    }

    /** The code last sent to the user, or null. */
    public static String sentConfirmationCode(Context context, String username) {
        JSONObject user = user(context, username);
        return user == null ? null : user.optString("code", null);
    }

    public static void confirm(Context context, String username, String code) {
        JSONObject user = existingUser(context, username);
        // A stored code never expires in this stub, and only a newer code from newConfirmationCode
        // replaces it, while Cognito confirmation codes lapse after a time.
        if (code == null || !code.equals(user.optString("code"))) {
            throw error("CodeMismatchException", "Invalid verification code provided, please try again.");
        }
        try {
            user.put("confirmed", true);
            user.remove("code");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        putUser(context, username, user);
    }

    /**
     * Checks the password and starts the session of that user.
     */
    public static void signIn(Context context, String username, String password) {
        JSONObject user = existingUser(context, username);
        if (password == null || !hash(password).equals(user.optString("password"))) {
            throw error("NotAuthorizedException", "Incorrect username or password.");
        }
        if (!user.optBoolean("confirmed")) {
            throw error("UserNotConfirmedException", "User is not confirmed.");
        }
        preferences(context).edit().putString(CURRENT_USER, username).commit();
    }

    /**
     * Forgotten password: a confirmed user gets the new one.
     */
    public static void resetPassword(Context context, String username, String newPassword) {
        JSONObject user = existingUser(context, username);
        if (!user.optBoolean("confirmed")) {
            throw error("InvalidParameterException", "Cannot reset password for the user as there is no registered/verified email.");
        }
        if (newPassword == null || newPassword.isEmpty()) {
            throw error("InvalidParameterException", "Password is required.");
        }
        try {
            user.put("password", hash(newPassword));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        putUser(context, username, user);
    }

    /** The signed-in user, or null. */
    public static String currentUser(Context context) {
        return preferences(context).getString(CURRENT_USER, null);
    }

    public static void signOut(Context context) {
        preferences(context).edit().remove(CURRENT_USER).commit();
    }

    static Map<String, String> attributes(Context context, String username) {
        JSONObject user = existingUser(context, username);
        Map<String, String> attributes = new HashMap<>();
        attributes.put("email", user.optString("email"));
        attributes.put("given_name", user.optString("given_name"));
        attributes.put("email_verified", String.valueOf(user.optBoolean("confirmed")));
        return attributes;
    }
}
