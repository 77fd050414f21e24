/*
 * Static helpers that store and read app-wide state under fixed string keys through the
 * setDefaults and getDefaults methods inherited from Setting. The state covers setup completion,
 * swim data cached as strings, sync times, a messaging token, a summary page index and an AWS
 * endpoint. Getters pass a default: null for strings and 0 for numbers. One flag connects
 * finishSetUp and resetSetUp with the two first-start checks, and resetSetUp also zeroes the
 * cloud-sync time.
 */
package com.zenrino.seal.Settings;

import android.content.Context;

public class AppCache extends Setting {

    /**
     * The key strings are what gets stored, not the constant names. Changing a string leaves
     * values saved under the old string unread; SWIM_TIMES, for example, is saved as
     * "swim_timers".
     */
    private static final String FIRST_TIME_START_FLAG = "first_time_start_flag";
    private static final String NOT_FINISH = "not_finish";
    private static final String FINISH = "finish";
    private static final String LAST_SWIM_DATE = "last_swim_date";
    private static final String LAST_SWIM_INFO = "last_swim_info";
    private static final String SWIM_ACHIEVEMENT = "swim_achievement";
    private static final String SWIM_TIMES = "swim_timers";
    private static final String LAST_SYNC_TIME = "last_sync_time";
    private static final String LAST_SYNC_TIME_NUMERIC = "last_sync_time_numeric";
    private static final String FCM_TOKEN = "fcm_token_v2";
    private static final String LAST_SYNC_CLOUD = "last_sync_cloud";
    private static final String SUMMARY_PAGE = "summary_page";
    private static final String AWS_ENDPOINT = "aws_endpoint";

    public static void finishSetUp(Context context) {
        setDefaults(context,FIRST_TIME_START_FLAG, FINISH);
    }

    /**
     * Writes "not_finish" so that both first-start checks return true again. It also sets the
     * cloud-sync time to 0, the same value getCacheLastSyncCloud returns when the key was never
     * written.
     */
    public static void resetSetUp(Context context) {
        setDefaults(context,FIRST_TIME_START_FLAG, NOT_FINISH);
        setCacheLastSyncCloud(context,0);
    }

    /**
     * True for any stored value other than "finish", and also when nothing is stored: the default
     * "NOT_FINISH" fails the comparison, so a fresh install reports a first start. Only
     * finishSetUp makes it false.
     */
    public static boolean firstTimeStartApp(Context context) {
        return !getDefaults(context,FIRST_TIME_START_FLAG,"NOT_FINISH").equals(FINISH);
    }

    /**
     * Uses the same key and the same test as firstTimeStartApp, so the two always return the same
     * answer.
     */
    public static boolean justLogin(Context context) {
        return !getDefaults(context,FIRST_TIME_START_FLAG, "NOT_FINISH").equals(FINISH);
    }

    public static boolean setCacheLastSwimDate(Context context, String lastSwimDate) {
        return setDefaults(context, LAST_SWIM_DATE, lastSwimDate);
    }

    public static String getCacheLastSwimDate(Context context) {
        return getDefaults(context, LAST_SWIM_DATE, null);
    }

    public static boolean setCacheLastSwimInfo(Context context, String lastSwimInfo) {
        return setDefaults(context, LAST_SWIM_INFO, lastSwimInfo);
    }

    public static String getCacheLastSwimInfo(Context context) {
        return getDefaults(context, LAST_SWIM_INFO, null);
    }

    public static boolean setCacheSwimAchievement(Context context, String settingJson) {
        return setDefaults(context, SWIM_ACHIEVEMENT, settingJson);
    }

    public static String getCacheSwimAchievement(Context context) {
        return getDefaults(context, SWIM_ACHIEVEMENT, null);
    }

    public static boolean setCacheSwimTimes(Context context, String settingJson) {
        return setDefaults(context, SWIM_TIMES, settingJson);
    }

    public static String getCacheSwimTimes(Context context) {
        return getDefaults(context, SWIM_TIMES, null);
    }

    /**
     * The text time and the numeric time below use separate keys. Writing one does not update the
     * other, and nothing here keeps them in step.
     */
    public static boolean setCacheLastSyncTime(Context context, String time) {
        return setDefaults(context,LAST_SYNC_TIME,time);
    }

    public static String getCacheLastSyncTime(Context context) {
        return getDefaults(context, LAST_SYNC_TIME,null);
    }

    public static boolean setCacheLastSyncTimeNumeric(Context context, long time) {
        return setDefaults(context,LAST_SYNC_TIME_NUMERIC,time);
    }

    public static long getCacheLastSyncTimeNumeric(Context context) {
        return getDefaults(context, LAST_SYNC_TIME_NUMERIC,0L);
    }

    public static boolean setFCMToken(Context context, String token) {
        return setDefaults(context,FCM_TOKEN,token);
    }

    public static String getFCMToken(Context context) {
        return getDefaults(context,FCM_TOKEN,null);
    }

    /**
     * resetSetUp writes 0 to this same key.
     */
    public static boolean setCacheLastSyncCloud(Context context, long syncTime) {
        return setDefaults(context, LAST_SYNC_CLOUD, syncTime);
    }

    public static long getCacheLastSyncCloud(Context context) {
        return getDefaults(context,LAST_SYNC_CLOUD,0L);
    }

    /**
     * 0 is both the default and a page that can be stored, so getCacheSummaryPage cannot tell an
     * unset page from page 0.
     */
    public static boolean setCacheSummaryPage(Context context, int page) {
        return setDefaults(context,SUMMARY_PAGE,page);
    }

    public static int getCacheSummaryPage(Context context) {
        return getDefaults(context,SUMMARY_PAGE,0);
    }

    /**
     * One endpoint, such as "http://127.0.0.1:4566" for the servers of stubs/aws-local, to which
     * the AWS clients send their DynamoDB and S3 requests. Unset (null) keeps AWS's own endpoints.
     */
    public static boolean setAwsEndpoint(Context context, String endpoint) {
        return setDefaults(context, AWS_ENDPOINT, endpoint);
    }

    public static String getAwsEndpoint(Context context) {
        return getDefaults(context, AWS_ENDPOINT, null);
    }
}
