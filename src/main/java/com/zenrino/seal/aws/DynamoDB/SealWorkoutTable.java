/*
 * Maps one item of the SEAL_WORKOUT DynamoDB table for DynamoDBMapper, using the annotated getters
 * to name each attribute and the setters to fill a new instance when loading. The key is
 * composite: UserID is the hash key and SwimTime the range key. A user can therefore hold many
 * workouts, each told apart by its swim time, and a query on one UserID returns them ordered by
 * SwimTime. Besides plain values it carries a string set, a string-to-Float map and an integer
 * list, which the mapper stores as DynamoDB collection attributes.
 */
package com.zenrino.seal.aws.DynamoDB;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.util.List;
import java.util.Map;
import java.util.Set;

@DynamoDBTable(tableName = "SEAL_WORKOUT")
public class SealWorkoutTable {
    private String UserID;
    /**
     * A primitive long, so an object whose swim time was never set still has the key value 0.
     * Saving it would target that user's item with SwimTime 0.
     */
    private long   SwimTime;
    /**
     * The other numeric fields are boxed, so an attribute missing from a stored item loads as null
     * instead of a default number.
     */
    private Integer   Laps;
    private Long      EndTime;
    private String   SwimType;
    private String   Style;
    private String   Status;
    private String   FWVersion;
    private String   Error;
    private String   AppVersion;
    private String   FCMToken;
    private Double AvgLapTime;
    private Double AvgStrokes;
    private Long      SyncTime;
    private Integer   SensorLocation;
    private Long      LastEditTime;

    private Integer PoolLengthIndex;
    private String Title;

    /**
     * Stored as a string set, so duplicate keys collapse into one and their order is not kept.
     */
    private Set<String> VideoS3Keys;
    private Map<String, Float> VideoOffsetMap;
    private String CopiedFrom;

    private List<Integer> BodyPartsArea;


    /**
     * The mapper needs this public no-argument constructor to create an instance before it calls
     * the setters on load.
     */
    public SealWorkoutTable(){
    }

    @DynamoDBHashKey(attributeName="UserID")
    public String getUserID() {
        return UserID;
    }
    public void setUserID(String userID) {
        this.UserID = userID;
    }

    /**
     * Range key paired with UserID. Together the two identify one workout item, so two workouts of
     * the same user with the same SwimTime are the same item.
     */
    @DynamoDBRangeKey(attributeName="SwimTime")
    public long getSwimTime() {
        return SwimTime;
    }
    public void setSwimTime(long SwimTime) {
        this.SwimTime = SwimTime;
    }

    @DynamoDBAttribute(attributeName="Laps")
    public Integer getLaps() {
        return Laps;
    }
    public void setLaps(Integer laps) {
        this.Laps = laps;
    }

    @DynamoDBAttribute(attributeName="SwimType")
    public String getSwimType() {
        return SwimType;
    }
    public void setSwimType(String SwimType) {
        this.SwimType = SwimType;
    }

    @DynamoDBAttribute(attributeName="Style")
    public String getStyle() {
        return Style;
    }
    public void setStyle(String style) {
        this.Style = style;
    }

    @DynamoDBAttribute(attributeName="Status")
    public String getStatus() {
        return Status;
    }
    public void setStatus(String status) {
        this.Status = status;
    }

    @DynamoDBAttribute(attributeName="FWVersion")
    public String getFWVersion() {
        return FWVersion;
    }
    public void setFWVersion(String FWVersion) {
        this.FWVersion = FWVersion;
    }

    @DynamoDBAttribute(attributeName="Error")
    public String getError() {
        return Error;
    }
    public void setError(String error) {
        this.Error = error;
    }

    @DynamoDBAttribute(attributeName="AvgLapTime")
    public Double getAvgLapTime() {
        return AvgLapTime;
    }
    public void setAvgLapTime(Double AvgLapTime){
        this.AvgLapTime = AvgLapTime;
    }

    @DynamoDBAttribute(attributeName="AvgStrokes")
    public Double getAvgStrokes() {
        return AvgStrokes;
    }
    public void setAvgStrokes(Double AvgStrokes) {
        this.AvgStrokes = AvgStrokes;
    }

    @DynamoDBAttribute(attributeName="AppVersion")
    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String appVersion) {
        this.AppVersion = appVersion;
    }

    @DynamoDBAttribute(attributeName="FCMToken")
    public String getFCMToken() {
        return FCMToken;
    }

    public void setFCMToken(String FCMToken) {
        this.FCMToken = FCMToken;
    }

    @DynamoDBAttribute(attributeName="SyncTime")
    public Long getSyncTime() {
        return SyncTime;
    }

    public void setSyncTime(Long syncTime) {
        this.SyncTime = syncTime;
    }

    @DynamoDBAttribute(attributeName="SensorLocation")
    public Integer getSensorLocation() {
        return SensorLocation;
    }

    public void setSensorLocation(Integer sensorLocation) {
        this.SensorLocation = sensorLocation;
    }

    @DynamoDBAttribute(attributeName="EndTime")
    public Long getEndTime() {
        return EndTime;
    }

    public void setEndTime(Long endTime) {
        this.EndTime = endTime;
    }

    @DynamoDBAttribute(attributeName="LastEditTime")
    public Long getLastEditTime() {
        return LastEditTime;
    }

    public void setLastEditTime(Long lastEditTime) {
        this.LastEditTime = lastEditTime;
    }

    @DynamoDBAttribute(attributeName="Title")
    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        this.Title = title;
    }

    @DynamoDBAttribute(attributeName="PoolLengthIndex")
    public Integer getPoolLengthIndex() {
        return PoolLengthIndex;
    }
    public void setPoolLengthIndex(Integer poolLengthIndex) {
        this.PoolLengthIndex = poolLengthIndex;
    }

    /**
     * Kept as a Set, so adding a key that is already present leaves the stored set unchanged.
     */
    @DynamoDBAttribute(attributeName="VideoS3Keys")
    public Set<String> getVideoS3Keys() {
        return VideoS3Keys;
    }

    public void setVideoS3Keys(Set<String> videoS3Keys) {
        this.VideoS3Keys = videoS3Keys;
    }

    @DynamoDBAttribute(attributeName="CopiedFrom")
    public String getCopiedFrom() {
        return CopiedFrom;
    }

    public void setCopiedFrom(String copiedFrom) {
        this.CopiedFrom= copiedFrom;
    }

    /**
     * Each entry pairs a string with a Float number; the mapper stores the whole map as one
     * attribute of the item.
     */
    @DynamoDBAttribute(attributeName="VideoOffsetMap")
    public Map<String, Float> getVideoOffsetMap() {
        return VideoOffsetMap;
    }

    public void setVideoOffsetMap(Map<String, Float>   videoOffsetMap) {
        this.VideoOffsetMap = videoOffsetMap;
    }


    /**
     * Stored as one list attribute of the item holding the integers as set here.
     */
    @DynamoDBAttribute(attributeName="BodyPartsArea")
    public List<Integer> getBodyPartsArea() {
        return BodyPartsArea;
    }

    public void setBodyPartsArea(List<Integer> bodyPartsArea) {
        this.BodyPartsArea = bodyPartsArea;
    }
}
