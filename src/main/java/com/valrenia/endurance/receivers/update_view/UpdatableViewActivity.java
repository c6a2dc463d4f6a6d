/*
 * Callback that receives parallel arrays of update names and their values.
 */
package com.valrenia.endurance.receivers.update_view;

public interface UpdatableViewActivity {
    void updateView(String update_names[],String values[]);
}
