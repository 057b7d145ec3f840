/*
 * Plain holder for one exhibitor row in a list: id, title, image, location and category names, a
 * category color, a grouping value and featured and favorited flags, kept in private fields behind
 * setters and, except for the category color, getters.
 */
package com.ralnevel.android.eventedge.exhibitor;

/**
 * One exhibitor list row.
 */
public class ExhibitorListVO {

    /**
     * Defaults to 0, the String fields to null and both flags to false until their setters run.
     */
    private long id;
    private String title;
    private String img;
    private String locationName;
    private String categoryName;
    private String categoryColor;
    private String groupby;
    private boolean featured;
    private boolean favorited;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setCategoryColor(String categoryColor) {
        this.categoryColor = categoryColor;
    }

    public String getGroupby() {
        return groupby;
    }

    public void setGroupby(String groupby) {
        this.groupby = groupby;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public boolean isFavorited() {
        return favorited;
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }
}
