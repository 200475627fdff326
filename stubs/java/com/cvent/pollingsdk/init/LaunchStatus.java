// Stand-in for the maker's polling SDK interface com.cvent.pollingsdk.init.LaunchStatus: told
// whether a survey launch can go on to PollingSDKActivity.
package com.cvent.pollingsdk.init;

public interface LaunchStatus {

    enum LaunchStateEnum {
        SUCCESS, NOT_READY, SDK_NOT_INITIALIZED
    }

    void call(LaunchStateEnum launchState);
}
