// Stand-in for the maker's polling SDK class com.cvent.pollingsdk.init.UserProfile: the respondent
// a start is made for. The app supplies none, so it has no members here.
package com.cvent.pollingsdk.init;

public class UserProfile {
}
