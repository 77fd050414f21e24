package com.zenrino.seal.Helper;

import com.zenrino.seal.Seal.Seal;

import java.io.File;

/**
 * Callback for workout upload updates. Callers define what i, l and STATUS mean.
 */
public interface IWorkoutUploader {
    void onWorkoutUpdate(Seal seal, File file, int i, long l, int STATUS);
}
