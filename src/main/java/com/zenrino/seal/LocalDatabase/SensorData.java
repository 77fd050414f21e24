/*
 * Holds ten int values: an id plus averaged force, power, angle and range figures. Android can
 * pass these between components because the class is Parcelable. Callers fill it through the
 * setters after the empty constructor. Android then calls writeToParcel to flatten it and CREATOR
 * to rebuild a copy from the same Parcel, so the write order and read order must match field for
 * field.
 */
package com.zenrino.seal.LocalDatabase;

import android.os.Parcel;
import android.os.Parcelable;

public class SensorData implements Parcelable {

    private int id;
    private int avgForce;
    private int avgMaxForce;
    private int avgPower;       //平均動力
    private int avgAngleX;
    private int avgAngleY;
    private int avgAngleZ;
    private int avgRangX;
    private int avgRangY;
    private int avgRangZ;

    /**
     * Every field starts at 0 until a setter changes it, so an unset value reads back as 0 rather
     * than as missing.
     */
    public SensorData() {

    }


    public void setId(int id) {
        this.id = id;
    }

    public void setAvgForce(int avgForce) {
        this.avgForce = avgForce;
    }

    public void setAvgMaxForce(int avgMaxForce) {
        this.avgMaxForce = avgMaxForce;
    }

    public void setAvgAngleX(int avgAngleX) {
        this.avgAngleX = avgAngleX;
    }

    public void setAvgAngleY(int avgAngleY) {
        this.avgAngleY = avgAngleY;
    }

    public void setAvgAngleZ(int avgAngleZ) {
        this.avgAngleZ = avgAngleZ;
    }

    public void setAvgRangX(int avgRangX) {
        this.avgRangX = avgRangX;
    }

    public void setAvgRangY(int avgRangY) {
        this.avgRangY = avgRangY;
    }

    public void setAvgRangZ(int avgRangZ) {
        this.avgRangZ = avgRangZ;
    }


    public int getId() {
        return id;
    }

    public int getAvgForce() {
        return avgForce;
    }

    public int getAvgMaxForce() {
        return avgMaxForce;
    }

    public int getAvgPower() {
        return avgPower;
    }

    public void setAvgPower(int avgPower) {
        this.avgPower = avgPower;
    }

    public int getAvgAngleX() {
        return avgAngleX;
    }

    public int getAvgAngleY() {
        return avgAngleY;
    }

    public int getAvgAngleZ() {
        return avgAngleZ;
    }

    public int getAvgRangX() {
        return avgRangX;
    }

    public int getAvgRangY() {
        return avgRangY;
    }

    public int getAvgRangZ() {
        return avgRangZ;
    }


    /**
     * Parcel values carry no names, only position, so these reads mirror writeToParcel exactly; a
     * field added or reordered in one place but not the other would shift each later value into
     * the wrong field.
     */
    protected SensorData(Parcel in) {
        id = in.readInt();
        avgForce = in.readInt();
        avgMaxForce = in.readInt();
        avgPower = in.readInt();
        avgAngleX = in.readInt();
        avgAngleY = in.readInt();
        avgAngleZ = in.readInt();
        avgRangX = in.readInt();
        avgRangY = in.readInt();
        avgRangZ = in.readInt();

    }

    @Override
    public int describeContents() {
        // Zero flags no file descriptors among the contents, which fits because every field is a
        // plain int.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(avgForce);
        dest.writeInt(avgMaxForce);
        dest.writeInt(avgPower);
        dest.writeInt(avgAngleX);
        dest.writeInt(avgAngleY);
        dest.writeInt(avgAngleZ);
        dest.writeInt(avgRangX);
        dest.writeInt(avgRangY);
        dest.writeInt(avgRangZ);
    }

    /**
     * Android looks this field up by the exact name CREATOR when unparceling; newArray returns an
     * array of nulls that typed-array reads then fill.
     */
    public static final Creator<SensorData> CREATOR = new Creator<SensorData>() {
        @Override
        public SensorData createFromParcel(Parcel in) {
            return new SensorData(in);
        }

        @Override
        public SensorData[] newArray(int size) {
            return new SensorData[size];
        }
    };

}
