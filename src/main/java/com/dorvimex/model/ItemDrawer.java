package com.dorvimex.model;

/**
 * A row of the navigation drawer: a title and an icon resource.
 */
public class ItemDrawer {

    private String title;
    private int iconId;

    public ItemDrawer(String title, int iconId) {
        this.title = title;
        this.iconId = iconId;
    }

    public String getTitle() {
        return title;
    }

    public int getIconId() {
        return iconId;
    }
}
