package com.zenrino.seal.aws.DynamoDB

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable

@DynamoDBTable(tableName = "SEAL_LOG")
data class SealLogTable(
        @get:DynamoDBHashKey(attributeName = "UserID")
        var UserID: String? = null,

        @get:DynamoDBRangeKey(attributeName = "SyncTime")
        var SyncTime: Long? = null,

        @get:DynamoDBAttribute(attributeName = "LastSyncAddress")
        var LastSyncAddress: Int? = null,

        @get:DynamoDBAttribute(attributeName = "DeviceCurrentAddress")
        var DeviceCurrentAddress: Int? = null,

        @get:DynamoDBAttribute(attributeName = "UploadSize")
        var UploadSize: Int? = null,

        @get:DynamoDBAttribute(attributeName = "ReceivedDataSize")
        var ReceivedDataSize: Int? = null,

        @get:DynamoDBAttribute(attributeName = "AppVersion")
        var AppVersion: String? = null,

        @get:DynamoDBAttribute(attributeName = "FirmwareVersion")
        var FirmwareVersion: String? = null,

        @get:DynamoDBAttribute(attributeName = "BatteryLevel")
        var BatteryLevel: Int? = null,

        @get:DynamoDBAttribute(attributeName = "SensorType")
        var SensorType: Int? = null
)
