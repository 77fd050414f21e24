/*
 * Callback that reports an operation has finished, passing a string that names the service.
 */
package com.zenrino.seal.aws;

public interface AWSHTTPOperationListener {
    public void AWSHTTPOperationListenerDone(String whichService);
}
