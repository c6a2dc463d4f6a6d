/*
 * Delivers UPDATE_VIEW broadcasts to the registered UpdatableViewActivity, passing the names and
 * values arrays from the intent extras. Other actions, and broadcasts that arrive before
 * setActivity is called, are ignored. getValue looks up a value by name in such a pair of arrays.
 */
package com.valrenia.endurance.receivers.update_view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateViewReceiver extends BroadcastReceiver {

    public static final String UPDATE_VIEW = "__update_view";
    public static final String COMMAND = "__update_view__command";
    public static final String PASSED_NAMES = "__update_view__names";
    public static final String PASSED_VALUES = "__update_view__values";

    UpdatableViewActivity activity;

    public void setActivity(UpdatableViewActivity a) {
        activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(UPDATE_VIEW)) {
            String update_names[] = intent.getStringArrayExtra(PASSED_NAMES);
            String values[] = intent.getStringArrayExtra(PASSED_VALUES);

            if (activity != null) {
                activity.updateView(update_names, values);
            }
        }
    }

    /**
     * Linear search over the parallel arrays, where the first matching name wins. With names
     * {"speed","time"} and values {"5","10"}, the name "time" returns "10"; an absent name returns
     * null.
     */
    public static String getValue(String update_names[], String values[], String name) {
        for (int i=0;i<update_names.length;i++) {
            if (name.equals(update_names[i])) {
                return values[i];
            }
        }
        return null;
    }
}
