/*
 * Stand-in for ExoMedia's OnCompletionListener, which no registry serves.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
