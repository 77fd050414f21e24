package com.zenrino.seal;

/**
 * Implemented by activities so that contained fragments can run code
 * on the activity's UI thread.
 */
public interface OnFragmentInteractionListener {
    /**
     * MainActivity passes this to runOnUiThread, which runs it at once if already on that thread.
     */
    void doOnUiThread(Runnable runnable);
}
