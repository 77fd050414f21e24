/*
 * Callbacks for a Seal's sync progress, sync timeout and flash address updates.
 */
package com.zenrino.seal.Seal

interface SealSyncDataServiceListener {
    fun sealSyncDataProgress(seal: Seal, current: Int, total: Int)
    fun sealSyncDataTimeout(seal: Seal)
    fun onDeviceFlashAddressUpdated(seal: Seal)
}
