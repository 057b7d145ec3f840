/*
 * Supplies the grid cells from a JSONArray of photo objects that the fragment swaps in with
 * setList and reads back with getList. Each cell's image height is a third of the screen width,
 * and its thumbnail is loaded by the application's image loader from the thumbs URL plus the
 * photo's "image" value, or shows a gray placeholder when that value is empty. For type 1 each
 * cell shows a remove icon whose click passes that photo's "photo_id" to
 * AllPhotosFragment.removePhoto.
 */
package com.ralnevel.android.eventedge.photostream;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.UrlUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridAdapters extends BaseAdapter {

    private JSONArray list;
    private LayoutInflater inflater;
    private String imageUrl;
    /**
     * Screen width in pixels, taken once in the constructor and used for the cell height.
     */
    private int width;
    private Drawable placeHolder;
    /**
     * Reused by every getView call; it only holds the current cell's "image" value.
     */
    private String image;
    private AllPhotosFragment callback;
    private int type;

    public GridAdapters(Context context, JSONArray list, int type, AllPhotosFragment callback) {
        this.callback = callback;
        this.list = list;
        this.type = type;
        inflater = LayoutInflater.from(context);
        imageUrl = UrlUtil.EE_BASE_URL + context.getString(R.string.url_photostream_thumbs);
        placeHolder = context.getResources().getDrawable(R.drawable.shape_flat_gray_light);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
    }

    public JSONArray getList() {
        return list;
    }

    public void setList(JSONArray list) {
        // The array is kept as given, so later changes to it by the fragment show up here.
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.length();
    }

    @Override
    public Object getItem(int position) {
        return list.opt(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the photo's "photo_id", or 0 when it is absent.
        return ((JSONObject) list.opt(position)).optLong("photo_id");
    }

    class ViewHolder {
        private ImageView imageView, imgCancel;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        final ViewHolder holder;

        // New cells cache their two image views in a ViewHolder tag; recycled cells reuse it.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.photostream_grid_item, null);
            holder.imageView = (ImageView) view.findViewById(R.id.imageView);
            holder.imgCancel = (ImageView) view.findViewById(R.id.imageCancel);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Example: a 1080-pixel-wide screen gives each image a height of 360 pixels.
        holder.imageView.getLayoutParams().height = width / 3;

        if (type == 1) {
            holder.imgCancel.setVisibility(View.VISIBLE);
            // The position is stored on the icon so the shared listener knows which photo was
            // tapped.
            holder.imgCancel.setTag(position);
            holder.imgCancel.setOnClickListener(clickListener);
        } else{
            holder.imgCancel.setVisibility(View.GONE);
        }

        image = ((JSONObject) list.opt(position)).optString("image");

        if (!TextUtils.isEmpty(image)) {
            EventEdgeApplication.mImageLoader.get(imageUrl+image, holder.imageView, placeHolder);
        } else {
            holder.imageView.setImageDrawable(placeHolder);
        }

        return view;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag holds the cell's position in list at the time getView ran.
            int pos = (Integer) view.getTag();
            callback.removePhoto(list.optJSONObject(pos).optString("photo_id"));
        }
    };

}
