package com.tellavel.free;

/**
 * A video player that StreamManager offers; the id is what is stored as the default player.
 */
public class Player {

    private int id;
    private String name;
    private int icon;

    public Player(int id, String name, int icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }
}
