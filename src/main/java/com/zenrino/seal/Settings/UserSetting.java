/*
 * Instance accessors for the user's profile, linked service accounts, login state, publishing and
 * update options, and body measurements. Each is read or written through Setting's helpers under a
 * fixed key with the Context given at construction. Getters pass defaults: null for most text, "0"
 * for the latest program ID, 70 for weight, 0 for the areas and height. The boolean getters use
 * Setting's two-argument form. The password is the exception: it lives in a static field shared by
 * all instances, and its setter clears the stored key.
 */
package com.zenrino.seal.Settings;

import android.content.Context;

public class UserSetting extends Setting {

    private static final String NAME_KEY = "name_key";
    private static final String EMAIL_KEY = "email_key";
    private static final String PASSWORD_KEY = "password_key";
    private static final String BIRTH_YEAR_KEY = "birth_year";
    private static final String GENDER_KEY = "gender_key";
    private static final String WEIGHT_KEY = "weight_key";
    private static final String STRAVA_KEY = "strava_key";
    private static final String ENDOMONDO_KEY = "endomondo_key";
    private static final String TRAININGPEAKS_KEY = "trainingpeaks_key";
    private static final String TRAININGPEAKS_SYNC_PROGRAMS_KEY = "trainingpeaks_sync_programs_key";
    private static final String TRAININGPEAKS_SYNC_WORKOUTS_KEY = "trainingpeaks_sync_workouts_key";
    private static final String SWIMSMOOTH_KEY = "swimsmooth_key";
    private static final String SWIMDOTCOM_KEY = "swimdotcom_key";
    private static final String SPORTTRACKS_KEY = "sporttracks_key";
    private static final String TWOPEAK_KEY = "twopeak_key";
    private static final String LOGIN_KEY = "login_key";
    /**
     * Public, so other code can use the same key string directly.
     */
    public static final String CHECK_PROGRAM_UPDATE_KEY = "check_program_update_key";
    private static final String ALWAYS_PUBLISH_ROUTES_KEY = "always_publish_routes_key";
    private static final String NEVER_PUBLISH_ROUTES_KEY = "never_publish_routes_key";
    private static final String LOGGED_IN = "logged_in";
    private static final String NEWS_VER_ALREADY_READ_KEY = "news_ver_already_read_key";
    private static final String LATEST_PROGRAM_ID = "latest_program_id";
    private static final String COGNITO_LOGIN_KEY = "cognito_login_key";
    private static final String COGNITO_TOKEN_KEY = "cognito_token_key";

    private static final String HEIGHT = "HEIGHT";
    private static final String LEFT_HAND_AREA = "LEFT_HAND_AREA";
    private static final String RIGHT_HAND_AREA = "RIGHT_HAND_AREA";
    private static final String LEFT_FOOT_AREA = "LEFT_FOOT_AREA";
    private static final String RIGHT_FOOT_AREA = "RIGHT_FOOT_AREA";
    private static final String LEFT_FOREARM_AREA ="LEFT_FOREARM_AREA";
    private static final String RIGHT_FOREARM_AREA = "RIGHT_FOREARM_AREA";

    private Context context;

    public UserSetting(Context context) {
        this.context = context;
    }

    public String getCacheUserName() {
        return getDefaults(context, NAME_KEY, null);
    }

    public boolean setCacheUserName(String name) {
        return setDefaults(context, NAME_KEY, name);
    }

    public String getCacheUserEmail() {
        return getDefaults(context, EMAIL_KEY, null);
    }

    public boolean setCacheUserEmail(String email) {
        return setDefaults(context, EMAIL_KEY, email);
    }

    /** The account whose folder in the app's bucket holds the user's files: the cached e-mail. */
    public String getCacheUserAccount() {
        // Reads straight from the e-mail key, so setCacheUserEmail also changes the account
        // returned here.
        return getCacheUserEmail();
    }

    /** The password is kept in memory only, never in the preferences file. */
    private static String cachedPassword;

    /**
     * Null until setCacheUserPassword runs in this process. Because the field is static, every
     * UserSetting shares the value, and it is gone when the process ends.
     */
    public String getCacheUserPassword() {
        return cachedPassword;
    }

    /** Also removes a password that an earlier version wrote to the preferences file. */
    public boolean setCacheUserPassword(String password) {
        cachedPassword = password;
        // The cast selects the String overload of setDefaults. The boolean returned reflects only
        // this write; the in-memory password is set either way.
        return setDefaults(context, PASSWORD_KEY, (String) null);
    }

    public String getCacheUserBirthYear() {
        return getDefaults(context, BIRTH_YEAR_KEY, null);
    }

    public boolean setCacheUserBirthYear(String birthYear) {
        return setDefaults(context, BIRTH_YEAR_KEY, birthYear);
    }

    /**
     * Falls back to 1980 when the year is missing, not a number, or outside 1920 to 2017. "1990"
     * gives 1990. "1915" gives 1980 through the range check. "abc" gives 1980 because the empty
     * catch leaves result at its starting value.
     */
    public int getUserYOBInt() {
        String YOB = getDefaults(context, BIRTH_YEAR_KEY, "1980");
        int result = 1980;
        try{
            result = Integer.parseInt(YOB);
            if(result < 1920 || result > 2017)
                result = 1980;
        }catch (NumberFormatException e){
        }
        return result;
    }

    public String getCacheUserGender() {
        return getDefaults(context, GENDER_KEY, null);
    }

    public boolean setCacheUserGender(String gender) {
        return setDefaults(context, GENDER_KEY, gender);
    }

    /**
     * The weight is stored as an int under WEIGHT_KEY; this reads it as a String.
     */
    public String getCacheUserWeight() {
        // With nothing stored this yields "70", from getUserWeightInt's default.
        return String.valueOf(getUserWeightInt());
    }

    /**
     * Writes an int under WEIGHT_KEY, the form every weight getter and setter uses.
     */
    public boolean setUserWeightInt(int weight){
        return setDefaults(context, WEIGHT_KEY, weight);
    }

    public int getUserWeightInt(){
        // A stored weight of 70 looks the same as no weight at all.
        return getDefaults(context, WEIGHT_KEY, 70);
    }

    /**
     * Stores the weight, given as a String of a whole number, as the int that getUserWeightInt
     * reads.
     */
    @Deprecated
    public boolean setCacheUserWeight(String weight) {
        // Integer.parseInt throws NumberFormatException for text that is not a whole number, such
        // as "70.5" or null, and nothing here catches it. "72" stores 72.
        return setUserWeightInt(Integer.parseInt(weight));
    }

    /**
     * Each linked service has a getter and a setter that share one key, even though their names
     * differ, for example getAccountStrava and setCacheUserStrava.
     */
    public String getAccountStrava() {
        return getDefaults(context, STRAVA_KEY, null);
    }

    public boolean setCacheUserStrava(String value) {
        return setDefaults(context, STRAVA_KEY, value);
    }

    public String getAccountEndomondo() {
        return getDefaults(context, ENDOMONDO_KEY, null);
    }

    public boolean setCacheUserEndomondo(String value) {
        return setDefaults(context, ENDOMONDO_KEY, value);
    }

    public String getAccountTrainingPeaks() {
        return getDefaults(context, TRAININGPEAKS_KEY, null);
    }

    public boolean setCacheUserTrainingPeaks(String value) {
        return setDefaults(context, TRAININGPEAKS_KEY, value);
    }

    /**
     * When the key was never written, the result is whatever default Setting's two-argument
     * getDefaults uses.
     */
    public boolean getCacheUserTrainingPeaksSyncWorkouts() {
        return getDefaults(context, TRAININGPEAKS_SYNC_WORKOUTS_KEY);
    }

    public boolean setCacheUserTrainingPeaksSyncWorkouts(boolean sync) {
        return setDefaults(context, TRAININGPEAKS_SYNC_WORKOUTS_KEY, sync);
    }

    public boolean getCacheUserTrainingPeaksSyncPrograms() {
        return getDefaults(context, TRAININGPEAKS_SYNC_PROGRAMS_KEY);
    }

    public boolean setCacheUserTrainingPeaksSyncPrograms(boolean sync) {
        return setDefaults(context, TRAININGPEAKS_SYNC_PROGRAMS_KEY, sync);
    }

    public String getAccountSwimSmooth() {
        return getDefaults(context, SWIMSMOOTH_KEY, null);
    }

    public boolean setCacheUserSwimSmooth(String value) {
        return setDefaults(context, SWIMSMOOTH_KEY, value);
    }

    public String getAccountSwimdotcom() {
        return getDefaults(context, SWIMDOTCOM_KEY, null);
    }

    public boolean setCacheUserSwimdotcom(String value) {
        return setDefaults(context, SWIMDOTCOM_KEY, value);
    }

    public String getAccountSporttracks() {
        return getDefaults(context, SPORTTRACKS_KEY, null);
    }

    public boolean setCacheUserSporttracks(String value) {
        return setDefaults(context, SPORTTRACKS_KEY, value);
    }

    public String getAccountTwoPeak() {
        return getDefaults(context, TWOPEAK_KEY, null);
    }

    public boolean setCacheUserTwoPeak(String value) {
        return setDefaults(context, TWOPEAK_KEY, value);
    }

    /**
     * Stores the marker "logged_in"; isLoggedIn compares against exactly this value.
     */
    public void userLogin() {
        setDefaults(context, LOGIN_KEY, LOGGED_IN);
    }

    /**
     * Removes the key rather than writing another value, so isLoggedIn then reads null and returns
     * false.
     */
    public void userLogout() {
        removeDefaults(context, LOGIN_KEY);
    }

    public boolean isLoggedIn() {
        // Reads the key twice. The null test comes first so that equals is never called on a
        // missing value.
        return getDefaults(context, LOGIN_KEY, null) != null && getDefaults(context, LOGIN_KEY, null).equals(LOGGED_IN);
    }

    public boolean setLatestProgramID(String value) {
        return setDefaults(context, LATEST_PROGRAM_ID,value);
    }

    public String getLatestProgramID() {
        // Returns the string "0" when no ID was stored, not null.
        return getDefaults(context,LATEST_PROGRAM_ID,"0");
    }
    /**
     * The always and never keys are separate, and nothing here stops both from being true at once.
     */
    public boolean setAlwaysPublishRoutes(Boolean value) {
        return setDefaults(context, ALWAYS_PUBLISH_ROUTES_KEY, value);
    }

    public boolean isAlwaysPublishRoutes() {
        return getDefaults(context, ALWAYS_PUBLISH_ROUTES_KEY);
    }

    public boolean setNeverPublishRoutes(Boolean value) {
        return setDefaults(context, NEVER_PUBLISH_ROUTES_KEY, value);
    }

    public boolean isNeverPublishRoutes() {
        return getDefaults(context, NEVER_PUBLISH_ROUTES_KEY);
    }

    public boolean setCheckProgramUpdate(Boolean value) {
        return setDefaults(context, CHECK_PROGRAM_UPDATE_KEY, value);
    }

    public boolean isCheckProgramUpdate() {
        return getDefaults(context, CHECK_PROGRAM_UPDATE_KEY);
    }

    public boolean setNewsVerAlreadyRead(int version) {
        return setDefaults(context, NEWS_VER_ALREADY_READ_KEY,version);
    }

    public int getNewsVerAlreadyRead() {
        // Returns 0 when nothing is stored, so a stored version of 0 cannot be told from none.
        return getDefaults(context, NEWS_VER_ALREADY_READ_KEY,0);
    }

    /**
     * Each area and the height default to 0, which cannot be told apart from a stored 0.
     */
    public boolean setLeftHandArea(int value) {
        return setDefaults(context, LEFT_HAND_AREA, value);
    }

    public int getLeftHandArea() {
        return getDefaults(context, LEFT_HAND_AREA, 0);
    }

    public boolean setRightHandArea(int value) {
        return setDefaults(context,RIGHT_HAND_AREA,value);
    }

    public int getRightHandArea() {
        return getDefaults(context,RIGHT_HAND_AREA,0);
    }

    public boolean setLeftFootArea(int value) {
        return setDefaults(context,LEFT_FOOT_AREA,value);
    }

    public int getLeftFootArea() {
        return getDefaults(context,LEFT_FOOT_AREA,0);
    }

    public boolean setRightFootArea(int value) {
        return setDefaults(context, RIGHT_FOOT_AREA, value);
    }

    public int getRightFootArea() {
        return getDefaults(context,RIGHT_FOOT_AREA, 0);
    }

    public boolean setLeftForearmArea(int value) {
        return setDefaults(context,LEFT_FOREARM_AREA,value);
    }

    public int getLeftForearmArea() {
        return getDefaults(context,LEFT_FOREARM_AREA,0);
    }

    public boolean setRightForearmArea(int value) {
        return setDefaults(context,RIGHT_FOREARM_AREA,value);
    }

    public int getRightForearmArea() {
        return getDefaults(context,RIGHT_FOREARM_AREA,0);
    }

    /**
     * Stored as a plain int; no unit or range check is applied here.
     */
    public boolean setHeight(int value) {
        return setDefaults(context,HEIGHT,value);
    }

    public int getHeight() {
        return getDefaults(context,HEIGHT,0);
    }
}
