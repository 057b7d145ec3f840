package com.ralnevel.android.eventedge.cityguide;

/**
 * One area-guide category: its id, display name and Yelp category alias ("" for a category of
 * the event's own places only).
 */
public class CategoryVO {

    private int categoryId;
    private String categoryName;
    private String categoryValue;

    public CategoryVO(int categoryId, String categoryName, String categoryValue) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.categoryValue = categoryValue;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getCategoryValue() {
        return categoryValue;
    }
}
