/* Stand-in for the Estimote SDK 0.x Beacon: a beacon seen in a region, known here by its major. */
package com.estimote.sdk;

public class Beacon {

    private final int major;

    public Beacon(int major) {
        this.major = major;
    }

    public int getMajor() {
        return major;
    }
}
