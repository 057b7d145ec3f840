/*
 * Holds one profile's name parts, picture, company, designation, searchable flag, connection
 * status and contacts as plain fields behind getters. Every setter except setConnectionStatus is
 * package-private, so only code in this package can fill a profile. Code elsewhere can read all
 * fields but can change only the connection status. Java serialization also writes the contacts
 * list, so each ProfileContactVO in it must be Serializable or writing fails with
 * NotSerializableException.
 */
package com.ralnevel.android.eventedge.social;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One profile of acnt_profiles with its contacts and the connection status toward it.
 */
public class ProfileVO implements Serializable {
    private String profileId;
    private String salutation;
    private String firstName;
    private String lastName;
    private String nickName;
    private String picture;
    private String company;
    private String designation;
    private String searchable;
    /**
     * Kept as a free-form string; this class neither checks nor converts its value.
     */
    private String connectionStatus;
    /**
     * Stays null until setContactsList is called, and getContactsList hands out this same list, so
     * callers that change it change the profile.
     */
    private ArrayList<ProfileContactVO> contactsList;

    public String getProfileId() {
        return profileId;
    }

    void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getSalutation() {
        return salutation;
    }

    void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public String getFirstName() {
        return firstName;
    }

    void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNickName() {
        return nickName;
    }

    void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPicture() {
        return picture;
    }

    void setPicture(String picture) {
        this.picture = picture;
    }

    public String getCompany() {
        return company;
    }

    void setCompany(String company) {
        this.company = company;
    }

    public String getDesignation() {
        return designation;
    }

    void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getSearchable() {
        return searchable;
    }

    void setSearchable(String searchable) {
        this.searchable = searchable;
    }

    public String getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * The only public setter, so code outside this package can change the status while every other
     * field stays read-only to it.
     */
    public void setConnectionStatus(String connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public ArrayList<ProfileContactVO> getContactsList() {
        return contactsList;
    }

    void setContactsList(ArrayList<ProfileContactVO> contactsList) {
        this.contactsList = contactsList;
    }
}
