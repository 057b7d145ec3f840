package com.ralnevel.android.eventedge.chat;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.profiles.ContactsListFragment;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.DrawableClickListener;
import com.ralnevel.android.ui.SortingPopup;

public class ConnectedChatListActivity extends BaseActivity {
    private ContactsListFragment chatListfragment;
    private EditText searchbox;
    private boolean isCrossVisible;
    private ImageView btnSortBy;
    public int sortMode = 1;
    private SortingPopup categoryPopupWindow;
    private LinearLayout contentLayout;
    public static ConnectedChatListActivity instance;
    public CustomSearchView searchLayout;
    private View view;
    private DrawableClickListener clickListener1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        setListeners();
        initCategoryPopUpWindow();
    }

    void init() {
        setBackButton();
        startFlipping();
        setModuleNameByFeature(28);
        instance = this;
        view = LayoutInflater.from(this).inflate(R.layout.connected_chat_list, getMiddleContent());
        searchLayout = (CustomSearchView) view.findViewById(R.id.search_with_spinner);
        btnSortBy = (ImageView) searchLayout.findViewById(R.id.btn_sort);
        searchbox = (EditText) searchLayout.findViewById(R.id.et_search);
        contentLayout = (LinearLayout) view.findViewById(R.id.content);
        contentLayout.setBackgroundColor(Color.WHITE);
        sortMode = EventSettings.getInt("attendee_sort_order", EventEdgeApplication.EVENT_ID, sortMode);
        chatListfragment = ContactsListFragment.newInstance(true, 28, sortMode);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.content, chatListfragment);
        fragmentTransaction.commit();

    }

    public void showSearchBar(boolean value) {
        if (value) {
            searchbox.setVisibility(View.VISIBLE);
        } else {
            searchbox.setVisibility(View.GONE);
        }
    }

    void setListeners() {
        clickListener1 = new DrawableClickListener(searchbox) {
            @Override
            public boolean onDrawableTouch(MotionEvent event) {
                searchbox.setText("");
                searchbox.setFocusable(false);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchbox.getWindowToken(), 0);
                searchbox.setFocusableInTouchMode(true);
                return true;
            }
        };
        searchbox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    searchbox.setHint("");
            }
        });
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchbox.isFocused()) {
                    if (s.length() > 0 && !isCrossVisible) {
                        searchbox.setOnTouchListener(clickListener1);
                        isCrossVisible = true;
                    }
                    if (s.length() == 0) {
                        if (isCrossVisible)
                            isCrossVisible = false;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("sortFlag", sortMode);
                    bundle.putString("searchtext", s.toString());
                    if (chatListfragment != null)
                        chatListfragment.reload(bundle);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        searchbox.addTextChangedListener(textWatcher);
        btnSortBy.setOnClickListener(btnSortClickListener);
    }

    private View.OnClickListener btnSortClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            categoryPopupWindow.showPopup(btnSortBy, sortMode);
        }
    };

    private void initCategoryPopUpWindow() {
        String[] itemsOnPopupMenu = AppStringsDAO.getAppStrings(this, 1011, 1053, 1277, 1054);
        categoryPopupWindow = new SortingPopup(this, itemsOnPopupMenu);
        categoryPopupWindow.getSortingListview().setOnItemClickListener(sortingPopupItemclick);
    }

    private AdapterView.OnItemClickListener sortingPopupItemclick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            categoryPopupWindow.hidePopup();
            sortMode = position;
            Bundle bundle = new Bundle();
            bundle.putInt("sortFlag", position);
            bundle.putString("searchtext", searchbox.getText().toString());
            if (chatListfragment != null)
                chatListfragment.reload(bundle);
        }
    };

    @Override
    public void onLeftActionButton1Click() {
        setBackButtonVisibility(false);
        getSupportFragmentManager().popBackStack();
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

    public void doFinish() {
        finish();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
