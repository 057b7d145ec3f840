/*
 * Plain holder for one dashboard module, filled through setters; DashBoardActivity reads its name,
 * icon, color and feature id when drawing and opening tiles.
 */
package com.ralnevel.android.eventedge.dashboard;

/**
 * A module (dashboard tile) of the event_home_page table.
 */
public class ModuleVO {
    private String menu_id;
    /**
     * Used as the grid item id and passed to ModuleUtil.openList when the tile is tapped.
     */
    private int fk_feature_id;
    private String menu_name;
    private String listing_menu_title;
    private String icon;
    private String emptyText;
    /**
     * Drawn as a solid ColorDrawable fill when the icon bitmap is unavailable, so it holds an ARGB
     * int.
     */
    private int color;

    public void setMenu_id(String menu_id) {
        this.menu_id = menu_id;
    }

    public int getFk_feature_id() {
        return fk_feature_id;
    }

    public void setFk_feature_id(int fk_feature_id) {
        this.fk_feature_id = fk_feature_id;
    }

    public String getMenu_name() {
        return menu_name;
    }

    public void setMenu_name(String menu_name) {
        this.menu_name = menu_name;
    }

    public String getListing_menu_title() {
        return listing_menu_title;
    }

    public void setListing_menu_title(String listing_menu_title) {
        this.listing_menu_title = listing_menu_title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getEmptyText() {
        return emptyText;
    }

    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
