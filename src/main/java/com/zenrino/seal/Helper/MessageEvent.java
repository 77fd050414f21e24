/*
 * Two event constants; declaration order fixes their ordinals at 0 and 1.
 */
package com.zenrino.seal.Helper;

public enum  MessageEvent {
    DATA_INIT_DONE,
    RECEIVED_POST_PROCESSING_NOTIFICATION,
}
