/*
 * Packs one deferred call to a MainActivity helper into an object that can run later as an Action
 * or receive a location as a LocationCallback. The four untyped slots hold whatever the chosen
 * helper needs, so their real types depend on the constructor and mode used. run and onLocation
 * cast them back, and a mismatch throws ClassCastException only at call time.
 */
package com.tellenor.dahab;

import android.location.Location;
import android.widget.Button;

import java.io.Serializable;

import org.json.JSONObject;

public final class ActionTask implements Action, LocationCallback {
    /**
     * Selects the helper in run: 0 and 2 have their own branches, and every other value, including
     * the 3 set by the first constructor, reaches saveCampaignOffer.
     */
    public final int mode;

    public final MainActivity activity;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Serializable fourth;

    /**
     * Fixes mode 3, so run passes the JSONObject array to saveCampaignOffer ahead of the three
     * strings, in order.
     */
    public ActionTask(MainActivity activity, JSONObject[] holders, String first, String second, String third) {
        mode = 3;
        this.activity = activity;
        this.fourth = holders;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public ActionTask(MainActivity activity, Object provider, Object remaining, Object receiver, Serializable location, int n) {

        mode = n;
        this.activity = activity;
        this.first = provider;
        this.second = remaining;
        this.third = receiver;
        this.fourth = location;
    }
    @Override
    public void onLocation(Location cb, String loc) {
        // Ignores mode: whenever this object is registered for a location, the slots must hold a
        // Button, Runnable, double[] and boolean[] in that order.
        Button button = (Button) this.first;
        Runnable myRunnable = (Runnable) this.second;
        double[] myDoubleArray = (double[]) this.third;
        boolean[] myBooleanArray = (boolean[]) this.fourth;
        MainActivity.handleLocationResult(this.activity, button, myRunnable, myDoubleArray, myBooleanArray, cb, loc);
    }
    @Override
    public void run() {
        switch (mode) {
            case 0: {
                String provider = (String) first;
                String receiver = (String) second;
                String remaining = (String) third;
                String location = (String) fourth;
                MainActivity.callAndReport(activity, provider, receiver, remaining, location);
                break;
            }
            case 2: {
                BranchRule rule = (BranchRule) first;
                Permissions box = (Permissions) second;
                SendSchedule profile = (SendSchedule) third;
                boolean[] activeFlag = (boolean[]) fourth;
                MainActivity.applySavedOwnerMember(activity, rule, box, profile, activeFlag);
                break;
            }
            default: {
                JSONObject[] sponsor = (JSONObject[]) fourth;
                String name = (String) first;
                String offerId = (String) second;
                String budget = (String) third;
                MainActivity.saveCampaignOffer(activity, sponsor, name, offerId, budget);
                break;
            }
        }
    }
}
