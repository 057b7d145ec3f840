/*
 * Builds the custom popup that a Google Map shows for a tapped marker. One view is inflated at
 * construction and refilled on every call to getInfoWindow. render looks up the pin detail from
 * the marker's integer tag and fills the title, description and link text. It tints the background
 * with the pin's outline colour and starts an asynchronous icon load. When the icon arrives later,
 * render re-shows the window so the map redraws it.
 */
package com.ralnevel.android.eventedge.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.Objects;

class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final Context context;
    private View mContents;
    private String imageUrl;
    private String seeDetails;

    CustomInfoWindowAdapter(Context _context, LayoutInflater layoutInflater) {

        this.context = _context;
        // Inflated once with no parent and shared by all markers, so render must reset every field
        // it touches; otherwise values from the previously shown marker would leak through.
        mContents = layoutInflater.inflate(R.layout.map_info_window, null);
        this.imageUrl = UrlUtil.EE_BASE_URL +
                _context.getString(R.string.url_map_popup_icon);
        // Resolved once here and reused as the default link text for every marker.
        this.seeDetails = AppStringsDAO.getAppString(_context, 1280);
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Because getInfoWindow always returns a view, the map uses that whole window and never
        // needs these default-frame contents.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        render(marker);
        return mContents;
    }

    private void render(final Marker marker) {
        final RoundedImageView ivPopup = mContents.findViewById(R.id.ivPopup);
        final CustomTextView txtTitle = mContents.findViewById(R.id.txtTitle);
        final CustomTextView txtDesc = mContents.findViewById(R.id.txtDesc);
        final View mainContentView = mContents.findViewById(R.id.mainContent);
        TextView txtSeeDetail = mContents.findViewById(R.id.txtSeeDetail);
        // The marker tag must be set and parse as an int; a missing tag throws
        // NullPointerException and a non-numeric one throws NumberFormatException.
        final MapPinDetailVO mapPinDetailVO = MapDAO.getMapPinDetail(
                Integer.parseInt(Objects.requireNonNull(marker.getTag()).toString()));

        // An unknown pin still gets a window, but it is blank, grey and has the default image.
        if (mapPinDetailVO == null){
            txtTitle.setText("");
            txtDesc.setVisibility(View.GONE);
            txtSeeDetail.setVisibility(View.GONE);
            DrawableCompat.setTint(mainContentView.getBackground(), Color.LTGRAY);
            ivPopup.setImageResource(R.drawable.map_popup_img_default);
            return;
        }
        txtTitle.setText(mapPinDetailVO.getTitle());

        if (!TextUtils.isEmpty(mapPinDetailVO.getDescription())) {
            txtDesc.setText(mapPinDetailVO.getDescription());
            txtDesc.setVisibility(View.VISIBLE);
        } else {
            txtDesc.setVisibility(View.GONE);
        }

        // Shown by default; the feature branches below may replace the text or hide it again.
        txtSeeDetail.setVisibility(View.VISIBLE);
        txtSeeDetail.setText(seeDetails);
        // Feature id selects the linked module: -1 plain location, 1 schedules, 8 exhibitors
        if (mapPinDetailVO.getFeatureId() == -1) {
            txtSeeDetail.setText(AppStringsDAO.getAppString(context, 1281));
        } else if (mapPinDetailVO.getFeatureId() == 1) {
            // For example, a count of 3 replaces the pin's own description with the app string,
            // where "%1$@#" becomes "3"; a count of 0 hides both lines.
            int agendaTiming = ScheduleDAO.getAgendaCountByLocId(mapPinDetailVO.getRowId());
            if (agendaTiming > 0) {
                txtDesc.setText(AppStringsDAO.getAppString(context, 1389)
                        .replace("%1$@#", String.valueOf(agendaTiming)));
                txtDesc.setVisibility(View.VISIBLE);
            } else {
                txtSeeDetail.setVisibility(View.GONE);
                txtDesc.setVisibility(View.GONE);
            }
        } else if (mapPinDetailVO.getFeatureId() == 8) {
            // The link stays visible only if a matching exhibitor row exists for this row id.
            if (! ModuleUtil.checkDetailExist("event_exhibitors", "exhibitor_id",
                    mapPinDetailVO.getRowId(), 8)){
                txtSeeDetail.setVisibility(View.GONE);
            }
        } else {
            txtSeeDetail.setVisibility(View.GONE);
        }
        // Light grey is used when the pin's colour cannot be parsed.
        int outlineColor = GraphicsUtil.parseColor(mapPinDetailVO.getOutlineColor(), Color.LTGRAY);
        DrawableCompat.setTint(mainContentView.getBackground(), outlineColor);

        // Reset before loading so an earlier marker's icon is not shown while the new one
        // downloads.
        ivPopup.setImageResource(R.drawable.map_popup_img_default);

        // Using Volley's image loader
        EventEdgeApplication.mImageLoader.get(imageUrl + mapPinDetailVO.getIcon(),
                new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response,
                                           boolean arg1) {
                        // An immediate response can carry a null bitmap on a cache miss; the later
                        // network response then supplies it.
                        Bitmap bmp = response.getBitmap();
                        if (bmp != null) {
                            ivPopup.setImageBitmap(bmp);
                            // Re-show the window so the loaded image is drawn; an immediate
                            // (cached) response is already set before the view is returned
                            if (!arg1 && marker != null && marker.isInfoWindowShown()) {
                                marker.hideInfoWindow();
                                marker.showInfoWindow();
                            }
                        }
                    }

                    // On failure the default image set before the load stays in place.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
    }
}
