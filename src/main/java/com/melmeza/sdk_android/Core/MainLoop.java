/*
 * Runs a repeating tick on the main looper that keeps a container token alive and reports the
 * user's time. Each tick picks one case from three things: whether ActivityDetection says the user
 * is active, whether a container is held, and how many pings are left before a time send.
 * Depending on the case it requests a container, pings to renew it, or pings then sends time,
 * storing the returned user data through SdkStorage. Config must already hold pingInterval,
 * sendSdkFrq and the storage keys before start is called. stop cancels queued ticks and resets all
 * shared state, so start can run again.
 */
package com.melmeza.sdk_android.Core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melmeza.sdk_android.Callbacks.PingServiceCallback;
import com.melmeza.sdk_android.Callbacks.ServiceCallback;
import com.melmeza.sdk_android.Config.Config;
import com.melmeza.sdk_android.Services.PingService;
import com.melmeza.sdk_android.Services.SdkService;
import com.melmeza.sdk_android.Utils.ActivityDetection;

public class MainLoop {
    private static final MainLoop ourInstance = new MainLoop();
    
    public static MainLoop getInstance() {
        return ourInstance;
    }
    
    private MainLoop() {
    }
    
    /**
     * Reads pingInterval from Config, so settings must already be saved; a missing value reads as
     * 0 and gives a zero tick delay.
     */
    public static void start() {
        Log.d("PvConnect", "+OK - MainLoop.start");
        
        // A non-null handler marks a running loop; stop sets it back to null so a later start is
        // allowed.
        if (handler != null) {
            Log.d("PvConnect", "+ERR - MainLoop.start. Cannot start MainLoop twice");
            return;
        }
        
        // The token is read once here and used by every tick until stop clears it, so a token
        // saved later is only seen after a restart.
        userToken = SdkStorage.get(Config.getStringBy("storageUserToken"));
        
        handler = new Handler(Looper.getMainLooper());
        isLoopAlive = true;
        pingInterval = Config.getIntBy("pingInterval") * 1000;
        
        // The first tick runs one full interval after start, not at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                
                Log.d("PvConnect", "+OK - MainLoop.start. accReqCountDown: " + accReqCountDown);
                
                // stop clears this flag and removes the queued tick, so no tick reschedules after
                // it.
                if (!isLoopAlive) {
                    Log.d("PvConnect", "+ERR - MainLoop.start. isLoopAlive is set to false. Stop mainLoop");
                    return;
                }
                // Rescheduling before the branch work means every early return below still leaves
                // the next tick queued.
                handler.postDelayed(this, pingInterval);
                
                // When the user is idle, a held container gets one ping and one time send, after
                // which it is dropped.
                if (!ActivityDetection.isUserAlive()) {
                    Log.d("PvConnect", "+OK - MainLoop.start.USER_NOT_ACTIVE");
                    
                    if (containerToken == null) { // user is not active, no container -> do nothing
                        Log.d("PvConnect", "+OK - MainLoop.start.USER_NOT_ACTIVE. Container token is empty. Waiting for the user's activity");
                        return;
                    } else { // user is not active and has container, send ping
                        // On ping failure the old container is kept, so the next idle tick pings
                        // it again.
                        PingService.sendPing(containerToken, new PingServiceCallback() {
                            @Override
                            public void onComplete(String errMessage, byte[] container) {
                                if (!errMessage.isEmpty() || container == null) {
                                    Log.d("PvConnect", "+ERR - MainLoop.start.USER_NOT_ACTIVE. Ping has not sent been successfully or container is empty errMessage: " + errMessage);
                                    return;
                                }
                                
                                // success, save container
                                containerToken = container;
                                
                                // send time update
                                SdkService.sendTime(containerToken, userToken, new ServiceCallback() {
                                    @Override
                                    public void onComplete(String errMessage, String userData) {
                                        // The || stops at a non-empty errMessage, so userData is
                                        // only read when the call reported no error.
                                        if (!errMessage.isEmpty() || userData.isEmpty()) {
                                            Log.d("PvConnect", "+ERR - MainLoop.start.USER_NOT_ACTIVE Time has not not been sent successfully or user's data is empty errMessage: " + errMessage);
                                            // The container is dropped on both failure and
                                            // success, so the next active tick takes the
                                            // INITIAL_STATE branch and requests a fresh one.
                                            containerToken = null;
                                            return;
                                        }
                                        
                                        SdkStorage.save(Config.getStringBy("storageUserData"), userData);
                                        containerToken = null;
                                    }
                                });
                            }
                        });
                    }
                } else if (containerToken == null) {// user's active, no container -> request container
                    Log.d("PvConnect", "+OK - MainLoop.start.INITIAL_STATE");
                    
                    // A failed request leaves containerToken null, so the next active tick asks
                    // again; the countdown only starts once a container arrives.
                    PingService.getContainer(userToken, new PingServiceCallback() {
                        @Override
                        public void onComplete(String errMessage, byte[] container) {
                            if (!errMessage.isEmpty() || container == null) {
                                Log.d("PvConnect", "+ERR - MainLoop.start.INITIAL_STATE Container has not been requested successfully or container is empty errMessage: " + errMessage);
                                return;
                            }
                            
                            Log.d("PvConnect", "+OK - MainLoop.start.INITIAL_STATE Container has been requested successfully. container: " + container);
                            // success, save container
                            containerToken = container;
                            // With sendSdkFrq 3 and every call succeeding: this tick gets a
                            // container and sets 3, the next three ticks ping (3 to 2 to 1 to 0),
                            // and the fifth tick sends time.
                            accReqCountDown = Config.getIntBy("sendSdkFrq");
                        }
                    });
                    
                } else if (accReqCountDown > 0) { // user's active and there is a container, accreq countdown is greater than 0. We can send ping
                    Log.d("PvConnect", "+OK - MainLoop.start.PING");
                    
                    PingService.sendPing(containerToken, new PingServiceCallback() {
                        @Override
                        public void onComplete(String errMessage, byte[] container) {
                            if (!errMessage.isEmpty() || container == null) {
                                Log.d("PvConnect", "+ERR - MainLoop.start.PING Ping has not been sent successfully or container is empty errMessage: " + errMessage);
                                return;
                            }
                            
                            // success, no time to send, skip
                            containerToken = container;
                            
                            // Only successful pings count down; a failed ping keeps the counter,
                            // which delays the time send rather than skipping it.
                            accReqCountDown--;
                        }
                    });
                } else if (accReqCountDown == 0) {// user's active, there a container, and it's a time to send time(accreq)
                    Log.d("PvConnect", "+OK - MainLoop.start.SEND_TIME");
                    
                    PingService.sendPing(containerToken, new PingServiceCallback() {
                        @Override
                        public void onComplete(String errMessage, byte[] container) {
                            if (!errMessage.isEmpty() || container == null) {
                                Log.d("PvConnect", "+ERR - MainLoop.start.SEND_TIME. Ping has not sent been successfully or container is empty errMessage: " + errMessage);
                                return;
                            }
                            
                            // success, save container
                            containerToken = container;
                            
                            SdkService.sendTime(containerToken, userToken, new ServiceCallback() {
                                @Override
                                public void onComplete(String errMessage, String userData) {
                                    if (!errMessage.isEmpty() || userData.isEmpty()) {
                                        Log.d("PvConnect", "+ERR - MainLoop.start.SEND_TIME Time has not not been sent successfully or user's data is empty errMessage: " + errMessage);
                                        // Clearing the container sends the next active tick back
                                        // to INITIAL_STATE, which fetches a container and resets
                                        // the countdown.
                                        containerToken = null;
                                        return;
                                    }
                                    
                                    SdkStorage.save(Config.getStringBy("storageUserData"), userData);
                                    
                                    // request new container, we've just sent time
                                    PingService.getContainer(userToken, new PingServiceCallback() {
                                        @Override
                                        public void onComplete(String errMessage, byte[] container) {
                                            if (!errMessage.isEmpty() || container == null) {
                                                Log.d("PvConnect", "+ERR - MainLoop.start.SEND_TIME New container has not been requested successfully or container is empty errMessage: " + errMessage);
                                                // With no container held, the next active tick
                                                // requests one through the INITIAL_STATE branch.
                                                containerToken = null;
                                                return;
                                            }
                                            
                                            // success, save container
                                            containerToken = container;
                                            // Restarts the cycle so that sendSdkFrq more
                                            // successful pings pass before the next time send.
                                            accReqCountDown = Config.getIntBy("sendSdkFrq");
                                        }
                                    });
                                    
                                }
                            });
                        }
                    });
                } else {
                    // Reached when the countdown is below zero, for example from a negative
                    // sendSdkFrq; such ticks only log and wait for the next one.
                    Log.d("PvConnect", "+OK - MainLoop.start.UNDEFINED_STATE. ");
                }
            }
        }, pingInterval);
    }
    
    /**
     * Clears the token and container and zeroes the countdown, so a restarted loop first requests
     * a new container.
     */
    public static void stop() {
        Log.d("PvConnect", "+OK - MainLoop.stop");
        
        userToken = "";
        containerToken = null;
        if (handler != null) {
            // Passing null removes every queued tick and message on this handler, which is why no
            // tick can run after stop.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        isLoopAlive = false;
        accReqCountDown = 0;
    }
    //********* local variables ********//
    private static String userToken = "";
    private static Handler handler;
    /**
     * Container bytes from PingService; null means none is held, and that decides which branch a
     * tick takes.
     */
    private static byte[] containerToken = null;
    private static Boolean isLoopAlive = false;
    /**
     * Tick delay in milliseconds, computed once by start from the seconds value in Config.
     */
    private static Integer pingInterval;
    
    /**
     * Successful pings left before the next time send; set from sendSdkFrq whenever a new
     * container arrives.
     */
    private static Integer accReqCountDown = 0;
}
