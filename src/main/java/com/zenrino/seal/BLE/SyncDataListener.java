/*
 * Callback for reporting sync progress as a count done out of a total.
 */
package com.zenrino.seal.BLE;

public interface SyncDataListener {
    void onSyncDataProgress(int done, int total);
}
