package com.ralnevel.android.eventedge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a new user would, against the stand-in back end with its example event:
 * launcher, event list, login with the PIN the stand-in logged, profile screen, first download, dashboard. Saves a
 * screenshot of each screen under target/screenshots. Run alone: mvn -B test -Dtest=StartTheAppTest
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTheAppTest extends AppTestCase {

    static final String EMAIL = "visitor@example.com";

    @Test
    public void startsFromTheLauncherToTheDashboard() throws Exception {
        DashBoardActivity dashboard = openDashboard(EMAIL, StartTheAppTest::screenshot);
        GridView tiles = dashboard.findViewById(R.id.gridView);
        waitFor("the module tiles", () -> tiles.getCount() > 0);
        screenshot("6_dashboard", dashboard);
    }

    static void screenshot(String name, Activity activity) {
        waitFor("layout", () -> true);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("app.screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
