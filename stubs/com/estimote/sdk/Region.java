/* Stand-in for the Estimote SDK 0.x Region: a monitored beacon range, by UUID, major and minor (null: any). */
package com.estimote.sdk;

public class Region {

    private final String identifier;
    private final String proximityUUID;
    private final Integer major;
    private final Integer minor;

    public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public Integer getMajor() {
        return major;
    }
}
