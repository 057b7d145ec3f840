/*
 * Plain data holder for one about section, with getters and setters over its fields.
 */
package com.ralnevel.android.eventedge.about;

/**
 * One about section (an event_about_sections row, or a built-in section with a negative id).
 */
public class AboutVO {

    private int about_section_id;
    private String image_url;
    private String about_title;
    private String description;
    private int about_type_id;
    private int icon_image;

    public AboutVO() {
    }

    /**
     * Fills only the id, title, icon and image URL; description stays null and about_type_id stays
     * 0. It is the only way to set icon_image, which has no setter, so an AboutVO built with the
     * no-argument constructor reports icon 0.
     */
    public AboutVO(int about_section_id, String about_title, int icon_image, String image_url) {
        this.about_section_id = about_section_id;
        this.about_title = about_title;
        this.icon_image = icon_image;
        this.image_url = image_url;
    }

    public int getAbout_section_id() {
        return about_section_id;
    }

    public void setAbout_section_id(int about_section_id) {
        this.about_section_id = about_section_id;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getAbout_title() {
        return about_title;
    }

    public void setAbout_title(String about_title) {
        this.about_title = about_title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getAbout_type_id() {
        return about_type_id;
    }

    public void setAbout_type_id(int about_type_id) {
        this.about_type_id = about_type_id;
    }

    public int getIcon_image() {
        return icon_image;
    }
}
