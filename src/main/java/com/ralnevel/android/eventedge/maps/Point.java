package com.ralnevel.android.eventedge.maps;

/**
 * A point of an image map area, in image or view pixels.
 */
public class Point {

    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
