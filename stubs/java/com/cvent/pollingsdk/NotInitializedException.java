// Stand-in for the maker's polling SDK class com.cvent.pollingsdk.NotInitializedException: a call
// that needs PollingSDK.start() came before it.
package com.cvent.pollingsdk;

public class NotInitializedException extends Exception {

    public NotInitializedException(String message) {
        super(message);
    }
}
