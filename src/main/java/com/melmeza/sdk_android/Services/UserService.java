/*
 * Fetches user data in two chained network calls. getUserData first asks PingService for a byte
 * container with the user's token, then sends that container with the same token to
 * SdkService.sendTime, whose response body is the user data. A failure at either step ends the
 * chain with a non-empty error and empty data, so the caller's callback runs exactly once.
 */
package com.melmeza.sdk_android.Services;

import android.util.Log;

import com.melmeza.sdk_android.Callbacks.PingServiceCallback;
import com.melmeza.sdk_android.Callbacks.ServiceCallback;

public class UserService {

    private static final UserService ourInstance = new UserService();

    public static UserService getInstance() {
        return ourInstance;
    }

    private UserService() {}

    /**
     * The second request starts only inside the first one's callback, so the container is always
     * fetched before it is sent.
     */
    public static void getUserData(String userToken, final ServiceCallback callback) {
        PingService.getContainer(
            userToken,
            new PingServiceCallback() {
                @Override
                public void onComplete(String errMessage, byte[] container) {
                    // The error string is checked before the container, since the ping service
                    // gives null bytes on any failure.
                    if (!errMessage.isEmpty()) {
                        Log.d("PvUserService", "+ERR - UserService.getUserData. Container has not been requested successfully errMessage: " + errMessage);
                        callback.onComplete("Can not request conatiner", "");
                    } else if (container == null) {
                        Log.d("PvUserService", "+ERR - UserService.getUserData. Container is empty errMessage: " + errMessage);
                        callback.onComplete("Container is empty", "");
                    } else {
                        Log.d("PvUserService", "+OK - UserService.getUserData. container has been requested successfully. container: " + container);

                        // The inner callback's errMessage parameter shadows the outer one, so the
                        // checks below test only the sendTime result.
                        SdkService.sendTime(
                            container,
                            userToken,
                            new ServiceCallback() {
                                @Override
                                public void onComplete(String errMessage, String data) {
                                    if (!errMessage.isEmpty()) {
                                        Log.d("PvUserService", "+ERR - UserService.getUserData. Container has not been sent successfully errMessage: " + errMessage);
                                        callback.onComplete("Can not send conatiner", "");
                                    } else if (data.isEmpty()) {
                                        Log.d("PvUserService", "+ERR - UserService.getUserData. User's data is empty errMessage: " + errMessage);
                                        callback.onComplete("User's data is empty", "");
                                    } else {
                                        Log.d("PvUserService", "+OK - UserService.getUserData. time has been sent successfully. userData: " + data);
                                        // The data is the sendTime response body, passed on
                                        // unparsed.
                                        callback.onComplete("", data);
                                    }
                                }
                            }
                        );
                    }
                }
            }
        );
    }
}
