/*
 * Shows the available languages as single-choice rows and hands the chosen language id back to the
 * caller through setResult. With an eventID extra, the list is built at once from locally stored
 * data. Without one, FetchLanguagesTask first downloads and stores the languages master and then
 * calls setData. setData binds the ListAdapter, preselects a row, or finishes straight away with
 * id 1 when the list is empty. The adapter's selected index is the shared state that the row taps,
 * setData and the save button all use.
 */
package com.ralnevel.android.eventedge.languages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomImageButton;
import com.ralnevel.android.ui.RetryErrorView;

import java.util.List;

import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONArray;
import org.json.JSONObject;

public class LanguageListActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Result extra key holding the chosen language id as an int; onClick sets it from the selected
     * row, and setData sets it to 1 when the list is empty.
     */
    public static final String EXTRA_SELECTED_LANGUAGE = "extra_selected_lang";
    /**
     * Only the presence of this extra is checked, never its value; it switches onCreate to the
     * settings theming path and makes updateResources receive EventEdgeApplication.EVENT_ID.
     */
    public static final String EXTRA_FROM_EVENT_SETTINGS = "extra_from_event_settings";

    private ListView listView;
    private ImageButton btnRightAction;
    private View progressBar;
    private RetryErrorView retryErrorView;
    private ListAdapter listAdapter;

    /**
     * Taken from the "eventID" extra; when non-empty it makes onCreate call setData without
     * fetching, drives preselection, and is echoed back in every result intent.
     */
    private String eventId;
    /**
     * Passed to LanguagesDAO.getLanguages to build the list; stays null when no event id is given.
     */
    private String supportedLangs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the resource update happens before any layout is
        // inflated; with no extras at all, updateResources is not called.
        Bundle extras = getIntent().getExtras();
        boolean settings = false;
        if (extras != null) {
            if (extras.containsKey("eventID")) {
                eventId = extras.getString("eventID");
                supportedLangs = EventDAO.getSupportedLanguage(eventId);
            }
            if (extras.containsKey(EXTRA_FROM_EVENT_SETTINGS)) {
                settings = true;
                LanguagesDAO.updateResources(getBaseContext(), EventEdgeApplication.EVENT_ID);
            } else {
                LanguagesDAO.updateResources(getBaseContext(), null);
            }
        }

        super.onCreate(savedInstanceState);

        if (!EventEdgeApplication.isInDebug) {
            // don't allow screen capture
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Every setTheme call comes before setContentView so the final theme applies to the
        // inflated layout. The settings path picks a style from ThemeUtil's base theme, where 0
        // gives AppBaseTheme. The other path picks one from how light appColor is.
        setTheme(R.style.BaseTheme);
        if (settings) {
            final boolean base = ThemeUtil.getInstance().getBaseTheme() == 0;
            if (base) {
                setTheme(R.style.AppBaseTheme);
            } else {
                setTheme(R.style.AppBaseThemeDark);
            }
        } else {
            if (ThemeUtil.isColorTooLight(ThemeUtil.appColor)) {
                setTheme(R.style.AppBaseTheme);
            } else {
                setTheme(R.style.AppBaseThemeDark);
            }
        }
        setContentView(R.layout.language_list_main);

        CustomImageButton btnBack = (CustomImageButton) findViewById(R.id.img_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView moduleName = (TextView) findViewById(R.id.moduleName);
        moduleName.setText(AppStringsDAO.getAppString(this, 1039));

        btnRightAction = (ImageButton) findViewById(R.id.btnRightAction);
        // Starts disabled and is enabled only once a row is selected, by a tap or by setData, so
        // onClick always finds a selected index.
        btnRightAction.setEnabled(false);
        btnRightAction.setOnClickListener(this);
        retryErrorView = (RetryErrorView) findViewById(R.id.offlineView);
        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry reruns the whole download, including the progress and visibility reset
                // in onPreExecute.
                new FetchLanguagesTask().execute();
            }
        });
        progressBar = findViewById(R.id.progressBar);

        if (settings) {
            // Failures while applying the gradient or status bar colour are swallowed, so the
            // screen still opens with the layout's default look.
            try {
                GraphicsUtil.setBackground(findViewById(R.id.toplayout), ThemeUtil.getInstance().getTopBarGradient());
                GraphicsUtil.setStatusBarColor(this, ThemeUtil.getInstance().getTopColor());
            } catch (Exception ignored) {
            }
            final boolean base = ThemeUtil.getInstance().getBaseTheme() == 0;
            if (base) {
                btnRightAction.setImageResource(R.drawable.save_black);
                btnBack.setImageResource(R.drawable.cancel_black);
                moduleName.setTextColor(ContextCompat.getColor(this, R.color.theme_black_text));
            } else {
                btnRightAction.setImageResource(R.drawable.save);
                btnBack.setImageResource(R.drawable.cancel);
                moduleName.setTextColor(ContextCompat.getColor(this, R.color.theme_white_text));
            }
        } else {
            // Here the top bar uses the flat appColor; the icons switch to their black variants
            // only when that colour is too light, and otherwise keep the layout's defaults.
            findViewById(R.id.toplayout).setBackgroundColor(ThemeUtil.appColor);
            GraphicsUtil.setStatusBarColor(this, ThemeUtil.appColor);
            if (ThemeUtil.isColorTooLight(ThemeUtil.appColor)) {
                btnRightAction.setImageResource(R.drawable.save_black);
                btnBack.setImageResource(R.drawable.cancel_black);
                moduleName.setTextColor(ContextCompat.getColor(this, R.color.theme_black_text));
            }
        }

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the tapped index, redraws the rows so the radio check moves, and enables
                // saving.
                listAdapter.setSelected(position);
                listAdapter.notifyDataSetChanged();
                btnRightAction.setEnabled(true);
            }
        });

        // With an event id, languages come from local storage right away; otherwise they must be
        // downloaded first.
        if (!TextUtils.isEmpty(eventId)) {
            setData();
        } else {
            new FetchLanguagesTask().execute();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btnRightAction) {
            // getSelected returns a list index, not a language id; the id is cast to int before
            // being stored as the result extra.
            final LanguageCode selected = listAdapter.getItem(listAdapter.getSelected());
            if (selected != null) {

                final Intent intent = new Intent();
                intent.putExtra(EXTRA_SELECTED_LANGUAGE, (int) selected.id);
                if (!TextUtils.isEmpty(eventId)) {
                    intent.putExtra("eventID", eventId);
                }
                setResult(RESULT_OK, intent);
                finish();
            }

        }
    }

    /**
     * Reloads supportedLangs, binds a new adapter to the stored languages, then handles three
     * cases: an empty list, preselecting the event's saved language, or preselecting the first
     * row.
     */
    private void setData() {
        if (!TextUtils.isEmpty(eventId)) {
            supportedLangs = EventDAO.getSupportedLanguage(eventId);
        }
        List<LanguageCode> list = LanguagesDAO.getLanguages(supportedLangs);
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        listAdapter = new ListAdapter(this, R.layout.language_list_item, list);
        listView.setAdapter(listAdapter);

        if (list == null || list.size() == 0) {
            // no languages available: fall back to the default language
            final Intent intent = new Intent();
            intent.putExtra(EXTRA_SELECTED_LANGUAGE, 1);
            if (!TextUtils.isEmpty(eventId)) {
                intent.putExtra("eventID", eventId);
            }
            setResult(RESULT_OK, intent);
            finish();
        } else if (!TextUtils.isEmpty(eventId)) {
            // Looks up the event's saved language id and checks the matching row; for example, a
            // saved id 3 with list ids [1, 3, 5] selects index 1. If the id is 0 or less, or not
            // in the list, nothing is selected and save stays disabled.
            int selected = LanguagesDAO.getSelectedLanguage(eventId);
            if (selected > 0) {
                for (int indx = 0; indx < list.size(); indx++) {
                    final LanguageCode lc = list.get(indx);
                    if (lc.id == selected) {
                        listAdapter.setSelected(indx);
                        btnRightAction.setEnabled(true);
                        break;
                    }
                }
            }
        } else {
            // Without an event, the first row is preselected so the user can save immediately.
            listAdapter.setSelected(0);
            btnRightAction.setEnabled(true);
        }
    }

    /**
     * Downloads data on a background thread and routes the JSON response to setData, an offline
     * view or an error dialog.
     */
    private class FetchLanguagesTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            retryErrorView.setVisibility(View.GONE);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject response = null;
            try {
                if (!TextUtils.isEmpty(eventId)) {
                    // When an event is set, first refreshes the event list for the event's saved
                    // language, passing the id as a string (2 becomes "2"). It stores event_master
                    // rows only when there are some, and saves the sort order, defaulting to 0.
                    int selected = LanguagesDAO.getSelectedLanguage(eventId);

                    JSONObject subjectsResponse = AccountsAPI.getEvents("" + selected);
                    if (subjectsResponse.optInt("code") == 200 && subjectsResponse.length() > 0) {
                        final JSONArray argsThree = subjectsResponse.optJSONArray("event_master");
                        if (argsThree != null && argsThree.length() > 0) {
                            EventDAO.insertEvents(argsThree);
                        }

                        SharedPreferenceUtil.putValue("eventlist_sort_order", subjectsResponse.optInt("eventlist_sort_order", 0));
                        SharedPreferenceUtil.save();
                    }
                }
                // The languages master is always requested, but it is saved only on code 200. A
                // JSONRPCException from either call leaves response null.
                response = AccountsAPI.getSupportedLanguages();

                if (response.optInt("code") == 200) {
                    LanguagesDAO.saveLanguagesMaster(response);
                }
            } catch (JSONRPCException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // Code 200 means the master was saved, so setData can read it. A null response or code
            // -1 shows the retry view. Any other code shows a dialog that cannot be cancelled, and
            // its only button closes the activity.
            if (response != null && response.optInt("code") == 200) {
                setData();
            } else if (response == null || response.optInt("code") == -1) {
                progressBar.setVisibility(View.GONE);
                retryErrorView.setVisibility(View.VISIBLE);
                retryErrorView.showOfflineError();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(LanguageListActivity.this)
                        .setCancelable(false)
                        .setPositiveButton(AppStringsDAO.getAppString(LanguageListActivity.this, 1001), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
                builder.setTitle(R.string.app_name);
                builder.setMessage(ErrorsDAO.getErrorMessage(LanguageListActivity.this, response));
                builder.show();
            }
        }
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    public class ViewHolder {
        public TextView name;
        public TextView title;
        public RadioButton selected;
    }

    public class ListAdapter extends ArrayAdapter<LanguageCode> {

        /**
         * An index into the adapter's list, not a language id; -1 means no row is selected.
         */
        private int selected = -1;

        ListAdapter(Context context, int resourceId, List<LanguageCode> objects) {
            super(context, resourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // A new row is inflated only when there is no recycled view; otherwise the cached
                // holder is taken from the tag.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.language_list_item, null);
                holder = new ViewHolder();

                holder.name = (TextView) convertView.findViewById(R.id.txtName);
                holder.title = (TextView) convertView.findViewById(R.id.txtTitle);
                holder.selected = (RadioButton) convertView.findViewById(R.id.selected);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final LanguageCode item = getItem(position);
            if (item != null) {
                holder.name.setText(item.name);
                holder.title.setText(item.title);
                // Resetting the check on every bind stops a recycled view from keeping an old
                // row's checked state.
                holder.selected.setChecked(selected == position);
            }
            return convertView;
        }

        public int getSelected() {
            return selected;
        }

        public void setSelected(int selected) {
            this.selected = selected;
        }
    }

}
