/*
 * Checks the Google-map variant of the interactive maps screen. The seed step loads a maps module,
 * one map of type 2 and three linked pins: two have parsable coordinates and one has text. The
 * test sets the device location, opens the maps screen, finds the Google map page among the host
 * fragment's children and gets its GoogleMap asynchronously. It expects only the two valid pins as
 * markers, and clicking the first marker's info window must start a directions intent with
 * destination and source coordinates. The format strings are also reused by the floor-plan test.
 */
package com.ralnevel.android.eventedge.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;

import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.ModuleUtil;

import org.junit.Test;

/** Interactive maps: a Google-map page with its pins, a pin's directions and the category filter. */
public class MapsTest extends AppTestCase {

    /**
     * Arguments are menu id, feature id, menu name, listing title and sort order; the event id is
     * always 1.
     */
    static final String MODULE = "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, icon, icon_color, "
            + "empty_text, status, is_private, has_sharing, sort_order, modified, fk_event_id) VALUES (%d, %d, '%s', '%s', '', '#1565C0', "
            + "'Nothing yet', 'A', 0, 1, %d, '2026-12-01 10:00:00', 1)";
    /**
     * Arguments are map id, title, type, image file and sort order; every map built here belongs
     * to feature 49, the maps module.
     */
    static final String MAP = "INSERT INTO event_maps (map_id, title, type, img, fk_feature_id, show_in_exhibitor, sort_order, "
            + "fk_event_id, modified, status) VALUES (%d, '%s', %d, '%s', 49, 0, %d, 1, '2026-12-01 10:00:00', 'A')";
    /**
     * %2$s reuses the title inside the description without using up an argument, so the arguments
     * are id, title, coordinates and then the value for fk_feature_id.
     */
    static final String PIN = "INSERT INTO event_map_pins (map_pin_id, title, description, coordinates, fk_feature_id, row_id, "
            + "outline_color, popup_icon, fk_map_pin_icon_id, modified, status) VALUES (%d, '%s', 'About %2$s', '%s', %d, 0, '#FF0000', '', 0, "
            + "'2026-12-01 10:00:00', 'A')";
    /**
     * Arguments are the pin id, then the map id.
     */
    static final String ON_MAP = "INSERT INTO event_map_pin_connections (fk_map_pin_id, fk_map_id, modified, status) "
            + "VALUES (%d, %d, '2026-12-01 10:00:00', 'A')";

    /** The venue map (Google page) with a hotel pin with directions, a parking pin and a pin with bad coordinates. */
    void seed() {
        backend.addQuery("1", String.format(MODULE, 49, 49, "Maps", "Maps", 3));
        backend.addQuery("1", String.format(MAP, 1, "Venue", 2, "", 1));
        // Coordinates are a latitude,longitude string. The parking pin has a space after the comma
        // and the third pin's value is not numeric, which is why the test expects two markers.
        backend.addQuery("1", String.format(PIN, 11, "Hotel", "52.5200,13.4050", -1));
        backend.addQuery("1", String.format(PIN, 12, "Parking", "52.5210, 13.4100", 0));
        backend.addQuery("1", String.format(PIN, 13, "Nowhere", "north", 0));
        for (int pin = 11; pin <= 13; pin++) {
            backend.addQuery("1", String.format(ON_MAP, pin, 1));
        }
    }

    /**
     * getMapAsync hands the map to a callback, so a one-element array carries it out of the
     * lambda, and waitFor polls until it has been set.
     */
    static GoogleMap mapOf(Fragment page) {
        SupportMapFragment mapFragment = (SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(m -> map[0] = m);
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    /**
     * Scans the children of the fragment tagged imageMapFragment and returns the first Google map
     * page that has a view; if there is none, the test fails with an AssertionError.
     */
    static Fragment page(InteractiveMapActivity screen) {
        Fragment host = screen.getSupportFragmentManager().findFragmentByTag("imageMapFragment");
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (f instanceof GoogleMapFragment && f.getView() != null) {
                return f;
            }
        }
        throw new AssertionError("no Google map page");
    }

    @Test
    public void showsThePinsOfAGoogleMapPageAndGivesDirections() throws Exception {
        seed();
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        // Coarse location permission and a location of 52.50,13.40 are set before the maps screen
        // opens; this location becomes the source point of the directions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location("gps");
        here.setLatitude(52.50);
        here.setLongitude(13.40);
        LocationServices.setLocation(here);

        ModuleUtil.openList(dashboard, 49);
        InteractiveMapActivity screen = next(dashboard, InteractiveMapActivity.class);
        GoogleMap map = mapOf(page(screen));
        // Only two of the three seeded pins become markers.
        waitFor("the two pins with coordinates", () -> map.getMarkers().size() == 2);
        // The first marker is taken to be the hotel, at latitude 52.52.
        Marker hotel = map.getMarkers().get(0);
        assertEquals(52.52, hotel.getPosition().latitude, 1e-6);

        map.clickMarker(hotel);
        assertTrue(hotel.isInfoWindowShown());
        map.clickInfoWindow(hotel);
        waitFor("the directions page", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent directions = shadowOf(screen).getNextStartedActivity();
        // The expected text shows destination 52.5200,13.4050 printed as 52.52,13.405 and the
        // device location as source 52.5,13.4, with destination first.
        assertTrue(directions.getExtras().toString(),
                directions.getExtras().toString().contains("daddr=52.52,13.405&saddr=52.5,13.4"));
    }
}
