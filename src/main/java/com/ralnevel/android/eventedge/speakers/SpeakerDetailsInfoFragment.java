/*
 * Builds a speaker's info tab by stacking optional video, materials, survey and custom-field
 * sections into a vertical layout. Each section is an empty container view whose id is the target
 * of a fragment transaction. onActivityCreated reads the speaker and feature ids from the
 * arguments and may add a header placeholder first, then setValues adds the sections and decides
 * whether to show a blank view instead. The inner ScrollView's position is reported to the host
 * activity through the view tree observer and can be set from outside through adjustScroll. The
 * listener registered in onActivityCreated is removed in onDestroyView.
 */
package com.ralnevel.android.eventedge.speakers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.materials.MaterialConnectedFragment;
import com.ralnevel.android.eventedge.materials.MaterialsDAO;
import com.ralnevel.android.eventedge.schedule.CustomFieldsFragment;
import com.ralnevel.android.eventedge.survey.ConnectedSurveyFragment;
import com.ralnevel.android.eventedge.survey.SurveyDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.videos.VideoFragment;
import com.ralnevel.android.eventedge.videos.VideosDAO;
import com.ralnevel.android.ui.parallax.FragmentScrollListner;
import com.ralnevel.android.ui.parallax.ScrollableHeaderFragment;

public class SpeakerDetailsInfoFragment extends BaseFragment
        implements ViewTreeObserver.OnScrollChangedListener, ScrollableHeaderFragment {

    public static final String TAG = SpeakerDetailsInfoFragment.class.getSimpleName();
    private String featureID;
    private FragmentScrollListner mFragmentScrollListner;
    private CustomFieldsFragment customFieldsFragment;
    /**
     * Only read from the arguments when the activity is a scroll listener, and sent back with each
     * scroll event so the host can tell which tab moved.
     */
    private int mTabPosition;
    private ScrollView scrollView;
    private View view;

    private ViewGroup content;
    private LinearLayout infoLayout;
    /**
     * Defaults to 0 when the arguments carry no speaker id.
     */
    private long speakerID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.info_tab_content, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        view = getView();

        content = (ViewGroup) view.findViewById(R.id.infoContent);
        infoLayout = (LinearLayout) view.findViewById(R.id.infoLayout);
        scrollView = (ScrollView) view.findViewById(R.id.inforScrollView);

        Bundle bundle = getArguments();
        speakerID = bundle.getLong("extra_speaker_id", 0);
        featureID = bundle.getString("extra_feature_id");

        // The header placeholder is added only for a scroll-listening activity, which is why the
        // delayed empty check in setValues expects one more child in that case.
        if (getActivity() instanceof FragmentScrollListner) {
            mFragmentScrollListner = (FragmentScrollListner) getActivity();
            scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
            mTabPosition = bundle.getInt("extra_tab_position");
            // Chat availability only chooses which of the two placeholder layouts is inflated.
            boolean chatAvailable = CommonsDAO.isChatAvailable(String.valueOf(speakerID), featureID);
            FrameLayout frameLayout = (FrameLayout) View.inflate(getActivity(),
                    chatAvailable ? R.layout.view_header_chat_placeholder : R.layout.view_header_placeholder, null);
            infoLayout.addView(frameLayout);
        }

        setValues();
    }

    private void setValues() {

        // The call order fixes the on-screen order below any header placeholder: video, materials,
        // survey, then custom fields.
        setVideo();
        setMaterials();
        setSurvey();
        setCustomField();

        // The else branch runs only when nothing was added at all, neither the header placeholder
        // nor any section container.
        if (infoLayout.getChildCount() > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Runs 100 ms after setup so the child fragment transactions committed above
                    // have had a chance to attach. A count of 2 with the header placeholder, or 1
                    // without it, means only the custom-field container was added, so the screen
                    // is empty when custom fields also have no child.
                    int expectedCount = mFragmentScrollListner != null ? 2 : 1;
                    if (infoLayout.getChildCount() == expectedCount && customFieldsFragment != null
                            && !customFieldsFragment.hasChild()) {
                        createEmptyView(content);
                    }
                }
            }, 100);

        } else {
            createEmptyView(content);
        }
    }

    private void setMaterials() {

        // From here on, featureID must parse as an int; a NumberFormatException here is not
        // caught, unlike in setCustomField.
        if (!CommonsDAO.hasFeature(11)) {
            return;
        }

        boolean isMaterial = MaterialsDAO.isMaterialAvailableForModule(speakerID, Integer.parseInt(featureID));

        if (isMaterial) {
            LinearLayout llmaterial = new LinearLayout(getActivity());
            LinearLayout.LayoutParams llm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The container must share the id used by replace. commit only schedules the
            // transaction, so adding the container to infoLayout right after still happens before
            // the fragment is attached.
            llmaterial.setId(com.avast.android.dialogs.R.id.homeAsUp);
            Bundle retMatArgs = new Bundle();
            retMatArgs.putLong("id", speakerID);
            retMatArgs.putInt("module", Integer.parseInt(featureID));
            MaterialConnectedFragment matFrag = new MaterialConnectedFragment();
            matFrag.setArguments(retMatArgs);
            FragmentTransaction materialTransaction = getChildFragmentManager().beginTransaction();
            materialTransaction.replace(com.avast.android.dialogs.R.id.homeAsUp, matFrag);
            materialTransaction.commit();

            infoLayout.addView(llmaterial, llm);
        }

    }

    private void setVideo() {

        if (!CommonsDAO.hasFeature(6))
            return;

        boolean isVideo = VideosDAO.isVideoAvailableForModule(speakerID, Integer.parseInt(featureID));

        if (isVideo) {
            LinearLayout l1 = new LinearLayout(getActivity());
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The video transaction goes through the activity's fragment manager rather than the
            // child manager, so the video fragment belongs to the activity, not to this fragment.
            l1.setId(1); // just any id
            l1.setContentDescription("Video Layout");

            Bundle videoArgs = new Bundle();
            videoArgs.putLong("id", speakerID);
            videoArgs.putInt("module", Integer.parseInt(featureID));
            VideoFragment vidFra = new VideoFragment();
            vidFra.setArguments(videoArgs);
            FragmentTransaction videoTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            videoTransaction.replace(1, vidFra);
            videoTransaction.commit();

            infoLayout.addView(l1, lp1);
        }
    }

    private void setSurvey() {

        if (!CommonsDAO.hasFeature(12))
            return;
        boolean isSurvey = SurveyDAO.isSurveyAvailableForModule(speakerID, Integer.parseInt(featureID));
        if (isSurvey) {
            LinearLayout SurveyLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams SurveyOL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The survey fragment is committed with its TAG so that reloadFragment can find it
            // later.
            SurveyLayout.setId(R.id.abs__action_bar); // just any id

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.abs__action_bar, ConnectedSurveyFragment
                    .newIntance(Integer.parseInt(featureID), speakerID), ConnectedSurveyFragment.TAG);
            ft.commit();

            infoLayout.addView(SurveyLayout, SurveyOL);
        }
    }

    private void createEmptyView(ViewGroup content) {

        // This guard matters for the delayed call from setValues, which may run after the fragment
        // has lost its activity or while the activity is closing.
        if (null != getActivity() && !getActivity().isFinishing()) {
            content.removeAllViews();
            LayoutInflater li = getActivity().getLayoutInflater();
            // Inflating with a root attaches blank_view to content and returns content itself. The
            // lookups below therefore search content, and the top padding is applied to content,
            // pushing the blank view below the header height.
            View v = li.inflate(R.layout.blank_view, content);
            ImageView img = (ImageView) v.findViewById(R.id.img_blank);
            TextView txt = (TextView) v.findViewById(R.id.txt_err);
            img.setImageResource(R.drawable.blank_about_indicator);
            txt.setText(AppStringsDAO.getAppString(getActivity(), 1022));

            v.setPadding(0, getResources().getDimensionPixelSize(R.dimen.header_height), 0, 0);
        }
    }

    private void setCustomField() {
        try {
            LinearLayout linearLayoutCustomField = new LinearLayout(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The fragment is kept in a field because the delayed check in setValues calls its
            // hasChild method.
            linearLayoutCustomField.setId(R.id.abs__action_bar_container);


            customFieldsFragment = CustomFieldsFragment.getCustomFieldsFragment(Integer.parseInt(featureID),
                    speakerID + "");

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.abs__action_bar_container, customFieldsFragment);
            ft.commit();
            infoLayout.addView(linearLayoutCustomField, params);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroyView() {
        // Removing a listener from an observer that is no longer alive throws
        // IllegalStateException, so the removal happens only while it is alive.
        if (scrollView != null && scrollView.getViewTreeObserver().isAlive()) {
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
        }
        super.onDestroyView();
    }

    public void reloadFragment(long id) {

        // Does nothing when no survey section was added, since only setSurvey commits a fragment
        // under this tag.
        if (getChildFragmentManager().findFragmentByTag(ConnectedSurveyFragment.TAG) != null) {
            ((ConnectedSurveyFragment) getChildFragmentManager().findFragmentByTag(ConnectedSurveyFragment.TAG))
                    .reloadFragment(id);
        }

    }

    /*
     * @see com.ralnevel.android.ui.parallax.ScrollableHeaderFragment#adjustScroll(int, int)
     */
    @Override
    public void adjustScroll(final int scrollHeight, int mTop) {

        // Calls can arrive before onActivityCreated has looked up the scroll view.
        if (scrollView == null) return;

        // The header offset is negated into a scroll position; for example, mTop of -120 scrolls
        // the content to y = 120.
        scrollView.setScrollY(-mTop);

    }

    @Override
    public void onScrollChanged() {

        try {
            if (mFragmentScrollListner != null) {
                // Forwards the current scroll Y together with the stored tab position. The first
                // and last arguments are always null and 0 here.
                mFragmentScrollListner.onScroll(null, scrollView.getScrollY(), mTabPosition, 0);
            }
        } catch (Exception e) {
            // Any failure while notifying the host is printed instead of being thrown out of the
            // scroll callback.
            e.printStackTrace();
        }

    }
}
