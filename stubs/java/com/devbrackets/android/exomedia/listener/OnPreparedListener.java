/*
 * Stand-in for ExoMedia's OnPreparedListener, which no registry serves.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
