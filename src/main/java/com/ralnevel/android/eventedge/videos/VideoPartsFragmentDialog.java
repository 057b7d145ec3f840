/*
 * Shows a dialog listing a video's parts by name; picking one plays that part and closes the
 * dialog. show stores the activity, parts, feature id and title in static fields before showing a
 * new instance, because build and onActivityCreated read those statics rather than arguments.
 * build sets the title, the list layout and a button that only dismisses. onActivityCreated then
 * fills the list from the part names.
 */
package com.ralnevel.android.eventedge.videos;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;

import java.util.ArrayList;

public class VideoPartsFragmentDialog extends SimpleDialogFragment {

	public static String TAG = "VideoPartsFragmentDialog";
	/**
	 * Static, so every instance shares these; a second call to show overwrites the values read by
	 * a dialog that is still open.
	 */
	private static FragmentActivity activity;
	private static ArrayList<VideoPartVO> partList;
	private static int featureId;
	private static String videoTitle;

    public static void show(FragmentActivity activity,
                            ArrayList<VideoPartVO> plist, int fId, String videoTitle) {
        VideoPartsFragmentDialog.activity = activity;
        partList = plist;
        featureId = fId;
        VideoPartsFragmentDialog.videoTitle = videoTitle;
        // Uses the stored activity's support fragment manager under TAG.
        new VideoPartsFragmentDialog().show(
                VideoPartsFragmentDialog.activity.getSupportFragmentManager(),
                TAG);
    }

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {

        builder.setTitle(videoTitle);
        // The ListView inside this layout is looked up later through getView in onActivityCreated,
        // once the view exists.
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.videoparts_list_fragment, null);
        builder.setView(v);
        
        // The button does nothing but close the dialog.
        builder.setPositiveButton(
                AppStringsDAO.getAppString(getActivity(), 1000),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dismiss();
                    }
                });
        return builder;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A dialog that Android restores in a new process finds the static parts empty, so it
		// closes.
		if (partList == null) {
			dismiss();
			return;
		}
		// Names are kept in the same order as partList, so a clicked position indexes both.
		String[] popupSource = new String[partList.size()];
		for (int i = 0; i < partList.size(); i++) {
			popupSource[i] = partList.get(i).getPartName();
		}
		ListView listView = (ListView) getView().findViewById(R.id.listview);
		listView.setAdapter(new popupAdapter(getActivity(), popupSource));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The screen image comes from the picked part.
				VideoListActivity.playVideo(getActivity(), partList.get(position).getPartName(),
						partList.get(position).getVideoURL(), featureId,partList.get(position).getScreen());
				dismiss();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the activity reference is cleared; the parts, feature id and title keep their
		// values until the next call to show.
		activity = null;
	}

	/**
	 * Shows each part name in the txtvalue view of video_part_sorting_item.
	 */
	public class popupAdapter extends ArrayAdapter<String> {
		String[] source;
		Context context;
		LayoutInflater inflater;

		public popupAdapter(Context context, String[] objects) {
			super(context, R.layout.video_part_sorting_item, objects);
			this.context = context;
			this.source = objects;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and only their text is replaced.
			if (convertView == null) {
				convertView = this.inflater.inflate(
						R.layout.video_part_sorting_item, null);
			}
			TextView txtView = ((TextView) convertView.findViewById(R.id.txtvalue));
			txtView.setText(this.source[position]);
			return convertView;
		}
	}
}
