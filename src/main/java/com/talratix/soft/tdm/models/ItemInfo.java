/*
 * Describes one menu entry as a display name, a position and an action type; all three are set
 * once in the constructor and only read after that.
 */
package com.talratix.soft.tdm.models;

public class ItemInfo {

    public enum ItemType {
        OPEN,
        OPEN_WITH,
        DELETE,
        SHARE,
        STOP,
        RELOAD,
        PAUSE,
        RESUME,
        COPY_LINK
    }

    private String name;
    private int position;
    private ItemType type;

    public ItemInfo(String name, int position, ItemType type) {
        this.name = name;
        this.position = position;
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public ItemType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

}
