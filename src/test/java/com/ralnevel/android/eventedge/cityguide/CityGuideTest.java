/*
 * Tests the city guide against a local YelpStandIn server, whose base URL is set into
 * YelpFusionApi before each test. openGuide seeds a City Guide module, a Coffee category mapped to
 * Yelp, a Museums category without one and one own place in each. It also grants location
 * permissions and binds GetLocationService so the app can get a location fix. The tests then give
 * a fix through LocationServices or the LocationManager, open the guide and check the map markers,
 * the distance-sorted places list, the detail screen and its dial intent. They also check a typed
 * search and the dialog shown when there is no location. CityGuideActivity.currentLocation is
 * static, so it is reset before each test.
 */
package com.ralnevel.android.eventedge.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.mapview.location.GetLocationService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import yelp.YelpStandIn;

/** One-shot location, city guide home, places list, place detail, against the Yelp stand-in. */
public class CityGuideTest extends AppTestCase {

    /**
     * The home-page row for feature 10, the id that ModuleUtil.openList(dashboard, 10) opens in
     * the tests.
     */
    static final String MODULE = "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, icon, icon_color, "
            + "empty_text, status, is_private, has_sharing, sort_order, modified, fk_event_id) VALUES (10, 10, 'City Guide', 'City Guide', "
            + "'', '#1565C0', 'No places', 'A', 0, 1, 3, '2026-12-01 10:00:00', 1)";
    /**
     * The placeholders are the category id, its name and its Yelp category. An empty Yelp category
     * gives a category of own places only.
     */
    static final String CATEGORY = "INSERT INTO event_cityguide_categories (category_id, category_name, yelp_category, fk_event_id, "
            + "modified, status) VALUES (%d, '%s', '%s', 1, '2026-12-01 10:00:00', 'A')";
    /**
     * The placeholders are the place name, its latitude and longitude as strings, and its category
     * id.
     */
    static final String PLACE = "INSERT INTO event_cityguide_places (place_name, address, city_state, latitude, longitude, phone, "
            + "website, image, tagline, description, fk_category_id, fk_event_id, modified, status) VALUES ('%s', 'Hall 1', 'Berlin', "
            + "'%s', '%s', '030111', '', '', 'At the venue', 'Our own place', %d, 1, '2026-12-01 10:00:00', 'A')";

    YelpStandIn yelp;

    @Before
    public void startYelp() throws Exception {
        // YelpFusionApi.BASE_URL is set to this server next, so the app's Yelp requests reach it
        // and are recorded in yelp.received.
        yelp = YelpStandIn.start(0);
        YelpFusionApi.BASE_URL = yelp.baseUrl();
        // Near a fix at 52.5200, 13.4050, Bean There is about 1.1 km north (0.01° of latitude is
        // about 1.11 km) and Espresso Corner about 330 m. Hamburg Roast is some 250 km away, and
        // Pasta Place is in another Yelp category.
        yelp.addBusiness("Bean There", "coffee", "Coffee & Tea", 52.5300, 13.4050, 4.5, "+4930222", "Unter den Linden 1");
        yelp.addBusiness("Espresso Corner", "coffee", "Coffee & Tea", 52.5230, 13.4050, 3.0, "+4930333", "Friedrichstr. 2");
        yelp.addBusiness("Hamburg Roast", "coffee", "Coffee & Tea", 53.5500, 9.9900, 5.0, "+4940444", "Hamburg");
        yelp.addBusiness("Pasta Place", "italian", "Italian", 52.5210, 13.4060, 4.0, "+4930555", "Mitte 3");
        // Both sources of a location are cleared, so a test has a fix only if it supplies one
        // itself.
        CityGuideActivity.currentLocation = null;
        LocationServices.setLocation(null);
    }

    @After
    public void stopYelp() {
        // Cleared so tests that run later do not send requests to the stopped server.
        YelpFusionApi.BASE_URL = null;
        yelp.stop();
    }

    /**
     * Builds a network-provider fix with 20 m accuracy, stamped with the current time.
     */
    static Location at(double latitude, double longitude) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(20);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Coffee (a Yelp category with one own place) and Museums (own places only). */
    DashBoardActivity openGuide() throws Exception {
        backend.addQuery("1", MODULE);
        backend.addQuery("1", String.format(CATEGORY, 1, "Coffee", "coffee"));
        backend.addQuery("1", String.format(CATEGORY, 2, "Museums", ""));
        backend.addQuery("1", String.format(PLACE, "Venue Cafe", "52.5201", "13.4050", 1));
        backend.addQuery("1", String.format(PLACE, "City Museum", "52.5170", "13.4010", 2));
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        // Permissions are granted before any guide screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        GetLocationService service = Robolectric.buildService(GetLocationService.class).create().get();
        // Robolectric answers a bindService for GetLocationService with this created service's
        // binder, so the app's bind reaches the service instance built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GetLocationService.class), service.onBind(null));
        return dashboard;
    }

    /**
     * Finds the map tab's fragment and waits for its asynchronous map. It fails with an
     * AssertionError if no CityGuideMapFragment is attached.
     */
    static GoogleMap mapOf(CityGuideActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof CityGuideMapFragment) {
                // A one-element array lets the callback lambda store the map it receives.
                GoogleMap[] map = new GoogleMap[1];
                ((CityGuideMapFragment) f).getMapAsync(m -> map[0] = m);
                waitFor("the map", () -> map[0] != null);
                return map[0];
            }
        }
        throw new AssertionError("no map tab");
    }

    static List<String> titles(GoogleMap map) {
        List<String> names = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            names.add(m.getTitle());
        }
        return names;
    }

    @Test
    public void homeMapsTheFirstYelpCategoryAndOwnPlacesAroundTheFix() throws Exception {
        DashBoardActivity dashboard = openGuide();
        LocationServices.setLocation(at(52.5200, 13.4050));
        ModuleUtil.openList(dashboard, 10);
        CityGuideActivity screen = next(dashboard, CityGuideActivity.class);
        waitFor("the first fix", () -> CityGuideActivity.currentLocation != null);
        GoogleMap map = mapOf(screen);
        // Four markers: the two coffee places within range, Bean There and Espresso Corner, plus
        // the two own places. Hamburg Roast and Pasta Place stay off the map.
        waitFor("coffee places and own places", () -> map.getMarkers().size() == 4);
        assertTrue(titles(map).toString(), titles(map).containsAll(Arrays.asList(
                "Bean There", "Espresso Corner", "Venue Cafe", "City Museum")));
        // The first Yelp request asks for the first category that has a Yelp category, coffee.
        assertTrue(yelp.received.get(0), yelp.received.get(0).contains("categories=coffee"));
    }

    @Test
    public void oneShotLocationFromTheLocationServiceWhenPlayHasNoFix() throws Exception {
        DashBoardActivity dashboard = openGuide();
        ModuleUtil.openList(dashboard, 10);
        CityGuideActivity screen = next(dashboard, CityGuideActivity.class);
        GoogleMap map = mapOf(screen);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fix is simulated only after a network-provider request is registered; before that,
        // no listener would receive it.
        waitFor("the service to listen", () -> !shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        shadowOf(manager).simulateLocation(at(52.5200, 13.4050));
        waitFor("the fix from the service", () -> CityGuideActivity.currentLocation != null);
        // The fix is also copied to EventEdgeApplication.currentLocation.
        assertEquals(52.52, EventEdgeApplication.currentLocation.getLatitude(), 1e-6);
        waitFor("the places around it", () -> map.getMarkers().size() == 4);
    }

    @Test
    public void categoryListsNearPlacesByDistanceAndOpensOne() throws Exception {
        DashBoardActivity dashboard = openGuide();
        LocationServices.setLocation(at(52.5200, 13.4050));
        ModuleUtil.openList(dashboard, 10);
        CityGuideActivity screen = next(dashboard, CityGuideActivity.class);
        waitFor("the first fix", () -> CityGuideActivity.currentLocation != null);
        StickyListHeadersListView categories = screen.findViewById(R.id.listView);
        // Two categories: Coffee and Museums.
        assertEquals(2, categories.getCount());
        ListView rows = categories.getWrappedList();
        rows.performItemClick(null, 0, 0);
        LocationListActivity places = next(screen, LocationListActivity.class);
        ListView list = places.findViewById(R.id.locationListView);
        // Three rows: the own Venue Cafe plus the two Berlin coffee places from Yelp.
        waitFor("the coffee places", () -> list.getAdapter() != null && list.getCount() == 3);
        // nearest first; Hamburg is out of range, the museum is in another category
        assertEquals("Venue Cafe", ((LocationVO) list.getItemAtPosition(0)).getName());
        assertEquals("Espresso Corner", ((LocationVO) list.getItemAtPosition(1)).getName());
        assertEquals("Bean There", ((LocationVO) list.getItemAtPosition(2)).getName());

        // Position 2 is Bean There, the farthest of the three.
        list.performItemClick(null, 2, 2);
        LocationDetailActivity detail = next(places, LocationDetailActivity.class);
        assertEquals("Bean There", ((TextView) detail.findViewById(R.id.txtLocName)).getText().toString());
        Fragment mapPage = detail.getSupportFragmentManager().findFragmentById(R.id.map_content);
        GoogleMap[] map = new GoogleMap[1];
        ((LocationDetailsMapFragment) mapPage).getMapAsync(m -> map[0] = m);
        waitFor("the place on the map", () -> map[0] != null && map[0].getMarkers().size() == 1);
        // The camera is centred on the place's latitude, 52.53.
        assertEquals(52.53, map[0].getCameraPosition().target.latitude, 1e-6);

        detail.findViewById(R.id.btnAreaGuideCall).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial number is the phone number the Yelp business was added with.
        assertEquals("tel:+4930222", dial.getDataString());
    }

    @Test
    public void aYelpPlaceWithoutCoordinatesIsStillListed() throws Exception {
        // The JSON has no coordinates at all, yet parsing still yields the name and an address
        // taken from display_address.
        LocationVO vo = LocationListActivity.parseYelpLocationJson(new JSONObject().put("name", "Pop-up Market")
                .put("location", new JSONObject().put("display_address", new JSONArray().put("Alexanderplatz 1"))));
        assertEquals("Pop-up Market", vo.getName());
        assertEquals("Alexanderplatz 1", vo.getAddress());
    }

    @Test
    public void typedSearchFindsYelpAndOwnPlacesByTerm() throws Exception {
        DashBoardActivity dashboard = openGuide();
        LocationServices.setLocation(at(52.5200, 13.4050));
        ModuleUtil.openList(dashboard, 10);
        CityGuideActivity screen = next(dashboard, CityGuideActivity.class);
        waitFor("the first fix", () -> CityGuideActivity.currentLocation != null);
        // A CategoryID of -1 together with a SearchTerm makes the list a typed search instead of a
        // category list.
        Intent search = new Intent(screen, LocationListActivity.class).putExtra("SearchTerm", "museum").putExtra("CategoryID", -1);
        LocationListActivity places = Robolectric.buildActivity(LocationListActivity.class, search).setup().get();
        ListView list = places.findViewById(R.id.locationListView);
        waitFor("the museum", () -> list.getAdapter() != null && list.getCount() == 1);
        assertEquals("City Museum", ((LocationVO) list.getItemAtPosition(0)).getName());
        // The last Yelp request recorded must carry the typed term.
        assertTrue(yelp.received.toString(), yelp.received.get(yelp.received.size() - 1).contains("term=museum"));
    }

    @Test
    public void withoutAnyLocationThePlacesListSaysSoAndCloses() throws Exception {
        // No location is supplied, so the places list shows its dialog as soon as setup runs.
        openGuide();
        Intent coffee = new Intent(app, LocationListActivity.class).putExtra("Category", "coffee").putExtra("CategoryID", 1);
        LocationListActivity places = Robolectric.buildActivity(LocationListActivity.class, coffee).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the list to close", places::isFinishing);
        // Neither a Yelp request nor a stored location results from the dialog path.
        assertTrue(yelp.received.isEmpty());
        assertNull(CityGuideActivity.currentLocation);
    }
}
