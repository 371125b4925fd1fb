/*
 * Stand-in for ExoMedia's ScaleType, which no registry serves.
 */
package com.devbrackets.android.exomedia.core.video.scale;

public enum ScaleType {
    FIT_CENTER
}
