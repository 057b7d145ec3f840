/*
 * Plain data holder for one sponsor's display and contact values plus its feature id. It is filled
 * by the full constructor or by setters and read through getters.
 */
package com.ralnevel.android.eventedge.about;

/**
 * One sponsor (an event_sponsors row).
 */
public class SponsorVO {

    private String sponsorID;
    private String label;
    private String sponsorText;
    private String sponsorImage;
    private String sponsorPhone;
    private String sponsorEmail;
    private String sponsorWebsite;
    /**
     * An int, unlike the string id and contact fields; it stays 0 unless the constructor or
     * setFeatureId gives it a value.
     */
    private int featureId;
    private String header;

    /**
     * Objects made this way keep sponsorText and header at null, since neither field has a setter.
     */
    public SponsorVO() {
    }

    /**
     * The only way to set sponsorText and header. The arguments are stored as given, with no check
     * for null or empty values.
     */
    public SponsorVO(String sponsorID, String label, String sponsorText, String sponsorImage, String sponsorPhone,
            String sponsorEmail, String sponsorWebsite, int featureId, String header) {
        this.sponsorID = sponsorID;
        this.label = label;
        this.sponsorText = sponsorText;
        this.sponsorImage = sponsorImage;
        this.sponsorPhone = sponsorPhone;
        this.sponsorEmail = sponsorEmail;
        this.sponsorWebsite = sponsorWebsite;
        this.featureId = featureId;
        this.header = header;
    }

    public String getSponsorID() {
        return sponsorID;
    }

    public void setSponsorID(String sponsorID) {
        this.sponsorID = sponsorID;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSponsorText() {
        return sponsorText;
    }

    public String getSponsorImage() {
        return sponsorImage;
    }

    public void setSponsorImage(String sponsorImage) {
        this.sponsorImage = sponsorImage;
    }

    public String getSponsorPhone() {
        return sponsorPhone;
    }

    public void setSponsorPhone(String sponsorPhone) {
        this.sponsorPhone = sponsorPhone;
    }

    public String getSponsorEmail() {
        return sponsorEmail;
    }

    public void setSponsorEmail(String sponsorEmail) {
        this.sponsorEmail = sponsorEmail;
    }

    public String getSponsorWebsite() {
        return sponsorWebsite;
    }

    public void setSponsorWebsite(String sponsorWebsite) {
        this.sponsorWebsite = sponsorWebsite;
    }

    public int getFeatureId() {
        return featureId;
    }

    public void setFeatureId(int featureId) {
        this.featureId = featureId;
    }

    public String getHeader() {
        return header;
    }
}
