/*
 * Runs a periodic user refresh through a Handler and fans the results out to two listener lists.
 * update marks a refresh in progress and posts the tickUser request. Its callback clears the flag,
 * sends the parsed user data to the user-info listeners and rearms the ten-second ticker. A ticker
 * run starts the next update only while a user with a positive Id is set and FreeRun is true. All
 * state is held in static fields.
 */
package com.lanvitix.bgppdv.classes;

import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.lanvitix.bgppdv.Globals;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public class DataSource {

    private static final long TICKER_INTERVAL = 10000;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that loads
     * this class.
     */
    private static final Handler handler = new Handler();
    private static boolean UpdatingRecurrentData = false;
    private static Request userInfoUpdateRequest;
    public static boolean FreeRun = false;


    /**
     * The flag is set before the request and cleared in the response callback or by
     * cancelUserUpdate, so a second call made in between returns at once.
     */
    public static synchronized void update() {
        if (DataSource.isUpdating()) {
            return;
        }
        Log.d("DataSource", "Update");
        UpdatingRecurrentData = true;

        // A fresh handler on the calling thread's looper, so the request is sent on a later pass
        // of that loop rather than inside this call.
        Handler handler= new Handler();

        handler.post(DataSource::updateUserInfo);


    }

    private static void updateUserInfo() {

        // The callback clears the flag first and restarts the ticker whether or not the response
        // succeeded. Listeners hear only about successful responses, and they receive null when
        // the payload could not be parsed.
        userInfoUpdateRequest = Globals.netServices.tickUser(response -> {
            UserInfo userInfo = null;
            UpdatingRecurrentData = false;
            if(response.Success && response.ResponseData instanceof IndexedObject)
            {
                IndexedObject obj = (IndexedObject)response.ResponseData;
                try {
                    userInfo = UserInfo.fromIndexed(obj.RawData);
                } catch (IndexedObjectException e) {
                    e.printStackTrace();
                }

                notifyUserInfoListeners(userInfo);
            }

            startTicker();

        });

    }

    public static void cancelUserUpdate() {
        userInfoUpdateRequest.cancel();
        // The cancelled callback never runs, so the flag is cleared and the ticker restarted here.
        UpdatingRecurrentData = false;
        startTicker();
    }

    public interface DataSourceUserInfoInterface {
        void onUpdated(UserInfo userInfo);
    }


    private static ArrayList<Runnable> notifiers;

    public static void addNotifier(Runnable r){

        if(notifiers == null)
            notifiers = new ArrayList<>();

        if(!notifiers.contains(r))
            notifiers.add(r);



        // When a notifier is added, it and every other registered notifier run right away, unless
        // a refresh is in flight.
        if(!isUpdating())
            notifyListeners();
    }
    public static void removeNotifier(Runnable r){
        if(notifiers == null)
            return;

        notifiers.remove(r);
    }
    /**
     * Restarting the ticker here delays the next refresh by a full interval. If the list changes
     * while it is being walked, the whole pass is retried after 100 ms, so notifiers that already
     * ran run again. An exception from a single notifier is logged and the loop goes on.
     */
    private static void notifyListeners() {
        stopTicker();
        startTicker();
        if(notifiers == null)
            return;
        try {

            for (Runnable r: notifiers) {
                try
                {
                    r.run();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

            }
        }
        catch (ConcurrentModificationException ex)
        {
            new Handler().postDelayed(DataSource::notifyListeners, 100);
        }
    }

    private static ArrayList<DataSourceUserInfoInterface> userInfoNotifiers;

    public static void addUserInfoNotifier(DataSourceUserInfoInterface r){
        if(userInfoNotifiers == null)
            userInfoNotifiers = new ArrayList<>();

        if(!userInfoNotifiers.contains(r))
            userInfoNotifiers.add(r);
    }
    public static void removeUserInfoNotifier(DataSourceUserInfoInterface r){
        if(userInfoNotifiers == null)
            return;

        userInfoNotifiers.remove(r);
    }
    private static void notifyUserInfoListeners(UserInfo userInfo) {
        if(userInfoNotifiers == null)
            return;

        for (DataSourceUserInfoInterface r: userInfoNotifiers) {
            try
            {
                r.onUpdated(userInfo);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
    }

    private static boolean isUpdating() {
        return UpdatingRecurrentData;
    }

    public static void startTicker() {
        DataSource.stopTicker();
        handler.postDelayed(ticker, TICKER_INTERVAL);
    }

    public static void stopTicker() {
        handler.removeCallbacks(ticker);
    }

    /**
     * Returning early does not reschedule, so the ticker stays stopped until startTicker is called
     * again.
     */
    private static final Runnable ticker = () -> {

        if(Globals.userInfo == null || Globals.userInfo.Id <= 0 || !DataSource.FreeRun)
            return;

        if(!isUpdating())
            DataSource.update();
    };

}
