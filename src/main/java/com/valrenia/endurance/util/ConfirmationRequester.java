/*
 * Callback pair for OK and cancel outcomes, each passed an int request id.
 */
package com.valrenia.endurance.util;

public interface ConfirmationRequester {
    void confirmedOK(int request_id);
    void confirmedCancel(int request_id);
}
