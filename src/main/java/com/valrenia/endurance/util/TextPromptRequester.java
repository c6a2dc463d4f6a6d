/*
 * Single-method callback handed a text string when a prompt returns.
 */
package com.valrenia.endurance.util;

public interface TextPromptRequester {
    void textPromptReturned(String text);
}
