/*
 * Zoomable, pannable image view that overlays tappable polygon areas loaded from a MapDAO cursor.
 * loadMap turns each row into a PolyArea keyed by pin id, holding parsed source-image points, a
 * centroid and a pin bitmap; the bitmap starts as the default pin and is replaced once Volley
 * delivers the remote icon. A single tap first hits pin bubbles drawn on focused areas in view
 * coordinates, then polygon containment in source coordinates, and the outcome goes to
 * OnImageMapClickedHandler. onDraw fills focused polygons and draws their pin above the centroid,
 * converting source points to view points every frame. The focused flags are shared state between
 * tap handling, centerAndShowArea and drawing.
 */
package com.ralnevel.android.eventedge.maps;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.android.volley.cache.SimpleImageLoader;
import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;
import java.util.List;

public class InteractiveImageMapNew extends SubsamplingScaleImageView {

    OnImageMapClickedHandler onImageMapClickedHandler;
    /**
     * Keyed by pin id; valueAt iterates in ascending key order, which decides which overlapping
     * polygon wins a tap.
     */
    SparseArray<PolyArea> polyAreas = new SparseArray();
    PolygonDrawer polygonDrawer;

    Context context;
    /**
     * Decoded from resources in init; setMapPinBitmap affects only areas loaded afterwards and
     * later load-error fallbacks.
     */
    Bitmap mapPinBitmap;
    private String mapPinImageBaseUrl;
    /**
     * Pixel bound passed as both the maximum width and height for downloaded pin icons.
     */
    int maxPinSize;

          public void setMapPinBitmap(Bitmap mapPinBitmap) {
              this.mapPinBitmap = mapPinBitmap;
          }

    public interface OnImageMapClickedHandler {
        void onImageMapClicked(int pinId);
        void onBubbleClicked(int pinId);
        void onPinClicked(int pinId);
        void onMissedClicked();
    }

    /**
     * Only one handler is held; a later call replaces the earlier one.
     */
    public void addOnImageMapClickedHandler(OnImageMapClickedHandler onImageMapClickedHandler) {
        this.onImageMapClickedHandler = onImageMapClickedHandler;
    }

    public InteractiveImageMapNew(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public InteractiveImageMapNew(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        init();
    }

    /**
     * Existing areas are cleared first, so a failed or empty query leaves no areas; an exception
     * stops reading the remaining rows, and the cursor is closed in finally.
     */
    public void loadMap(Bundle bundle){
        polyAreas.clear();
        Cursor cursor = null;
        try {
                 cursor = MapDAO.getMapPinsWithCoordinates(bundle);
                 if (cursor != null && cursor.moveToFirst()) {
                     do {
                         // Reads column 0 as the id, 1 as the comma-separated coordinates and 6 as
                         // the outline colour; column 3 holds the pin icon path.
                         PolyArea area = new PolyArea(cursor.getInt(0), cursor.getString(1), cursor.getString(6));
                         // Only areas with parsed points are stored, keyed by id so a repeated id
                         // replaces the earlier area.
                         if(area.polyPoints != null && area.polyPoints.size() > 0){
                             loadPinImage(area, cursor.getString(3));
                             polyAreas.put(area.id, area);
                         }
                     } while (cursor.moveToNext());
                 }
        } catch (Exception e) {
            System.out.println(e);
        } finally {
                 DatabaseUtil.closeResource(null, cursor);
             }

    }

    private void loadPinImage(final PolyArea polyArea, String url){
    // Gives the area a bitmap at once so drawing and checkPin have one while the request is
    // pending.
    polyArea.setPinBitmap(mapPinBitmap);
        SimpleImageLoader imageLoader = EventEdgeApplication.mImageLoader;
        // The row holds a path relative to the pin icon base URL built in init.
        url = mapPinImageBaseUrl + url;

        ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                // Volley's ImageLoader can first respond with a null bitmap while the request is
                // in flight; the default pin stays until a later response carries the image.
                if (container.getBitmap() != null) {
                    polyArea.setPinBitmap(container.getBitmap());
                }
                System.out.println("url: " + container.getRequestUrl());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                polyArea.setPinBitmap(mapPinBitmap);
            }
        };
        // The icon is scaled down to fit within maxPinSize on both sides.
        imageLoader.get(url, listener, maxPinSize, maxPinSize);
    }

    public void setImageBitmap(Bitmap bitmap){
        this.setImage(ImageSource.bitmap(bitmap));
        this.invalidate();
    }

    /**
     * Keeps the current zoom and pans the centroid to the middle over 750 ms; other areas keep
     * their focus, so more than one area can end up focused.
     */
    public void centerAndShowArea(int pinId){
        PolyArea polyArea = polyAreas.get(pinId);
        // A pinId with no area is ignored; other areas keep their current focus.
        if (polyArea == null) return;
        polyArea.focused = true;
        PointF areaCenter = polyArea.center;
        this.animateScaleAndCenter(getScale(), areaCenter).withDuration(750).start();
    }

    /**
     * Returns false after reporting onPinClicked when the tap falls inside the pin bubble of a
     * focused area, and true otherwise. The bubble has its bottom centre on the centroid, as
     * drawn: centroid at view (200,300) with a 40x60 pin gives the rect 180..220 by 240..300.
     */
    private boolean checkPin(Point viewPoint){
        for (int i = 0; i < polyAreas.size(); i++) {
            PolyArea polyArea = polyAreas.valueAt(i);
            PointF polyCenter = sourceToViewCoord(polyArea.center);
            RectF bubbleRect = new RectF(polyCenter.x - polyArea.pinBitmap.getWidth() / 2, polyCenter.y - polyArea.pinBitmap.getHeight(), polyCenter.x + polyArea.pinBitmap.getWidth() / 2, polyCenter.y);

            if(polyArea.focused && bubbleRect.contains(viewPoint.x, viewPoint.y)){
                if(onImageMapClickedHandler != null) {
                    onImageMapClickedHandler.onPinClicked(polyArea.id);
                }
                return false;
            }
        }
        return true;
    }

    private void init(){
        // Pin paths from the cursor are appended to this base in loadPinImage.
        mapPinImageBaseUrl = UrlUtil.EE_BASE_URL  + context.getString(R.string.url_map_pin_icon);
        maxPinSize = getResources().getDimensionPixelSize(R.dimen.map_pin_size);
        mapPinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin);
        polygonDrawer = new PolygonDrawer(context);
        setListener();
    }

    private void setListener(){
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            //perform single tap
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (isReady()) {
                    // Polygons are stored in source-image pixels, so the polygon test uses the
                    // converted point, while the pin test uses raw view coordinates.
                    PointF sPoint = viewToSourceCoord(e.getX(), e.getY());
                    Point point = new Point(sPoint.x, sPoint.y);
                    boolean pass = checkPin(new Point(e.getX(), e.getY()));
                    if(pass) {
                        // Every area is visited: the first one containing the point gets focus,
                        // centering and the callback, and since pass then turns false, every later
                        // area is unfocused, as is every area visited before the hit.
                        for (int i = 0; i < polyAreas.size(); i++) {
                            PolyArea polyArea = polyAreas.valueAt(i);
                                if (polyArea.isInArea(point) && pass) {
                                    PointF areaCenter = polyArea.center;
                                    float max = getMaxScale();
                                    float min = getMinScale();
                                    float scale = getScale();
                                    animateScaleAndCenter(scale, areaCenter).withDuration(750).start();

                                    pass = false;
                                    polyArea.focused = true;
                                    if (onImageMapClickedHandler != null) {
                                        onImageMapClickedHandler.onImageMapClicked(polyArea.id);
                                    }
                                } else {
                                    polyArea.focused = false;
                                }

                        }
                    }
                    // Still true only when no pin or polygon was hit; the loop has then unfocused
                    // every area, and invalidate redraws without highlights.
                    if(pass) {
                        if (onImageMapClickedHandler != null) {
                            onImageMapClickedHandler.onMissedClicked();
                        }
                        invalidate();
                    }
                } else {
                    Toast.makeText( context, "Single tap: Image not ready", Toast.LENGTH_SHORT ).show();
                }
                // The tap is always reported as consumed, even when the image is not ready.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }

            public void onLongPress(MotionEvent e){
            }

        });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Source-to-view conversion needs a loaded image, so nothing is overlaid before then.
        if(!isReady())
            return;
        polygonDrawer.drawPolygons(canvas, polyAreas);
    }

    /**
     * Its Paint objects are reused across frames and areas; an area's outline colour changes them
     * and also carries over to later areas that have no colour of their own.
     */
    class PolygonDrawer {

        private Paint paintOutline;
        private Paint paintFill;
        private Paint paintRect;

        Context context;

        PolygonDrawer(Context context) {
            this.context = context;
            paintOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintOutline.setColor(Color.parseColor("#55000000"));
            paintOutline.setStyle(Paint.Style.STROKE);
            paintOutline.setStrokeWidth(3);

            paintFill = new Paint();
            paintFill.setStyle(Paint.Style.FILL);
            paintFill.setColor(Color.parseColor("#33FF0000"));

            paintRect = new Paint();
            paintRect.setStyle(Paint.Style.FILL);
            paintRect.setColor(Color.parseColor("#55AF4000"));
        }

        void drawPolygons( Canvas canvas, SparseArray<PolyArea> polyAreas ){
            for (int i = 0; i < polyAreas.size(); i++) {
                try {
                    PolyArea polyArea = polyAreas.valueAt(i);
                    List<Point> convertedPoints = sourceDrawerToViewCoord(polyArea.polyPoints);
                    // A path needs at least two points; smaller areas are skipped.
                    if(convertedPoints.size() < 2){
                        continue;
                    }
                    if (!TextUtils.isEmpty(polyArea.outlineColor)) {
                        paintOutline.setColor(Color.parseColor(polyArea.outlineColor));
                        paintFill.setColor(Color.parseColor(polyArea.outlineColor));
                        // 0x42 is 66 of 255, so focused fills are about a quarter opaque over the
                        // map.
                        paintFill.setAlpha(0x42);
                    }

                    Path path = new Path();
                    drawPathFromPoints(path, convertedPoints);

                    Polygon.Builder builder = Polygon.Builder();
                    for(Point point: convertedPoints){
                        builder.addVertex(new Point(point.x , point.y ));
                    }

                    // Only focused areas are drawn at all; unfocused areas stay invisible but can
                    // still be tapped.
                    if (polyArea.focused) {
                        canvas.drawPath(path, paintFill);
                        if (polyArea.pinBitmap != null) {
                            RectF rectF = new RectF();
                            path.computeBounds(rectF, false);
                            PointF polyCenter = sourceToViewCoord(polyArea.center);
                            // Same placement as the bubble rect in checkPin, so a tap on the
                            // visible pin hits it.
                            canvas.drawBitmap(polyArea.pinBitmap, polyCenter.x - polyArea.pinBitmap.getWidth() / 2, polyCenter.y - polyArea.pinBitmap.getHeight(), null);
                        }
                    }
                } catch (Exception e){
                    // Caught per area, so a bad colour string, which makes Color.parseColor throw,
                    // skips only that area.
                    e.printStackTrace();
                }
            }
        }


        /**
         * The first lineTo repeats the starting point, and the final lineTo closes the outline
         * back to it.
         */
        private void drawPathFromPoints(Path path, List<Point> points) {
            path.moveTo(points.get(0).x, points.get(0).y);
            for (Point p : points) {
                path.lineTo(p.x, p.y);
            }
        path.lineTo(points.get(0).x, points.get(0).y);
    }

        /**
         * Recomputed on every draw because the view mapping changes with each pan and zoom.
         */
        private List<Point> sourceDrawerToViewCoord(List<Point> polyPoints){
            List<Point> convertedPoints = new ArrayList<>();
            for(Point point: polyPoints){
                PointF dest = new PointF();
                sourceToViewCoord(point.x, point.y, dest);
                convertedPoints.add(new Point(dest.x, dest.y));
            }
            return convertedPoints;
        }
    }

    public class PolyArea {
        private int id;
        private List<Point> polyPoints;
        private Polygon polygon;
        private boolean focused;
        private PointF center;
        private Bitmap pinBitmap;
        private String outlineColor;

        /**
         * The polygon and center are built only when parsing returns a list; loadMap drops areas
         * whose list is null or empty.
         */
        PolyArea(int id, String polyCoords, String outlineColor) {
            this.id = id;
            this.outlineColor = outlineColor;
            this.polyPoints = parseCoordinates(polyCoords);
            if (polyPoints != null) {
                this.polygon = new Polygon.Builder().addPoints(polyPoints).build();
                this.center = centerOfPolygon();
            }
        }

        void setPinBitmap(Bitmap pinBitmap) {
            this.pinBitmap = pinBitmap;
        }

        /**
         * Expects a point in source coordinates, the same space as polyPoints.
         */
        boolean isInArea(Point touchPoint) {
            return polygon.contains(touchPoint);
        }

        /**
         * Shoelace centroid: signedArea sums twice the signed area, hence 3 rather than 6 in the
         * divisor. For the square (0,0),(2,0),(2,2),(0,2), z is 0,4,4,0, signedArea is 8 and
         * centroidX is 24, giving 24/24 = 1, so the center is (1,1). A zero-area shape yields a
         * NaN or infinite center.
         */
        private PointF centerOfPolygon() {
            int n = polyPoints.size();
            float centroidX = 0, centroidY = 0;
            double signedArea = 0.0;
            double z = 0.0;

            // For all vertices 0..N-1
            for (int i = 0; i < n; i++) {
                int j = i + 1;
                if (j == n) {
                    j = 0;
                }

                Point ipoint = polyPoints.get(i);
                Point jpoint = polyPoints.get(j);
                // Do the cross product
                z = ipoint.x * jpoint.y - jpoint.x * ipoint.y;
                signedArea += z;
                centroidX += (ipoint.x + jpoint.x) * z;
                centroidY += (ipoint.y + jpoint.y) * z;
            }

            // Calculate the centroid from the weighted average

            return new PointF((float) (centroidX / (3.0 * signedArea)), (float) (centroidY / (3.0 * signedArea)));

        }

        /**
         * Reads "x,y,x,y" pairs: "10,20,30,40" gives (10,20) and (30,40). A trailing odd value is
         * ignored, and a pair with a non-integer or spaced value is skipped, so "10,a,30,40" gives
         * only (30,40). A null string or a single value returns null.
         */
        private List<Point> parseCoordinates(String coords) {
            try {
                String[] values = coords.split(",");
                if (values.length > 1) {
                    List<Point> points = new ArrayList<>();
                    for (int i = 0; i + 1 < values.length; i += 2) {
                        try {
                            int x = Integer.parseInt(values[i]);
                            int y = Integer.parseInt(values[i + 1]);
                            points.add(new Point(x, y));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return points;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
