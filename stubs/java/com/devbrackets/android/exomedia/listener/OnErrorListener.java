/*
 * Stand-in for ExoMedia's OnErrorListener, which no registry serves.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError();
}
