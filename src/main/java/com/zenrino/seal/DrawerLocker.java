package com.zenrino.seal;

/**
 * An interface that can lock and unlock the NavigationDrawer in an Activity.
 */
public interface DrawerLocker {
    /**
     * Sets whether or not the NavigationDrawer is enabled.
     *
     * @param enabled if {@code true}, the navigation drawer will be enabled for swipes, otherwise, it will be disabled
     */
    void setDrawerEnabled(boolean enabled);
}
