package com.tellavel.free;

/**
 * Interface implemented in order to return movie which has been
 * clicked on
 */
public interface OnChannelSelectedListener {
    void onChannelSelected(Channel selectedChannel);
}
