/*
 * Lets the user pick group members from a one-page pager that holds a MemberListFragment under a
 * search bar, and returns the picked IDs to its caller. The caller passes the selected and added
 * ID lists as intent extras. onCreate reads them before the pager is built, so the fragment is
 * created with those lists. Each search reloads the fragment's cursor with the current selection.
 * Save returns the fragment's selected list with RESULT_OK, and cancel goes back. The order in
 * onCreate matters: init inflates the view that findAllViews searches, and findAllViews sets the
 * searchView that prepareFragmentList uses.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.ui.CustomSearchView;

import java.util.ArrayList;

public class MemberListActivity extends BaseActivity implements CustomSearchView.SearchViewListener {

    /**
     * Shared, mutable start value: it becomes the search view's initial sorting position and the
     * fragment's default sortBy.
     */
    public static int SORT_MODE = 1;
    protected static final int REQ_CONNECT = 10;

    public CustomSearchView searchView;
    protected ViewPager viewPager;
    private View view;

    private MemberListFragment memberslistfragment;
    private ArrayList<Integer> selectedMembers;
    private ArrayList<Integer> addedMembers;

    /**
     * @param context
     * @return Intent of MemberListActivity
     */
    public static Intent getIntent(Context context,
                                   ArrayList<Integer> selectedMembers, ArrayList<Integer> addedMembers) {
        // Both lists go under AddUserGroupActivity's keys, which handleExtras reads back; a null
        // list is stored as null, and the fragment later replaces it with an empty list.
        Intent intent = new Intent(context, MemberListActivity.class);
        intent.putIntegerArrayListExtra(
                AddUserGroupActivity.SELECTED_MEMBERS, selectedMembers);
        intent.putIntegerArrayListExtra(AddUserGroupActivity.ADDED_MEMBERS,
                addedMembers);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        handleExtras();
        findAllViews();
        setViewPager();
        setListeners();

    }

    private void handleExtras() {
        // With no extras both lists stay null, and the fragment starts with empty lists.
        if (getIntent().getExtras() != null) {
            @SuppressWarnings("unused")
            long attendeeID = getIntent().getLongExtra("attendeeId", 0);
            selectedMembers = getIntent().getIntegerArrayListExtra(
                    AddUserGroupActivity.SELECTED_MEMBERS);
            addedMembers = getIntent().getIntegerArrayListExtra(
                    AddUserGroupActivity.ADDED_MEMBERS);
        }
    }

    void init() {
        // inflate with a root attaches the layout and returns the root, so view is the
        // middle-content container; findViewById still finds the layout's children inside it.
        view = getLayoutInflater().inflate(R.layout.member_list_main, getMiddleContent());
        startFlipping();

        setModuleName(AppStringsDAO.getAppString(this, 1246));

        setLeftActionBtn1Resource(R.attr.cancel, false, true);
        setRightActionBtn1Resource(R.attr.save, false, true);
    }

    private void setViewPager() {
        viewPager.setAdapter(new SampleFragmentPagerAdapter(this,
                prepareFragmentList()));
    }

    private ArrayList<Fragment> prepareFragmentList() {
        // Setting the position before the fragment exists means the first search sends the same
        // sortFlag that the fragment already uses by default.
        searchView.setSortingPosition(SORT_MODE);

        ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
        memberslistfragment = MemberListFragment.newInstance(selectedMembers,
                addedMembers);
        fragmentList.add(memberslistfragment);
        return fragmentList;
    }

    private void findAllViews() {
        searchView = (CustomSearchView) view
                .findViewById(R.id.search_with_spinner);
        searchView.setSortEnable(false);
        viewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
        viewPager.setPageMargin(0);
    }

    void setListeners() {
        searchView.setSearchListener(this);

    }

    // ///////////// Interface/////////////
    @Override
    public void onLeftActionButton1Click() {
        onBackPressed();
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    public void onRightActionButton1Click() {

        // Before the fragment exists, save does nothing and the activity stays open. The result
        // carries only SELECTED_MEMBERS, taken straight from the fragment's live list.
        if (memberslistfragment != null) {
            Intent i = new Intent();
            i.putIntegerArrayListExtra(AddUserGroupActivity.SELECTED_MEMBERS,
                    memberslistfragment.getSelectedList());

            setResult(RESULT_OK, i);
            finish();
        }

    }

    @Override
    public void onRightActionButton2Click() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any RESULT_OK result reloads page 0 with whichever lists
        // came back; the bundle has no sortFlag or searchtext.
        if (resultCode == RESULT_OK) {
            try {
                // Any failure here, such as a missing adapter or a failed cast of page 0, is
                // printed and ignored.
                Bundle bundle = new Bundle();
                if (data != null) {
                    if (data.hasExtra(AddUserGroupActivity.SELECTED_MEMBERS)) {
                        bundle.putIntegerArrayList(
                                AddUserGroupActivity.SELECTED_MEMBERS,
                                data.getIntegerArrayListExtra(AddUserGroupActivity.SELECTED_MEMBERS));
                    }
                    if (data.hasExtra(AddUserGroupActivity.ADDED_MEMBERS)) {
                        bundle.putIntegerArrayList(
                                AddUserGroupActivity.ADDED_MEMBERS,
                                data.getIntegerArrayListExtra(AddUserGroupActivity.ADDED_MEMBERS));
                    }
                }

                ((MemberListFragment) ((SampleFragmentPagerAdapter) viewPager
                        .getAdapter()).getItem(0)).load(true, bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adapter
     */
    public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Holds a single title, so getPageTitle only works for position 0 and must grow with
         * arrayList.
         */
        private String titles[] = null;
        ArrayList<Fragment> arrayList = null;

        public SampleFragmentPagerAdapter(Context context,
                                          ArrayList<Fragment> arrayList) {
            super(getSupportFragmentManager());
            this.arrayList = arrayList;

            titles = new String[]{AppStringsDAO.getAppString(context, 1246)};
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // FragmentStatePagerAdapter can restore a fragment from saved state instead of calling
            // getItem. Storing the instance it actually attached keeps getItem(0) and
            // memberslistfragment pointing at the live fragment.
            arrayList.set(position, fragment);
            if (fragment instanceof MemberListFragment) {
                memberslistfragment = (MemberListFragment) fragment;
            }
            return fragment;
        }
    }

    @Override
    public void onSearchClear() {

    }

    @Override
    public void onSort(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onSearch(CharSequence text, int count) {
        // Each search passes the fragment's current selection, so toggles made before the search
        // are kept when load replaces the fragment's lists.
        Bundle bundle = new Bundle();
        // sortFlag comes from the search view, whose sort control is disabled, so it stays at
        // SORT_MODE unless set elsewhere.
        bundle.putInt("sortFlag", searchView.getSortingPosition());
        bundle.putIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS,
                memberslistfragment != null ? memberslistfragment.getSelectedList() : selectedMembers);
        bundle.putIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS,
                addedMembers);
        bundle.putString("searchtext", text.toString());
        // A search made before the fragment is attached is dropped.
        if (memberslistfragment != null) {
            memberslistfragment.load(true, bundle);
        }

    }

    @Override
    public void onImageDownload(int position) {
    }
}
