/*
 * Drives the floor-plan flow end to end under Robolectric. The backend is seeded with a maps
 * module, an exhibitors module, one exhibitor, one image map and one square pin linked to that
 * map, and a generated PNG is served as the map image. The test opens the dashboard and the maps
 * screen, then finds the image page among the host fragment's children. It pumps the main looper
 * and draws the view by hand until the map reports ready. Finally it taps the centre of the pin
 * and follows its detail link to the exhibitor screen; the two static helpers build the PNG bytes
 * and the touch events.
 */
package com.ralnevel.android.eventedge.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorDetailActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.ModuleUtil;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

/** Floor plan: the map image comes from the server, a tap inside a pin's polygon shows it and opens its detail. */
public class FloorPlanTest extends AppTestCase {

    /**
     * Encodes a blank RGB image of the given size as PNG bytes through ImageIO, so the served map
     * has known dimensions; the test later checks that the source width is 800.
     */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Down time and event time share one timestamp and meta state is 0; dispatchTouchEvent handles
     * the event synchronously, so events reach the view in the order of the calls.
     */
    static void touch(View view, int action, PointF at) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at.x, at.y, 0));
    }

    @Test
    public void aTapInsideAPinsPolygonShowsThePinAndOpensItsExhibitor() throws Exception {
        // Each row is SQL the backend returns for event 1; the maps module uses menu and feature
        // id 49, which the test opens below.
        backend.addQuery("1", String.format(MapsTest.MODULE, 49, 49, "Maps", "Maps", 3));
        backend.addQuery("1", "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, icon, icon_color, "
                + "empty_text, status, is_private, has_sharing, sort_order, modified, fk_event_id) VALUES (8, 8, 'Exhibitors', 'Exhibitors', "
                + "'', '#1565C0', 'None', 'A', 0, 1, 8, '2026-12-01 10:00:00', 1)");
        backend.addQuery("1", "INSERT INTO event_exhibitors (exhibitor_id, exhibitor_name, exhibitor_location, exhibitor_phone, "
                + "exhibitor_email, exhibitor_website, exhibitor_text, exhibitor_logo, facebook_url, twitter_tag, linkedin_url, featured, "
                + "fk_feature_id, fk_event_id, modified, status) VALUES (5, 'Acme', 'Hall 1', '', '', '', 'We make rockets', '', '', '', '', "
                + "'N', 8, 1, '2026-12-01 10:00:00', 'A')");
        // Map 2 of type 1 names floor.png, and the same file name is served below under
        // uploads/maps.
        backend.addQuery("1", String.format(MapsTest.MAP, 2, "Hall 1", 1, "floor.png", 1));
        // The pin's coordinates form a square from 100,100 to 300,300 in image pixels. Its row_id
        // 5 is the exhibitor's id and its feature id 8 matches the exhibitors module.
        backend.addQuery("1", "INSERT INTO event_map_pins (map_pin_id, title, description, coordinates, fk_feature_id, row_id, "
                + "outline_color, popup_icon, fk_map_pin_icon_id, modified, status) VALUES (21, 'Acme booth', 'Stand A1', "
                + "'100,100,300,100,300,300,100,300', 8, 5, '#FF0000', '', 0, '2026-12-01 10:00:00', 'A')");
        // Connects pin 21 to map 2.
        backend.addQuery("1", String.format(MapsTest.ON_MAP, 21, 2));
        backend.putFile("uploads/maps/floor.png", png(800, 600));
        DashBoardActivity dashboard = openDashboard("visitor@example.com");

        ModuleUtil.openList(dashboard, 49);
        InteractiveMapActivity screen = next(dashboard, InteractiveMapActivity.class);
        Fragment host = screen.getSupportFragmentManager().findFragmentByTag("imageMapFragment");
        // Several child fragments can exist; the loop keeps the last image page that already has a
        // view, and if none matches the findViewById call below throws a NullPointerException.
        InteractiveImageFragment page = null;
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (f instanceof InteractiveImageFragment && f.getView() != null) {
                page = (InteractiveImageFragment) f;
            }
        }
        InteractiveImageMapNew map = page.getView().findViewById(R.id.mapView);
        // Robolectric does not render frames on its own, so draw is called by hand on this 400 by
        // 400 offscreen canvas once the view is visible and laid out; this lets any work tied to
        // drawing run.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        waitFor("the floor plan downloaded and shown", () -> {
            // Each poll advances the paused main looper by 100 ms, so queued download and decode
            // callbacks get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (map.getVisibility() == View.VISIBLE && map.getWidth() > 0) {
                map.draw(canvas);
            }
            return map.isReady();
        });
        // A source width of 800 confirms that the served 800 by 600 image is the one that was
        // decoded.
        assertEquals(800, map.getSWidth());

        // Source point 200,200 is the centre of the pin's square; converting it to view pixels
        // makes the tap land inside the polygon at whatever scale the map has.
        PointF inside = map.sourceToViewCoord(200, 200);
        touch(map, MotionEvent.ACTION_DOWN, inside);
        touch(map, MotionEvent.ACTION_UP, inside);
        // Advancing the looper 400 ms gives delayed tap handling time to run before the name label
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("Acme booth", ((TextView) page.getView().findViewById(R.id.txtName)).getText().toString());
        View seeDetail = page.getView().findViewById(R.id.txtSeeDetail);
        assertEquals(View.VISIBLE, seeDetail.getVisibility());
        // The click must start the exhibitor detail with extra_id 5, which is the pin's row_id.
        seeDetail.performClick();
        ExhibitorDetailActivity detail = next(screen, ExhibitorDetailActivity.class);
        assertEquals(5L, detail.getIntent().getLongExtra("extra_id", 0));
    }
}
