/*
 * Maps one row of the SEAL_LOG DynamoDB table for the AWS mobile DynamoDBMapper. Every property is
 * a nullable var with a null default, so the class gets the no-argument constructor and setters
 * the mapper uses to fill in loaded items. The annotations target getters with @get: because the
 * mapper reads them from getter methods.
 */
package com.zenrino.seal.aws.DynamoDB

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable

/**
 * The row's primary key is UserID as hash key plus SyncTime as range key, so one user holds many
 * rows ordered by sync time. Saving the same pair again overwrites that row.
 */
@DynamoDBTable(tableName = "SEAL_LOG")
data class SealLogTable(
        @get:DynamoDBHashKey(attributeName = "UserID")
        var userID: String? = null,

        @get:DynamoDBRangeKey(attributeName = "SyncTime")
        var syncTime: Long? = null,

        @get:DynamoDBAttribute(attributeName = "LastSyncAddress")
        var lastSyncAddress: Int? = null,

        @get:DynamoDBAttribute(attributeName = "DeviceCurrentAddress")
        var deviceCurrentAddress: Int? = null,

        @get:DynamoDBAttribute(attributeName = "UploadSize")
        var uploadSize: Int? = null,

        @get:DynamoDBAttribute(attributeName = "ReceivedDataSize")
        var receivedDataSize: Int? = null,

        @get:DynamoDBAttribute(attributeName = "AppVersion")
        var appVersion: String? = null,

        @get:DynamoDBAttribute(attributeName = "FirmwareVersion")
        var firmwareVersion: String? = null,

        @get:DynamoDBAttribute(attributeName = "BatteryLevel")
        var batteryLevel: Int? = null,

        @get:DynamoDBAttribute(attributeName = "SensorType")
        var sensorType: Int? = null
)
