/*
 * Maps one item of the MARLIN_USERTABLE DynamoDB table to a Java object for DynamoDBMapper. The
 * mapper finds attributes through the annotated getters and fills objects through the matching
 * setters when loading, so each mapped property needs both. UserID is the only key, so each user
 * ID identifies exactly one item.
 */
package com.zenrino.seal.aws.DynamoDB;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "MARLIN_USERTABLE")
public class MarlinUserTable {
    /**
     * The setters store values as given, with no checks. The mapper reads and writes fields only
     * through the annotated getters below.
     */
    private String     UserID;
    private String     UserName;
    private String     UserGender;
    private String     UserDOB;
    private String     FWCode;
    /**
     * A primitive int, so it can never be null: a loaded item without UserWeight leaves it at 0,
     * and a save always writes a number.
     */
    private int        UserWeight;
    /**
     * A boxed Long, so an item with no UserCreationTime attribute loads as null rather than 0.
     */
    private Long       UserCreationTime;

    private String     StravaToken;
    private String     TrainingPeaksToken;
    private String     SwimdotcomCreds;
    private String     SportTracksToken;
    private String     EndomondoToken;
    private String     UserPassword;
    private String     CognitoID;

    private String     DeviceModel;

    private String     AppVersion;
    private String     DeviceOSVersion;
    private String     FirmwareVersion;

    private String     UserToken;
    private String     LastLoginTime;
    private String     TwoPeakToken;

    /**
     * The table's only key: saving an object whose UserID matches a stored item writes to that
     * item instead of adding a second one.
     */
    @DynamoDBHashKey(attributeName="UserID")
    public String getUserID() {
        return UserID;
    }

    public void setUserID(String userID) {
        this.UserID = userID;
    }

    @DynamoDBAttribute(attributeName= "CognitoID")
    public String getCognitoID(){
        return CognitoID;
    }

    public void setCognitoID(String CognitoID){
        this.CognitoID = CognitoID;
    }

    @DynamoDBAttribute(attributeName = "UserPassword")
    public String getUserPassword(){
        return UserPassword;
    }

    public void setUserPassword(String UserPassword){
        this.UserPassword = UserPassword;
    }


    @DynamoDBAttribute(attributeName = "UserName")
    public String getUserName(){
        return UserName;
    }

    public void setUserName(String UserName){
        this.UserName = UserName;
    }


    @DynamoDBAttribute(attributeName= "UserGender")
    public String getUserGender(){
        return UserGender;
    }

    public void setUserGender(String UserGender){
        this.UserGender = UserGender;
    }

    @DynamoDBAttribute(attributeName= "UserDOB")
    public String getUserDOB(){
        return UserDOB;
    }

    public void setUserDOB(String UserDOB){
        this.UserDOB = UserDOB;
    }

    @DynamoDBAttribute(attributeName= "FWCode")
    public String getFWCode(){
        return FWCode;
    }

    public void setFWCode(String FWCode){
        this.FWCode = FWCode;
    }

    @DynamoDBAttribute(attributeName= "UserWeight")
    public int getUserWeight(){
        return UserWeight;
    }

    public void setUserWeight(int UserWeight){
        this.UserWeight = UserWeight;
    }

    @DynamoDBAttribute(attributeName= "UserCreationTime")
    public Long getUserCreationTime(){
        return UserCreationTime;
    }

    public void setUserCreationTime(Long UserCreationTime){
        this.UserCreationTime = UserCreationTime;
    }

    @DynamoDBAttribute(attributeName= "StravaToken")
    public String getStravaToken(){
        return StravaToken;
    }

    public void setStravaToken(String stravaToken){
        this.StravaToken = stravaToken;
    }

    @DynamoDBAttribute(attributeName= "TrainingPeaksToken")
    public String getTrainingPeaksToken(){
        return TrainingPeaksToken;
    }

    public void setTrainingPeaksToken(String TrainingPeaksToken){
        this.TrainingPeaksToken = TrainingPeaksToken;
    }

    /**
     * The Java property is named SwimSmoothToken, but the stored attribute is UserToken. Changing
     * the attribute name here would stop the values in existing items from loading into this
     * property.
     */
    @DynamoDBAttribute(attributeName= "UserToken")
    public String getSwimSmoothToken(){
        return UserToken;
    }

    public void setSwimSmoothToken(String swimSmoothToken){
        this.UserToken = swimSmoothToken;
    }

    @DynamoDBAttribute(attributeName= "EndomondoToken")
    public String getEndomondoToken(){
        return EndomondoToken;
    }

    public void setEndomondoToken(String endomondoToken){
        this.EndomondoToken = endomondoToken;
    }

    @DynamoDBAttribute(attributeName= "SwimdotcomCreds")
    public String getSwimdotcomCreds(){
        return SwimdotcomCreds;
    }

    public void setSwimdotcomCreds(String SwimdotcomCreds){
        this.SwimdotcomCreds = SwimdotcomCreds;
    }

    /**
     * The getter is spelled Sporttracks, unlike the field. The mapper uses the attribute name
     * given in the annotation, so the stored name stays SportTracksToken.
     */
    @DynamoDBAttribute(attributeName= "SportTracksToken")
    public String getSporttracksToken(){
        return SportTracksToken;
    }

    public void setSporttracksToken(String sporttracksToken){
        this.SportTracksToken = sporttracksToken;
    }

    @DynamoDBAttribute(attributeName= "TwoPeakToken")
    public String getTwoPeakToken(){
        return TwoPeakToken;
    }

    public void setTwoPeakToken(String twoPeakToken){
        this.TwoPeakToken = twoPeakToken;
    }

}
