/*
 * Shows one profile's details as rows built into a vertical LinearLayout from the ProfileVO passed
 * in the fragment arguments. onActivityCreated reads the profile and the event's field settings.
 * setValues then clears the layout and adds, in order, a block of custom admin fields, a contact
 * header with phone and email rows, addresses, and social links. Each of these groups appears only
 * when its field setting exists and is not set to "H". When the host activity implements
 * FragmentScrollListner, scroll positions are forwarded with the tab position so a shared header
 * can follow. reload refetches the profile and rebuilds every row.
 */
package com.ralnevel.android.eventedge.profiles;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.schedule.CustomFieldsFragment;
import com.ralnevel.android.eventedge.social.AdminFieldsVO;
import com.ralnevel.android.eventedge.social.FieldSettingVO;
import com.ralnevel.android.eventedge.social.ProfileContactVO;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileVO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.InfoActionbaleView;
import com.ralnevel.android.ui.MultiSelectSpinner;
import com.ralnevel.android.ui.parallax.FragmentScrollListner;
import com.ralnevel.android.ui.parallax.ScrollableHeaderFragment;

import java.util.ArrayList;

/**
 * Reports its ScrollView position through the scroll listener, and lets the host set that position
 * through ScrollableHeaderFragment.
 */
public class ProfileDetailInforFragment extends BaseFragment implements ViewTreeObserver.OnScrollChangedListener, ScrollableHeaderFragment {

    private ProfileVO profileVO;
    private LinearLayout layout;
    private boolean showEmail;
    private boolean showPhone;
    private boolean showAddress;
    /**
     * Set once the contact header bar is added, so later info rows share one header; setValues
     * resets it when it clears the layout.
     */
    private boolean isContactHeaderAdded = false;
    /**
     * Index of this page among the host's tabs, sent back with every scroll report.
     */
    private int mTabPosition;
    private FragmentScrollListner mFragmentScrollListner;
    /**
     * True when the shown profile id equals the application's current profile id; it lets admin
     * fields show regardless of connection or public flag.
     */
    private boolean isMe;
    private ScrollView scrollView;
    /**
     * Holds the admin custom field rows; it is recreated on every setValues and attached to layout
     * only if at least one row was added.
     */
    private LinearLayout otherLayout;
    /**
     * Full and thumbnail image URL bases, set only when ordered field settings exist, and handed
     * to image custom fields.
     */
    private String imageUrl = null;
    private String imageUrlThumb = null;
    private LayoutInflater inflater;
    /**
     * Field settings of the current event, loaded once in onActivityCreated and searched by
     * getFiledSettingByType, so they must be set before setValues runs.
     */
    private SparseArray<FieldSettingVO> fieldSettings;

    /**
     * Stores the profile as a Serializable under "profile_vo", which onActivityCreated reads back;
     * no tab position is put here, so getInt gives 0 for it unless the caller adds
     * "extra_tab_position".
     */
    public static ProfileDetailInforFragment newInstance(ProfileVO tempVO) {

        final Bundle args = new Bundle();
        args.putSerializable("profile_vo", tempVO);
        final ProfileDetailInforFragment f = new ProfileDetailInforFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // Kept for inflating the contact header and custom field rows after the view exists.
        this.inflater = inflater;
        return inflater.inflate(R.layout.attendee_detail_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        Bundle args = getArguments();
        profileVO = (ProfileVO)args.getSerializable("profile_vo");
        layout = (LinearLayout)getView().findViewById(R.id.contentlayout);
        scrollView = (ScrollView)getView().findViewById(androidx.preference.R.id.scrollView);
        if (profileVO.getProfileId().equals(EventEdgeApplication.PROFILE_ID)) {
            isMe = true;
        }
        final FragmentActivity listener = getActivity();
        // Scroll reporting is wired only when the host activity implements FragmentScrollListner;
        // otherwise mFragmentScrollListner stays null and onScrollChanged does nothing.
        if (listener instanceof FragmentScrollListner) {
            mFragmentScrollListner = (FragmentScrollListner)listener;
            scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
            mTabPosition = args.getInt("extra_tab_position");
        }
        // Must come before setValues, because getFiledSettingByType iterates this array.
        fieldSettings = ProfileDAO.getFieldSettings(EventEdgeApplication.EVENT_ID);
        setValues();
    }

    private void setValues() {
        // Clearing the layout and resetting the header flag lets reload run setValues again
        // without duplicating rows or the contact header.
        if (layout != null) {
            layout.removeAllViews();
            isContactHeaderAdded = false;
        }

        // The hint starts visible on every build, and the checks below hide it for the viewer's
        // own profile, for status "C" or "P", or when the login or contact_swap check fails.
        getView().findViewById(R.id.attendeeConnectionHint).setVisibility(View.VISIBLE);
        String connectionStatus = null;
        if (EventEdgeApplication.PROFILE_ID != null
                && EventEdgeApplication.PROFILE_ID.equals(profileVO.getProfileId())) {
            hideAttendeeOptions();
        } else if (profileVO.getConnectionStatus() != null) {
            connectionStatus = profileVO.getConnectionStatus();
            if (connectionStatus.equals("C")
                    || connectionStatus.equals("P")) {
                hideAttendeeOptions();
            }
        }

        otherLayout = new LinearLayout(getActivity());
        otherLayout.setOrientation(LinearLayout.VERTICAL);
        otherLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        int paddingEighth = getResources().getDimensionPixelSize(R.dimen.default_view_padding);
        otherLayout.setPadding(paddingEighth, 0, paddingEighth, 0);

        //Adding Admin Fields
        ArrayList<FieldSettingVO> arFields = ProfileDAO
                .getFieldSettingsOrder(EventEdgeApplication.EVENT_ID);
        connectionStatus = profileVO.getConnectionStatus();
        // A profile counts as connected only when its status is exactly "C"; a pending "P" does
        // not unlock non-public admin fields.
        boolean isConnected = (!TextUtils.isEmpty(connectionStatus) && connectionStatus
                .equals("C"));

        // Settings are walked in the order getFieldSettingsOrder returns, so admin rows appear in
        // that order; admin-only settings are skipped and only reference id 10 produces a row.
        if (arFields != null) {
            imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.custom_image_url);
            imageUrlThumb = UrlUtil.EE_BASE_URL
                    + getString(R.string.custom_image_url_thumb);
            for (int i = 0; i < arFields.size(); i++) {
                FieldSettingVO fieldSettingVO = arFields.get(i);
                if (!fieldSettingVO.isOnlyForAdmin()) {
                    int fieldRefID = fieldSettingVO.getFieldRefId();
                    switch (fieldRefID) {
                        case 10:
                            ArrayList<AdminFieldsVO> adminFields = ProfileDAO
                                    .getAdminFiledData(profileVO
                                            .getProfileId(), fieldSettingVO
                                            .getFieldId());
                            if (adminFields != null && adminFields.size() > 0) {
                                // Only the first record returned for the field is used, and it is
                                // shown when the profile is the viewer's own, the viewer is
                                // connected, or the record is public.
                                AdminFieldsVO adminFieldsVO = adminFields.get(0);
                                if (isMe || isConnected
                                        || adminFieldsVO.getIsPublic()) {
                                    // The type id is copied from the setting first because
                                    // addAdminField switches on it to choose how the value is
                                    // rendered.
                                    adminFieldsVO.setFkFieldTypeId(fieldSettingVO
                                            .getFieldTypeId());
                                    addAdminField(adminFieldsVO);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // The admin block is attached above the contact rows only when it holds at least one row.
        if (otherLayout != null && otherLayout.getChildCount() > 0) {
            layout.addView(otherLayout);
        }
        // The email and phone flags must be set before addContacts reads them; setting reference
        // 15 gates contacts of type "2" and reference 7 gates type "3".
        FieldSettingVO filedEmail = getFiledSettingByType(15);
        if (filedEmail != null && !filedEmail.getShowOnDevice().equals("H")) {
            showEmail = true;
        }

        FieldSettingVO filedPhone = getFiledSettingByType(7);
        if (filedPhone != null && !filedPhone.getShowOnDevice().equals("H")) {
            showPhone = true;
        }
        addContacts(profileVO.getContactsList());

        // Addresses and social links come after the phone and email rows and share the same
        // contact header, which is added by whichever call adds the first row.
        FieldSettingVO filedAddress = getFiledSettingByType(9);
        if (filedAddress != null && !filedAddress.getShowOnDevice().equals("H")) {
            setAddress(profileVO.getContactsList());
        }
        FieldSettingVO filedSocial = getFiledSettingByType(8);
        if (filedSocial != null && !filedSocial.getShowOnDevice().equals("H")) {
            addSocial(profileVO.getContactsList());
        }
        // The hint text is set only when the event's "logged_in" preference is true and
        // contact_swap is available; app string 1199 is used in either branch.
        if (EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID)
                && CommonsDAO.isSocialFeatureAvailale("contact_swap")) {
            View v = getView();
            if (CommonsDAO.hasFeature(28)) {
                TextView contactHint = (TextView)v.findViewById(R.id.attendeeConnectionHint);
                contactHint.setText(AppStringsDAO.getAppString(getActivity(), 1199));
            } else {
                TextView contactHint = (TextView)v.findViewById(R.id.attendeeConnectionHint);
                contactHint.setText(AppStringsDAO.getAppString(getActivity(), 1199));
            }
        } else {
            hideAttendeeOptions();
        }
    }

    /**
     * Scans the SparseArray in ascending key order and returns the first setting whose reference
     * id equals typeID, or null when none matches; callers treat null as not shown.
     */
    private FieldSettingVO getFiledSettingByType(int typeID){
        for (int i = 0; i < fieldSettings.size(); i++) {
            int key = fieldSettings.keyAt(i);
            FieldSettingVO obj = fieldSettings.get(key);
            if (obj != null && obj.getFieldRefId() == typeID) {
                return obj;
            }
        }
        return null;
    }

    private void addAdminField(AdminFieldsVO adminFieldsVO) {
        // Records with a null or empty value add nothing; the literal text "null" is shown as an
        // empty value instead.
        if(adminFieldsVO != null && !TextUtils.isEmpty(adminFieldsVO.getValue())){
            FragmentActivity activity = getActivity();

            String fieldTypeId = adminFieldsVO.getFkFieldTypeId();
            String fieldName = adminFieldsVO.getLabel();
            String value = adminFieldsVO.getValue();
            if ("null".equals(value)) {
                value = "";
            }

            // Type "10" becomes an image field; other types may have their value rewritten into
            // display text before the generic row is added.
            if (!fieldTypeId.equals("10")) {
                switch (fieldTypeId) {
                    case "27":
                        // "Y" in any case shows app string 1008; every other value, including
                        // empty, shows 1009.
                        if (value.equalsIgnoreCase("Y")) {
                            value = AppStringsDAO.getAppString(activity, 1008);
                        } else {
                            value = AppStringsDAO.getAppString(activity, 1009);
                        }
                        break;
                    case "26":
                        MultiSelectSpinner.LabelValue[] arrLables = ProfileDAO.getOptionText(adminFieldsVO.getFkfieldId());
                        if (arrLables != null && arrLables.length > 0) {
                            // The stored value is a comma separated list of option values, each
                            // trimmed and mapped to its label, and the labels are joined with ",
                            // ". For example, "2, 5" with options 2→Red and 5→Blue gives "Red,
                            // Blue". Unmatched entries are dropped, so no matches give an empty
                            // string.
                            String[] arrValues = adminFieldsVO.getValue().split(",");
                            StringBuilder strText = new StringBuilder();
                            if (arrValues.length > 0) {
                                boolean isFirst = false;
                                for (String arrValue : arrValues) {
                                    for (MultiSelectSpinner.LabelValue arrLable : arrLables) {
                                        if (arrLable.getValue().equals(arrValue.trim())) {
                                            // isFirst becomes true once any label is appended, so
                                            // the separator goes before every label but the first.
                                            if (isFirst) {
                                                strText.append(", ");
                                            }
                                            strText.append(arrLable.getLabel());
                                            isFirst = true;
                                            break;
                                        }
                                    }
                                }
                                value = strText.toString();
                            }
                        }
                        break;
                    case "25":
                        MultiSelectSpinner.LabelValue[] arrLables1 = ProfileDAO.getOptionText(adminFieldsVO.getFkfieldId());
                        // The raw value is replaced by the label of the option whose value matches
                        // it exactly; with no match the raw value stays.
                        String strText = adminFieldsVO.getValue();
                        if (arrLables1 != null && arrLables1.length > 0) {
                            for (MultiSelectSpinner.LabelValue arrLable : arrLables1) {
                                if (arrLable.getValue().equals(strText)) {
                                    value = arrLable.getLabel();
                                    break;
                                }
                            }
                        }
                        break;
                }
            } else {
                // Image fields get the thumbnail and full URL bases set in setValues.
                CustomFieldsFragment.addImageCustomField(activity, inflater, otherLayout, fieldName,
                    value, imageUrlThumb, imageUrl);
            }
            // Runs for every type, including "10" after its image row, with the possibly rewritten
            // value and the record's label and value visibility flags.
            CustomFieldsFragment.addCustomField(activity, inflater, otherLayout, fieldTypeId, fieldName, value, adminFieldsVO.isShowLabel(), adminFieldsVO.isShowValue());
        }
    }

    private void addContacts(ArrayList<ProfileContactVO> arr) {
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                ProfileContactVO profileContactVO = arr.get(i);
                // Only phone (type "3") and email (type "2") contacts are handled here, each only
                // if its flag was set in setValues and its value is non-empty; the value serves as
                // both display text and action value.
                if ((profileContactVO.getFk_field_type_id().equals("3") && showPhone)
                        || (profileContactVO.getFk_field_type_id().equals("2") && showEmail)) {
                    if (!TextUtils.isEmpty(profileContactVO.getValue())) {
                        addInfoView(profileContactVO.getValue(),
                                profileContactVO.getFk_field_type_id(), profileContactVO.getValue());
                    }
                }
            }
        }
    }

    private void addInfoView(String strValue, String strTypeId,
                             String strTypeValue) {
        // The header bar with app string 1100 is inflated only for the first row and added
        // straight to layout, so it sits above the first contact, address or social row.
        if (!isContactHeaderAdded) {
            View v = inflater.inflate(R.layout.info_header_bar, null);
            CustomTextView lbl = (CustomTextView)v.findViewById(R.id.txtLabel);
            lbl.setText(AppStringsDAO.getAppString(getActivity(), 1100));
            layout.addView(v);
            isContactHeaderAdded = true;
        }
        // Each row gets the display text, the contact type id, the value used for its action and
        // the module name of feature 26.
        View view = InfoActionbaleView.getActionbaleView(getActivity(), strValue, strTypeId,
                strTypeValue, CommonsDAO.getModuleNameByFeature(26));
        layout.addView(view);
    }

    private void addSocial(ArrayList<ProfileContactVO> arr) {
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                ProfileContactVO profileContactVO = arr.get(i);
                // Types "15" through "18" are treated as social links.
                if (profileContactVO.getFk_field_type_id().equals("15")
                        || profileContactVO.getFk_field_type_id()
                        .equals("17")
                        || profileContactVO.getFk_field_type_id()
                        .equals("16")
                        || profileContactVO.getFk_field_type_id()
                        .equals("18")) {
                    String strFbValue = profileContactVO.getValue();
                    if (strFbValue != null && strFbValue.length() > 0) {
                        // When the value starts with "/" and contains "facebook.com", everything
                        // before the first "/" after that text is cut. For example,
                        // "/m.facebook.com/page123" has the text at index 3 and the next "/" at
                        // 15, so it becomes "/page123". Other values are shown unchanged.
                        int fbIndex = strFbValue.indexOf("facebook.com");
                        if (fbIndex >= 0) {
                            if (strFbValue.startsWith("/")) {
                                strFbValue = strFbValue.substring(strFbValue
                                        .indexOf('/', fbIndex));
                            }
                        }
                        addInfoView(strFbValue,
                                profileContactVO.getFk_field_type_id(),
                                strFbValue);
                    }
                }
            }
        }
    }

    private void setAddress(ArrayList<ProfileContactVO> arr) {
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                ProfileContactVO profileContactVO = arr.get(i);
                if (profileContactVO.getFk_field_type_id().equals("14")) {
                    if (!TextUtils.isEmpty(profileContactVO.getValue())) {
                        // Builds a geo URI at 0,0 whose query is the address. The address is
                        // encoded.
                        String uri = "geo:" + 0 + ',' + 0 + "?q="
                                + Uri.encode(profileContactVO.getValue());
                        // For example, "12 Main St" gives the action value
                        // "geo:0,0?q=12%20Main%20St", while the row still shows the plain address.
                        addInfoView(profileContactVO.getValue(), "14", uri);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Both observers are unhooked as the view goes away, so scroll callbacks stop reaching
        // this fragment.
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
        getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(this);
        super.onDestroyView();
    }

    @Override
    public void adjustScroll(int scrollHeight, int headerHeight) {
        // Sets the scroll position to the negative header height at the host's request;
        // scrollHeight is not used.
        scrollView.setScrollY(-headerHeight);
    }

    @Override
    public void onScrollChanged() {
        if (mFragmentScrollListner != null) {
            // Sends only the vertical offset and this page's tab position; the first and last
            // arguments are fixed at null and 0.
            mFragmentScrollListner.onScroll(null, scrollView.getScrollY(), mTabPosition, 0);
        }
    }

    /**
     * Needs the fragment's view to exist, since it goes through getView().
     */
    public void hideAttendeeOptions() {
        getView().findViewById(R.id.attendeeConnectionHint)
                .setVisibility(View.GONE);
    }

    public void reload() {
        // Refetches the profile by id and rebuilds every row; setValues makes the hint visible
        // again and decides anew whether to hide it.
        profileVO = ProfileDAO.getProfile(profileVO.getProfileId(),true);
        hideAttendeeOptions();
        setValues();
    }
}
