/*
 * Shows one pod table's header from a PodVO in the launching intent: title, time, location, table
 * number, and a label taken from event settings. Below the header it adds a PodDetailsListFragment
 * for that table's id. When the fragment's query finishes, it reports the attendee count through
 * setHeading, which writes to the heading view found in onCreate.
 */
package com.ralnevel.android.eventedge.pod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.ui.CustomTextView;

import java.io.Serializable;

/**
 * Pod detail activity lists all the attendee list for particular table
 */
public class PodDetailActivity extends BaseActivity {

	/**
	 * KEY for table vo.
	 */
	public static final String ARG_POD_DETAIL = "arg_pod_detail";

	/**
	 * Stays null when the intent has no extras, and is passed to newInstance as it is.
	 */
	private String tableId;

	private CustomTextView txtHeading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setBackButton();

		setModuleName(AppStringsDAO.getAppString(this, 1016));
		startFlipping();

		/** Inflate layouts */
		inflater = LayoutInflater.from(this);

		View header = inflater.inflate(
				R.layout.pod_detail_main, getMiddleContent());

		// Kept so setHeading can update it later, after the fragment's load finishes.
		txtHeading = (CustomTextView) header.findViewById(R.id.podConnectedcount);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {

			PodVO vo = (PodVO) bundle.getSerializable(ARG_POD_DETAIL);

			((TextView) header.findViewById(R.id.podScheduleTitle))
					.setMaxLines(2);
			((TextView) header.findViewById(R.id.podScheduleTitle))
					.setText(vo.title);

			((TextView) header.findViewById(R.id.podScheduleTime))
					.setText(vo.date);

			((TextView) header.findViewById(R.id.podScheduleLocationName))
					.setText(vo.locaiton);

			((TextView) header.findViewById(R.id.podTableNumber))
					.setText(vo.table);

			// The label text is read from event settings, not from the PodVO.
			String label = EventSettings.getString(
					"pod_title", EventEdgeApplication.EVENT_ID);

			((TextView) header.findViewById(R.id.textPodLabel))
					.setText(label);
			
			this.tableId = vo.tableId;
		}

		PodDetailsListFragment attendee = PodDetailsListFragment
				.newInstance(this.tableId);

		getSupportFragmentManager().beginTransaction()
				.add(androidx.preference.R.id.content, attendee, null).commit();
	}

	@Override
	public void onRightActionButton2Click() {

	}

	@Override
	public void onRightActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onLeftActionButton1Click() {

	}

	/**
	 * Shows the number of attendees connected to the table.
	 * 
	 * @param count
	 *            attendee count
	 */
	public void setHeading(int count) {
		// The app string contains the token %1$@#, and String.replace swaps every occurrence for
		// the count, e.g. 5 attendees give "5".
		txtHeading.setText(AppStringsDAO.getAppString(this, 1385).replace(
				"%1$@#", String.valueOf(count)));
	}

	/**
	 * Carried in the intent extras under ARG_POD_DETAIL, so it must stay Serializable for
	 * Bundle.getSerializable.
	 */
	public static class PodVO implements Serializable {

		/**
		 * A fixed value lets a serialized instance read back under the same class version.
		 */
		private static final long serialVersionUID = 1L;
		public String title;

		public String date;

		public String locaiton;

		public String table;

		public String tableId;
	}
}
