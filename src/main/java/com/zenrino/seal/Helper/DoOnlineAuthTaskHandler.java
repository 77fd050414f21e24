/*
 * Callbacks for doOnlineAuthTask: a progress on/off switch, and the work to run once online and
 * signed in.
 */
package com.zenrino.seal.Helper;

public interface DoOnlineAuthTaskHandler{
    void doWithOnlineAuth();
    void onProgressUpdate(boolean show);
}
