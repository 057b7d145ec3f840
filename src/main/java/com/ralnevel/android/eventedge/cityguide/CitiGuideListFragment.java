/*
 * Shows the area guide's categories in a single-section list and filters them as the user types in
 * the search box. Tapping a category opens LocationListActivity for that category. Pressing the
 * keyboard's search action with a non-empty term opens the same activity for a free-text search.
 * CategoryAdapter reads the fragment's categories list, which is loaded once in onActivityCreated,
 * and keeps its own filtered copy for display.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.ui.CustomSearchView;

import java.util.ArrayList;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * List tab of the area guide: the categories, filtered by the search box; a category opens its
 * places, and the keyboard's search action searches places by the typed term.
 */
public class CitiGuideListFragment extends BaseFragment implements CustomSearchView.SearchViewListener {

    private CustomSearchView searchView;
    private CategoryAdapter adapter;
    /**
     * Starts empty so the adapter can filter safely before the DAO list is loaded.
     */
    private ArrayList<CategoryVO> categories = new ArrayList<CategoryVO>();

    public CitiGuideListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in the BaseFragment field because CategoryAdapter.getView inflates its rows with
        // it.
        layoutinflater = inflater;
        return inflater.inflate(R.layout.common_listview_with_search_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        StickyListHeadersListView listView = (StickyListHeadersListView) view.findViewById(R.id.listView);
        LinearLayout emptyView = (LinearLayout) view.findViewById(R.id.empty);
        createEmptyView(emptyView, CommonsDAO.getModuleEmptyText(10, AppStringsDAO.getAppString(getActivity(), 1324)),
                R.drawable.blank_cityguide_indicator);
        // The empty view appears both when there are no categories and when the filter matches
        // none.
        listView.setEmptyView(emptyView);

        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        // Sorting is turned off, which is why onSort below has no body.
        searchView.setSortEnable(false);
        searchView.setSearchListener(this);
        ((TextView) searchView.getSearchBox()).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String term = searchView.getText().trim();
                if (term.length() > 0) {
                    // A null event comes from the keyboard's action button. For a hardware Enter,
                    // only ACTION_DOWN opens the search. The UP event is still consumed, so it
                    // triggers nothing else.
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        hideKeyBoard(v.getWindowToken());
                        // A free-text search sends no category and a CategoryID of -1.
                        openLocations(null, term, -1);
                    }
                    return true;
                }
                // With an empty term the action is not consumed, so the keyboard's default
                // handling runs.
                return false;
            }
        });

        categories = CityGuideDAO.getCategoryList();
        adapter = new CategoryAdapter();
        // An empty filter shows every category with a non-null name.
        adapter.filter("");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                CategoryVO category = adapter.getItem(position);
                // A category opens with its category value and its id, and no search term.
                openLocations(category.getCategoryValue(), null, category.getCategoryId());
            }
        });
    }

    private void openLocations(String yelpCategory, String searchTerm, int categoryId) {
        Intent intent = new Intent(getActivity(), LocationListActivity.class);
        intent.putExtra("Category", yelpCategory);
        intent.putExtra("SearchTerm", searchTerm);
        intent.putExtra("CategoryID", categoryId);
        startActivity(intent);
    }

    @Override
    public void onSearch(CharSequence text, int count) {
        // Filters on the box's trimmed text rather than on the text argument.
        adapter.filter(searchView.getText().trim());
    }

    @Override
    public void onSearchClear() {
        adapter.filter("");
    }

    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {
    }

    private class CategoryAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        private final ArrayList<CategoryVO> shown = new ArrayList<CategoryVO>();

        /**
         * Case-insensitive substring match in the default locale. For example, "foo" matches
         * "Food". Categories with a null name never appear, even for an empty filter.
         */
        void filter(String text) {
            shown.clear();
            String lower = text.toLowerCase(Locale.getDefault());
            for (CategoryVO category : categories) {
                if (category.getCategoryName() != null
                        && category.getCategoryName().toLowerCase(Locale.getDefault()).contains(lower)) {
                    shown.add(category);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public CategoryVO getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the filter changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = layoutinflater.inflate(R.layout.cityguide_category_list_popup_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.txtCategoryName)).setText(getItem(position).getCategoryName());
            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // All rows share header id 0, so there is one section whose header is an empty view.
            return convertView != null ? convertView : new View(parent.getContext());
        }

        @Override
        public long getHeaderId(int position) {
            return 0;
        }
    }
}
