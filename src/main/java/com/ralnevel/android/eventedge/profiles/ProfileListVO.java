/*
 * Mutable bean for one attendee, with ten String fields and one int. Each field is read and
 * written only through its own getter and setter, with no checks, trimming or conversion, so
 * values keep exactly the form the caller gave them.
 */
package com.ralnevel.android.eventedge.profiles;

/**
 * One attendee row of the profile and contact lists.
 */
public class ProfileListVO {

    /**
     * Kept as a String, not a number, so any key format passes through unchanged and an unset id
     * reads null.
     */
    private String id;
    private String salutation;
    private String firstname;
    private String lastname;
    private String nickName;
    private String imageName;
    private String companyname;
    private String designation;
    /**
     * Stored as given; no grouping is computed from it here, and it reads null until set.
     */
    private String groupBy;
    private String status;
    /**
     * The only primitive field, so an unset instance reads 0 rather than null, and callers can't
     * tell "never set" from an explicit zero.
     */
    private int responseNeeded;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getCompanyname() {
        return companyname;
    }

    public void setCompanyname(String companyname) {
        this.companyname = companyname;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getResponseNeeded() {
        return responseNeeded;
    }

    public void setResponseNeeded(int responseNeeded) {
        this.responseNeeded = responseNeeded;
    }
}
