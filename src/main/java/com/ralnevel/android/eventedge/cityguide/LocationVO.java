/*
 * Holds one area-guide place for the list, map and detail screens, and is passed to the detail
 * screen as a Serializable Intent extra. Most members are plain fields; the derived values are the
 * joined category text, a star image chosen from the rating, and a distance computed on each call
 * from the shared CityGuideActivity.currentLocation.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.location.Location;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.jfed.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One place of the area guide: a Yelp business or one of the event's own places. The distance is
 * measured in miles from CityGuideActivity.currentLocation.
 */
public class LocationVO implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Statute mile in metres, used to convert Location.distanceBetween results.
     */
    private static final float METERS_PER_MILE = 1609.344f;
    /**
     * Indexed by the rating in half stars, 0 to 10; indexes 0 and 1 both show zero stars.
     */
    private static final int[] RATING_DRAWABLES = {R.drawable.stars_small_0, R.drawable.stars_small_0,
            R.drawable.stars_small_1, R.drawable.stars_small_1_half, R.drawable.stars_small_2,
            R.drawable.stars_small_2_half, R.drawable.stars_small_3, R.drawable.stars_small_3_half,
            R.drawable.stars_small_4, R.drawable.stars_small_4_half, R.drawable.stars_small_5};

    private String name;
    private int reviewCount;
    private double latitude;
    private double longitude;
    /**
     * Never null: the setter stores "" for null.
     */
    private String address = "";
    private String citystate;
    private String tagline;
    /**
     * Null when the place has no category.
     */
    private ArrayList<String> categories;
    private double ratings;
    private String photoURL;
    private String pageURL;
    private String phone;
    private String snippetText;
    /**
     * False for event places; it switches off the rating image and picks the marker colour on the
     * map.
     */
    private boolean inYelp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address == null ? "" : address;
    }

    public String getCitystate() {
        return citystate;
    }

    public void setCitystate(String citystate) {
        this.citystate = citystate;
    }

    public String getTagline() {
        return tagline;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    /**
     * The category titles joined with ", ", or null when there are none.
     */
    public String getCategories() {
        // ["Pizza", "Bars"] gives "Pizza, Bars"; an empty list also gives null.
        return categories == null || categories.isEmpty() ? null : TextUtils.join(", ", categories);
    }

    public void setCategories(ArrayList<String> categories) {
        this.categories = categories;
    }

    public double getRatings() {
        return ratings;
    }

    public void setRatings(double ratings) {
        this.ratings = ratings;
    }

    /**
     * The star image of the rating in half steps, or 0 for places without a rating.
     */
    public int getRatingDrawableId() {
        // Event places and ratings of zero or less get no image.
        if (!inYelp || ratings <= 0) {
            return 0;
        }
        // Ratings above 5 are capped, then doubled and rounded: 3.7 gives 7.4, index 7, three and
        // a half stars; 4.25 gives 8.5, which rounds up to 9.
        int halves = (int) Math.round(Math.min(ratings, 5d) * 2);
        return RATING_DRAWABLES[halves];
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    public String getPageURL() {
        return pageURL;
    }

    public void setPageURL(String pageURL) {
        this.pageURL = pageURL;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSnippetText() {
        return snippetText;
    }

    public void setSnippetText(String snippetText) {
        this.snippetText = snippetText;
    }

    public boolean isInYelp() {
        return inYelp;
    }

    public void setInYelp(boolean inYelp) {
        this.inYelp = inYelp;
    }

    /**
     * Miles from the current (or forced) location, or -1 when no location is known.
     */
    public double getDistance() {
        // Computed on each call, so it follows later changes to the shared location and is not
        // stored in the object.
        Location from = CityGuideActivity.currentLocation;
        if (from == null) {
            return -1;
        }
        float[] result = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), latitude, longitude, result);
        // distanceBetween puts metres in result[0]; 3218.688 m gives 2.0 miles.
        return result[0] / METERS_PER_MILE;
    }
}
