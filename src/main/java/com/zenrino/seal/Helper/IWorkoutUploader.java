package com.zenrino.seal.Helper;

import com.zenrino.seal.Seal.Seal;

import java.io.File;

/**
 * Callback for workout upload updates.
 */
public interface IWorkoutUploader {
    void onWorkoutUpdate(Seal seal, File file, int swimTime, long syncTime, int sensorLocation);
}
