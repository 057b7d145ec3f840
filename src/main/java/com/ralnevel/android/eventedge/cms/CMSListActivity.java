/*
 * Shows one level of a tree of CMS sections for a feature: either a list of a section's active
 * children or, for a leaf, its HTML content in a WebView. The caller decides which through the
 * no-sub-category extra. Tapping a list row checks whether that child has children of its own and
 * opens a new instance of this screen for it, so each level of the tree is one activity on the
 * back stack. The list cursor is kept in a field and closed in onDestroy.
 */
package com.ralnevel.android.eventedge.cms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.util.UrlUtil;

/**
 * CMS screen: lists the sub-sections of a section ("0" = top level), or shows a section's content
 * when it has none.
 */
public class CMSListActivity extends BaseActivity {

    private static final String EXTRA_NO_SUB_CATEGORY = "extra_no_sub_category";

    private int featureId;
    private String sectionId;
    private Cursor cursor;

    public static Intent getIntent(Context context, int featureId, String sectionId, boolean noSubCategory) {
        Intent intent = new Intent(context, CMSListActivity.class);
        intent.putExtra("extra_feature_id", featureId);
        intent.putExtra("extra_id", sectionId);
        intent.putExtra(EXTRA_NO_SUB_CATEGORY, noSubCategory);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackButton();
        featureId = getIntent().getIntExtra("extra_feature_id", 24);
        sectionId = getIntent().getStringExtra("extra_id");
        // Starting without a section id lists the top level.
        if (sectionId == null) {
            sectionId = "0";
        }
        setModuleNameByFeature(featureId);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if (getIntent().getBooleanExtra(EXTRA_NO_SUB_CATEGORY, false)) {
            showContent(params);
        } else {
            showList(params);
        }
    }

    private void showContent(LinearLayout.LayoutParams params) {
        String[] section = CMSDAO.getSection(sectionId);
        WebView webView = new WebView(this);
        getMiddleContent().addView(webView, params);
        // A missing section still leaves an empty WebView in place; a null description loads as an
        // empty page, and relative links in the HTML resolve against EE_BASE_URL.
        if (section != null) {
            setModuleName(section[0]);
            webView.loadDataWithBaseURL(UrlUtil.EE_BASE_URL, section[1] == null ? "" : section[1], "text/html", "utf-8", null);
        }
    }

    private void showList(LinearLayout.LayoutParams params) {
        ListView listView = new ListView(this);
        getMiddleContent().addView(listView, params);
        // The cursor must stay open for as long as the adapter reads it, so it is held in the
        // field for onDestroy to close; a null cursor leaves the list empty.
        cursor = CMSDAO.getSections(sectionId, featureId);
        listView.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{"section_title"}, new int[]{android.R.id.text1}, 0));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is section_id, which the query aliases as _id because the cursor
                // adapter reports that column as the item id.
                String childId = String.valueOf(id);
                boolean noSubCategory = !CMSDAO.getCMSsubCategory(childId, String.valueOf(featureId));
                // This is the static getIntent overload, not Activity.getIntent.
                startActivity(getIntent(CMSListActivity.this, featureId, childId, noSubCategory));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void onLeftActionButton1Click() {
        finish();
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    public void onRightActionButton1Click() {
    }

    @Override
    public void onRightActionButton2Click() {
    }
}
