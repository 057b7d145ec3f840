/*
 * Builds the scrolling info tab of an exhibitor detail screen: it loads one exhibitor by the id in
 * its arguments and appends one section after another to a vertical layout inside a ScrollView.
 * onCreateView keeps the inflater, then onActivityCreated reads the arguments, loads the record,
 * finds the views and builds the sections, in that order, because each step uses fields set by the
 * one before. Video, materials, survey and custom-field sections are child fragments placed into
 * containers created here with fixed ids. When the host activity is a FragmentScrollListner, a
 * placeholder is added at the top for the shared header, every scroll change is reported with this
 * tab's position, and adjustScroll moves the scroll offset when the host asks.
 */
package com.ralnevel.android.eventedge.exhibitor;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.maps.InteractiveMapActivity;
import com.ralnevel.android.eventedge.materials.MaterialConnectedFragment;
import com.ralnevel.android.eventedge.materials.MaterialsDAO;
import com.ralnevel.android.eventedge.schedule.CustomFieldsFragment;
import com.ralnevel.android.eventedge.schedule.LableValue;
import com.ralnevel.android.eventedge.survey.ConnectedSurveyFragment;
import com.ralnevel.android.eventedge.survey.SurveyDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.videos.VideoFragment;
import com.ralnevel.android.eventedge.videos.VideosDAO;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.InfoActionbaleView;
import com.ralnevel.android.ui.parallax.FragmentScrollListner;
import com.ralnevel.android.ui.parallax.ScrollableHeaderFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * This is one of the tabs in the detail page of exhibitor
 * holds info about the exhibitor.
 */
public class ExhibitorDetailInfoFragment extends BaseFragment implements
		ViewTreeObserver.OnScrollChangedListener, ScrollableHeaderFragment {

	/**
	 * Kept from onCreateView so that the section builders, which run later from onActivityCreated,
	 * can inflate their rows.
	 */
	private LayoutInflater inflater;

	/**
	 * Stays 0 when the arguments have no "extra_id" entry; the same id is passed to every DAO
	 * lookup and child fragment.
	 */
	private long exhibitorID;
	private ExhibitorVO exhibitorVO;

	private LinearLayout infoLayout;
	private View view;
	private ExhibitorDetailActivity activity;
	/**
	 * Picks the address section: clickable map locations when true, otherwise the plain
	 * location-name text.
	 */
	private boolean isInteractiveMap;
	/**
	 * Ensures the contact header bar is inflated at most once per build, before the first
	 * non-empty contact row.
	 */
	private boolean isContactHeaderAdded = false;
	private int padding;
	private FragmentScrollListner mFragmentScrollListner;
	private int mTabPosition;
	/**
	 * Top padding of the header placeholder, so the first section starts below the host's header
	 * rather than under it.
	 */
	private int extraPlaceHolderHeight;
	private ScrollView scrollView;

	/**
	 * Module id read from the loaded exhibitor; it stays 0 when no exhibitor is found and is
	 * passed to the video, materials, survey and custom-field lookups.
	 */
	private int featureId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		// Inflated without a parent; the fragment framework attaches the returned view to the
		// container itself.
		return inflater.inflate(R.layout.info_tab_content, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (ExhibitorDetailActivity) getActivity();
		// getIntentArguments must run before init, because init loads the exhibitor by the id it
		// reads, and findAllViews needs the placeholder height before it builds the placeholder.
		getIntentArguments();
		init();
		findAllViews();
		setAllVews();
	}

	private void getIntentArguments() {
		Bundle intent = getArguments();
		if (intent != null) {
			if (intent.containsKey("extra_id")) {
				exhibitorID = intent.getLong("extra_id", -1);
			}
			if (intent.containsKey("interactiveMap")) {
				isInteractiveMap = intent
						.getBoolean("interactiveMap");
			}

			if (intent.containsKey("extra_tab_position")) {
				mTabPosition = intent
						.getInt("extra_tab_position");
			}

			// Read even when the key is missing, in which case the header_height dimension is used
			// as the placeholder height.
			extraPlaceHolderHeight = intent.getInt(
					"place_holder_height", getResources()
							.getDimensionPixelSize(R.dimen.header_height));
		}

	}

	private void init() {
		// The exhibitor may be null, for example for an unknown id; setAllVews then adds no
		// sections and the tab stays empty apart from the placeholder.
		exhibitorVO = ExhibitorDAO.getExhibitorVO(exhibitorID);
		padding = getResources().getDimensionPixelSize(
				R.dimen.default_view_padding);
		if (exhibitorVO != null) {
			featureId = exhibitorVO.getFeatureId();
		}
	}

	private void findAllViews() {
		view = getView();
		// getView is non-null here because onCreateView has already returned the inflated layout.
		infoLayout = view.findViewById(R.id.infoLayout);
		scrollView=view.findViewById(R.id.inforScrollView);

		// The placeholder is added before any section, so it is always the first child of
		// infoLayout and pushes all content down by the header height.
		if (getActivity() instanceof FragmentScrollListner) {
			mFragmentScrollListner = (FragmentScrollListner) getActivity();
			scrollView.getViewTreeObserver()
					.addOnScrollChangedListener(this);

			View placeHolder=View.inflate(getActivity(), R.layout.view_header_placeholder, null);
			placeHolder.setPadding(0, extraPlaceHolderHeight, 0, 0);
			infoLayout.addView(placeHolder);
		}
	}

	/**
	 * The call order below is the on-screen order: address, categories, video, materials, survey,
	 * description, then custom fields and contact rows.
	 */
	private void setAllVews() {
		if (exhibitorVO != null) {
			featureId = exhibitorVO.getFeatureId();
			setAddress();
			setCategory();
			setVideo();
			setMaterials();
			setSurvey();
			setDescription();
			setGroupedFields();
		}
	}

	private void setGroupedFields() {
		// Reset so that a rebuild adds its own contact header instead of assuming an earlier one
		// is still present.
		isContactHeaderAdded = false;
		setCustomField();
		// Each contact row is added only when its value is non-empty. Example: an empty email and
		// a set phone give the header bar followed by a single phone row.
		addInfoView(exhibitorVO.getEmail(), "2",
				exhibitorVO.getEmail());
		addInfoView(exhibitorVO.getPhoneNo(), "3",
				exhibitorVO.getPhoneNo());
		addInfoView(exhibitorVO.getFacebook_url(), "15",
				exhibitorVO.getFacebook_url());
		addInfoView(exhibitorVO.getTwitter_tag(), "17",
				exhibitorVO.getTwitter_tag());
		addInfoView(exhibitorVO.getLinkedin_url(), "16",
				exhibitorVO.getLinkedin_url());
		addInfoView(exhibitorVO.getWebsite(), "4",
				exhibitorVO.getWebsite());
	}

	/**
	 * title decides whether a row appears at all, type selects the kind of row InfoActionbaleView
	 * builds, and data is the value that row acts on.
	 */
	private void addInfoView(String title, String type, String data) {
		if (TextUtils.isEmpty(title))
			return;
		// isContactHeaderAdded is reset in setGroupedFields(), so each rebuilt layout gets its own
		// header.
		if (!isContactHeaderAdded) {
			View headerView = inflater.inflate(R.layout.info_header_bar, null);
			CustomTextView txtHeader = headerView
					.findViewById(R.id.txtLabel);
			txtHeader.setText(AppStringsDAO.getAppString(getActivity(),
					1100));
			infoLayout.addView(headerView);
			isContactHeaderAdded = true;
		}
		View view = InfoActionbaleView.getActionbaleView(activity, title, type, data,
				CommonsDAO.getModuleNameByFeature(featureId));
		infoLayout.addView(view);
	}

	private void setVideo() {

		// The section is skipped entirely unless the app-wide feature check passes, before any
		// per-exhibitor lookup runs.
		if (!CommonsDAO.hasFeature(6)) {
			return;
		}

		if (VideosDAO.isVideoAvailableForModule(exhibitorID, featureId)) {
			FragmentTransaction ft;
			LinearLayout videoFL = new LinearLayout(activity);
			LinearLayout.LayoutParams videoFLParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The container gets id 1 so that the replace below can find it. The container is
			// added to infoLayout only after commit, which works because commit runs the
			// transaction later, once the container is in the view hierarchy.
			videoFL.setId(1);

			Bundle args = new Bundle();
			args.putLong("id", exhibitorID);
			args.putInt("module", featureId);

			VideoFragment videoFragment = new VideoFragment();
			videoFragment.setArguments(args);
			ft = getChildFragmentManager().beginTransaction();
			ft.replace(1, videoFragment);

			ft.commit();

			videoFL.setPadding(0, 0, padding, padding);

			infoLayout.addView(videoFL, videoFLParams);
		}
	}

	private void setCategory() {
		ArrayList<LableValue> categories = exhibitorVO.getCategories();
		if (categories != null && categories.size() > 0) {
			View view_category = inflater.inflate(R.layout.info_text_item, null);
			TextView title = view_category.findViewById(R.id.txt_title);
			title.setText(AppStringsDAO.getAppString(activity,
					1010));
			TextView content = view_category.findViewById(R.id.txt_detail);
			content.setVisibility(View.GONE);

			LinearLayout mainLayout = view_category
					.findViewById(R.id.mainLayout);
			// Null entries are skipped; each non-null category becomes one text row inside the
			// item's mainLayout.
			for (int i = 0; i < categories.size(); i++) {
				LableValue category = categories.get(i);
				TextView txt = (TextView) inflater.inflate(R.layout.text_item,
						null);
				if (category != null) {
					txt.setText(category.getLable());
					mainLayout.addView(txt);
				}
			}

			// Padding is applied only on the right and bottom, which spaces the sections
			// vertically.
			view_category.setPadding(0, 0, padding, padding);
			infoLayout.addView(view_category);
		}
	}

	private void setDescription() {
		if (exhibitorVO.getDescription() != null
				&& exhibitorVO.getDescription().length() > 0) {
			View description_View = inflater.inflate(R.layout.info_text_item,
					null);

			TextView tvDesc = description_View.findViewById(R.id.txt_title);
			tvDesc.setText(AppStringsDAO.getAppString(activity,
					1099));

			TextView description = description_View
					.findViewById(R.id.txt_detail);
			description.setText(exhibitorVO.getDescription());

			description_View.setPadding(0, 0, padding, padding);
			infoLayout.addView(description_View);
		}
	}

	private void setCustomField() {
		FragmentTransaction ft;
		LinearLayout frameLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams f = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The container borrows an existing resource id, which the replace below uses to place the
		// custom-fields fragment.
		frameLayout.setId(R.id.abs__action_bar_container);

		int margin = getResources().getDimensionPixelSize(
				R.dimen.default_view_padding);
		// A right margin is used here, where the other sections use padding, and no bottom spacing
		// is set.
		f.setMargins(0, 0, margin, 0);

		CustomFieldsFragment frgCustomField = CustomFieldsFragment
				.getCustomFieldsFragment(featureId, String.valueOf(exhibitorID));
		ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.abs__action_bar_container, frgCustomField);
		ft.commit();
		infoLayout.addView(frameLayout, f);
	}

	private void setAddress() {

		if (isInteractiveMap) {
			addLocations();
		} else {
			addAddress();
		}

	}

	private void setMaterials() {

		if (!CommonsDAO.hasFeature(11)) {
			return;
		}

		if (MaterialsDAO.isMaterialAvailableForModule(exhibitorID, featureId)) {
			FragmentTransaction ft;
			LinearLayout frameLayout = new LinearLayout(activity);
			LinearLayout.LayoutParams f = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The container borrows an id from a library's resources so that the materials
			// fragment has a distinct container to replace into.
			frameLayout.setId(com.avast.android.dialogs.R.id.homeAsUp);

			Bundle args = new Bundle();
			args.putLong("id", exhibitorID);
			args.putInt("module", featureId);

			MaterialConnectedFragment materialFragment = new MaterialConnectedFragment();
			materialFragment.setArguments(args);
			ft = getChildFragmentManager().beginTransaction();
			ft.replace(com.avast.android.dialogs.R.id.homeAsUp, materialFragment);
			ft.commit();
			frameLayout.setPadding(0, 0, padding, padding);

			infoLayout.addView(frameLayout, f);
		}

	}

	private void setSurvey() {

		if (!CommonsDAO.hasFeature(12)) {
			return;
		}

		if (SurveyDAO.isSurveyAvailableForModule(exhibitorID, featureId)) {
			FragmentTransaction ft;
			LinearLayout frameLayout = new LinearLayout(activity);
			LinearLayout.LayoutParams f = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The survey container uses its own resource id so that it does not clash with the
			// custom-fields container.
			frameLayout.setId(R.id.abs__action_bar);
			ConnectedSurveyFragment surveyFrg = ConnectedSurveyFragment
					.newIntance(featureId, exhibitorID);
			ft = getChildFragmentManager().beginTransaction();
			// The tag lets the survey fragment be found again through the child fragment manager.
			ft.replace(R.id.abs__action_bar, surveyFrg,
					ConnectedSurveyFragment.TAG);
			ft.commit();
			frameLayout.setPadding(0, 0, padding, padding);

			infoLayout.addView(frameLayout, f);
		}

	}

	/**
	 * Returns the location name, or an empty string when it is null or empty, so callers never
	 * receive null.
	 */
	private String getLocationAndVenuAddress() {
		String address = "";
		if ((exhibitorVO.getLocationName() != null && exhibitorVO
				.getLocationName().length() > 0)) {
			address += exhibitorVO.getLocationName();
		}
		return address;
	}

	private void addAddress() {
		String address = getLocationAndVenuAddress();
		// An empty address adds no section.
		if (address.length() > 0) {
			View view_address = inflater.inflate(R.layout.info_text_item, null);
			TextView address_title = view_address.findViewById(R.id.txt_title);
			address_title.setText(AppStringsDAO.getAppString(activity,
					1047));
			TextView address_detail = view_address
					.findViewById(R.id.txt_detail);
			address_detail.setText(address);

			view_address.setPadding(0, 0, padding, padding);
			infoLayout.addView(view_address);
		}
	}

	private void addLocations() {

		List<ExhibitorVO.Location> locs = exhibitorVO.getLocations();
		if (locs != null && locs.size() > 0) {
			View view_address = inflater.inflate(R.layout.info_text_item, null);
			LinearLayout mainLayout = view_address
					.findViewById(R.id.mainLayout);
			// Vertical holder for one clickable row per location, added under the title inside the
			// item's mainLayout.
			LinearLayout lay = new LinearLayout(activity);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lay.setOrientation(LinearLayout.VERTICAL);
			lay.setLayoutParams(params);
			view_address.setPadding(0, 0, padding, padding);
			CustomTextView address_title = view_address
					.findViewById(R.id.txt_title);
			address_title.setText(AppStringsDAO.getAppString(activity,
					1047));

			TextView address_detail = view_address
					.findViewById(R.id.txt_detail);
			// The single detail text is hidden because the location rows below take its place.
			address_detail.setVisibility(View.GONE);
			for (int i = 0; i < locs.size(); i++) {
				final ExhibitorVO.Location loc = locs.get(i);
				View locView = inflater.inflate(R.layout.info_iconable_item,
						null);
				TextView text = locView.findViewById(R.id.txt_title);
				// The row text joins map and booth, for example map "Hall A" and booth "B12" give
				// "Hall A - B12".
				SpannableString ss = new SpannableString(loc.getMapName()
						+ " - " + loc.getBoothName());
				text.setText(ss);
				text.setTextColor(ContextCompat.getColor(activity,R.color.auto_link_color));
				ImageView imgView = locView.findViewById(com.onesignal.R.id.icon);
				imgView.setImageResource(R.drawable.icon_map_indicator);

				// The location is stored on the row so that the click handler reads the tapped
				// row's own location from the view.
				locView.setTag(loc);
				locView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ExhibitorVO.Location location = (ExhibitorVO.Location) v.getTag();
						Intent intent = new Intent();
						// A location flagged with 1 opens ExhibitorMapActivity with its feature
						// id; any other value opens InteractiveMapActivity with its
						// interactive-map feature id.
						if (location.getShowInExhibitor() == 1) {
							intent.setClass(activity,
									ExhibitorMapActivity.class);
							intent.putExtra("extra_feature_id",
									location.getFeatureId());
						} else {
							intent.setClass(activity,
									InteractiveMapActivity.class);
							intent.putExtra("extra_feature_id",
									location.getFeatureIdForInteractiveMap());
						}
						intent.putExtra("arg_current_tab", 1);
						// Integer.parseInt requires the booth and map ids to be decimal integer
						// strings.
						intent.putExtra("mapPinId", Integer.parseInt(location.getBoothID()));
						intent.putExtra("mapId", Integer.parseInt(location.getMapID()));
						intent.putExtra("showBack", true);
						startActivity(intent);
					}
				});
				lay.addView(locView);
			}
			lay.setPadding(0, 0, padding, padding);
			mainLayout.addView(lay);
			infoLayout.addView(view_address);
		}
	}

	@Override
	public void adjustScroll(int scrollHeight, int headerHeight) {
		if (scrollView == null) {
			return;
		}
		// Sets the scroll position from headerHeight alone, as the host requests when it adjusts
		// this tab.
		scrollView.setScrollY(-headerHeight);
	}

	@Override
	public void onScrollChanged() {
		if (mFragmentScrollListner != null) {
			// Reports the current vertical offset and this tab's position so the host can move its
			// shared header; the first and last arguments are always null and 0.
			mFragmentScrollListner.onScroll(null,
					scrollView.getScrollY(), mTabPosition,0);
		}
	}

	@Override
	public void onDestroyView() {
		// The listener is removed only while the observer is alive, since calling it on a dead
		// ViewTreeObserver throws, and removal stops scroll callbacks after the view is gone.
		if (scrollView != null && scrollView.getViewTreeObserver().isAlive()) {
			scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
		}
		super.onDestroyView();
	}

}
