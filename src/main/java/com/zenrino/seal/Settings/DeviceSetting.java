/*
 * Instance accessors for cached device data, bound to the Context given at construction. The data
 * is a set of device addresses, a device name, and integer sync addresses kept either under one
 * shared key or under keys suffixed with a device address. Adding or removing one address reads
 * the whole set, changes it and writes it back.
 */
package com.zenrino.seal.Settings;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class DeviceSetting extends Setting {

    private static final String SEAL_ADDRESS_KEY = "seal_addresses_key";
    private static final String SEAL_NAME_KEY = "seal_name_key";
    private static final String SEAL_SYNC_ADDRESS_KEY = "seal_sync_name_key";

    private Context context;

    public DeviceSetting(Context context) {
        this.context = context;
    }

    public Set<String> getCacheSealAddresses() {
        return getDefaultsStringSet(context, SEAL_ADDRESS_KEY, new HashSet<String>());
    }

    public boolean setCacheSealAddresses(Set<String> sealAddresses) {
        return setDefaultsStringSet(context, SEAL_ADDRESS_KEY, sealAddresses);
    }

    /**
     * Adding an address that is already present leaves the set unchanged, but the set is still
     * written back.
     */
    public boolean insertCacheSealAddress(String address) {
        Set<String> sealAddresses = getCacheSealAddresses();
        sealAddresses.add(address);
        return setCacheSealAddresses(sealAddresses);
    }

    /**
     * Removing an address that is not in the set still writes the unchanged set back.
     */
    public boolean removeCacheSealAddress(String address) {
        Set<String> existingSet = getCacheSealAddresses();
        existingSet.remove(address);
        return setCacheSealAddresses(existingSet);
    }

    /**
     * Drops the whole key, so getCacheSealAddresses then returns a new empty HashSet.
     */
    public void removeCacheSealAddresses() {
        removeDefaults(context, SEAL_ADDRESS_KEY);
    }

    public String getCacheSealName() {
        return getDefaults(context, SEAL_NAME_KEY, null);
    }

    public boolean setCacheSealName(String name) {
        return setDefaults(context, SEAL_NAME_KEY, name);
    }

    public void removeCacheSealName() {
        removeDefaults(context, SEAL_NAME_KEY);
    }

    public int getCacheSealSyncAddress() {
        return getDefaults(context, SEAL_SYNC_ADDRESS_KEY, 0);
    }

    public boolean setCacheSealSyncAddress(int address) {
        return setDefaults(context, SEAL_SYNC_ADDRESS_KEY, address);
    }

    /**
     * The key is the base key with the device address appended: the value for "X1" lives under
     * "seal_sync_name_keyX1", apart from the unsuffixed value the no-argument overloads use. A
     * null device address gives the suffix "null".
     */
    public int getCacheSealSyncAddress(String deviceAddress) {
        return getDefaults(context, SEAL_SYNC_ADDRESS_KEY + deviceAddress, 0);
    }

    public boolean setCacheSealSyncAddress(String deviceAddress, int address) {
        return setDefaults(context, SEAL_SYNC_ADDRESS_KEY + deviceAddress, address);
    }

    /**
     * Removes only the unsuffixed key; per-device values written with a device address stay.
     */
    public void removeCacheSealSyncAddress(){
        removeDefaults(context, SEAL_SYNC_ADDRESS_KEY);
    }
}
