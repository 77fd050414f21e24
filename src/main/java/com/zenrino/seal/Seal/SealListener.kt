/*
 * Callbacks for a Seal's connection changes, incoming bytes, RSSI and sync progress or timeout;
 * only the RSSI callback has a default body.
 */
package com.zenrino.seal.Seal

interface SealListener {
    fun sealDidConnect(seal: Seal)
    fun sealDidDisconnect(seal: Seal)
    fun sealDidReceiveData(seal: Seal, data: ByteArray)
    fun sealRssiDidChange(seal: Seal, rssi: Int) {}
    fun sealSyncDataProgress(seal: Seal, current: Int, total: Int)
    fun sealSyncDataTimeout(seal: Seal)
}
