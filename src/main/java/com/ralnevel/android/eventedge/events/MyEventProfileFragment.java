/*
 * Shows the account profile screen: the app version, sign-out, a website link and the list of the
 * account's email addresses. FetchEmails builds that list from the locally stored email, placed
 * first, followed by the server's acnt_emails entries. It hides the list behind a progress bar
 * while it runs. Rows that have a non-zero id show a delete icon, which runs DeleteEmailTask and
 * fetches the list again on success. Adding an email through AddEmailActivity also triggers a
 * fresh fetch when it returns RESULT_OK, and sign-out is announced by a local LOGOUT broadcast.
 */
package com.ralnevel.android.eventedge.events;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.ui.CustomTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyEventProfileFragment extends Fragment {
    protected static final int REQUEST_ADD_EMAIL = 10;
    private View view;
    private CustomTextView lblVersion,lblSignOut, lblWebsite, lblAddnewEmail;
    private ListView listView;
    private View progressBar;
    private EmailListAdapter adapter;
    private DeleteEmailTask deleteEmailTask;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_profile_info, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: the views must be found before listeners are set and before setValues
        // starts the first fetch, which uses progressBar and listView.
        init();
        findAllViews();
        setListeners();
        setValues();
    }

    private void init() {
    }


    private void findAllViews() {
        // getView() is only non-null after onCreateView has returned the inflated layout.
        view = getView();
        lblVersion = (CustomTextView) view.findViewById(R.id.lblVersion);
        lblSignOut = (CustomTextView) view.findViewById(R.id.lblSignOut);
        lblSignOut.setText(AppStringsDAO.getAppString(getActivity(), 1217));
        lblWebsite = (CustomTextView) view.findViewById(R.id.lblwebsite);
        ((CustomTextView) view.findViewById(R.id.lblRegisterEamil)).setText(AppStringsDAO.getAppString(getActivity(), 1176));
        lblAddnewEmail = (CustomTextView) view.findViewById(R.id.lblAddnewEmail);
        lblAddnewEmail.setText(AppStringsDAO.getAppString(getActivity(), 1177));
        listView = view.findViewById(R.id.listView);
        progressBar = view.findViewById(R.id.progressBar);
        adapter = new EmailListAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    private void setListeners() {
        lblSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutAlert();
            }
        });
        lblWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is the label's own trimmed text passed through CommonUtil.getSecureUrl;
                // when offline the tap does nothing.
                if ( NetworkUtil.isOnline(getActivity()) )
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CommonUtil.getSecureUrl(lblWebsite.getText().toString().trim()))));
            }
        });
        lblAddnewEmail.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent frgActivity = new Intent(getActivity(),AddEmailActivity.class);
                startActivityForResult(frgActivity,REQUEST_ADD_EMAIL);
            }
        });
    }

    private void setValues() {
        // Fills the version placeholder in the string resource with the application's version
        // name.
        lblVersion.setText(getString(R.string.my_profile_lbl_version, EventEdgeApplication.versionName));
        new FetchEmails().execute();
    }

    private void showLogoutAlert() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.application_name))
                .setMessage(AppStringsDAO.getAppString(getActivity(), 1227) )
                .setPositiveButton(AppStringsDAO.getAppString(getActivity(),1008), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // The activity is checked because the dialog can be answered after the
                        // fragment has been detached.
                        FragmentActivity activity = getActivity();
                        if(activity!=null)
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.ralnevel.android.eventedge.events.LOGOUT"));
                    }
                })
                .setNegativeButton(AppStringsDAO.getAppString(getActivity(), 1009), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                    }
                }).show();
    }

    private class FetchEmails extends AsyncTask<String,Void,JSONObject> {
        @Override
        protected JSONObject doInBackground(String... url) {
            // The local email becomes entry 0 with only an "emails" key. Having no "id", it reads
            // as 0 in the adapter, so its delete icon is hidden.
            JSONObject firstEntry;
            JSONArray combinedArray = new JSONArray();
            String email = EventDAO.getEmailAddress();
            if(!TextUtils.isEmpty(email)){
                try {
                    firstEntry = new JSONObject().put("emails",email);
                    combinedArray.put(0,firstEntry);
                } catch (Exception e) {
                }
            }
            JSONObject serverResponse = AccountsAPI.getEmails();
            try {
                // Server entries are appended after the local one in server order. For example, a
                // local email plus two server emails gives three rows.
                JSONArray acntEmailArray = serverResponse.optJSONArray("acnt_emails");
                if(acntEmailArray != null){
                    for(int i = 0; i < acntEmailArray.length(); i++){
                        combinedArray.put(acntEmailArray.optJSONObject(i));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // The adapter's array is replaced here, but the list is only told to redraw in
            // onPostExecute.
            adapter.setList(combinedArray);
            return serverResponse;
        }

        @Override
        protected void onPostExecute(JSONObject serverResponse) {
            super.onPostExecute(serverResponse);
            if ( !isCancelled() ) {
                // A detached fragment skips all view updates, because the views belong to a
                // finished screen.
                if (getActivity() == null)
                    return;
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // A non-200 code shows an error toast, but the list still shows what was gathered,
                // including the local email.
                if (serverResponse.optInt("code") != 200) {
                    Toast.makeText(getActivity(), ErrorsDAO.getErrorMessage(getContext(), serverResponse), Toast.LENGTH_SHORT).show();
                }
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==REQUEST_ADD_EMAIL && resultCode== Activity.RESULT_OK){
            new FetchEmails().execute();
        }
    }

    private class EmailListAdapter extends BaseAdapter {
        /**
         * Stays null until the first fetch, and getCount reports 0 until then.
         */
        private JSONArray emailArray = null;
        private LayoutInflater inflater;
        EmailListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }
        public void setList(JSONArray serverResponse){
            emailArray = serverResponse;
        }

        @Override
        public int getCount() {
            return emailArray==null? 0: emailArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return emailArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            JSONObject jsonObject = emailArray.optJSONObject(position);
            // Entries without an id, such as the local email, report item id 0.
            return jsonObject != null ? jsonObject.optLong("id") : 0;
        }
        private class ViewHolder{
            TextView txtEmail;
            ImageView deleteIcon;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Inflated rows keep their views in a ViewHolder tag, and recycled rows reuse it. The
            // shared delete listener is attached only once, when the row is created.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.account_email_listitem, null);
                holder.txtEmail = view.findViewById(R.id.txt_email);
                holder.deleteIcon = view.findViewById(R.id.deleteEmail);
                holder.deleteIcon.setOnClickListener(clickListener);
                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }
            JSONObject email = getItem(i);
            if(email != null){
                holder.txtEmail.setText(email.optString("emails"));
                // An id of 0 means the row cannot be deleted. Otherwise the id is stored as the
                // icon's tag for the click listener to read.
                if(email.optInt("id")==0)
                    holder.deleteIcon.setVisibility(View.GONE);
                else{
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                    holder.deleteIcon.setTag(email.optInt("id"));
                }
            }
            return view;
        }
    }
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.deleteEmail){
                try {
                    // The tag holds the email's int id, set in getView, and is sent to the server
                    // as a string.
                    String id = String.valueOf(v.getTag());
                    deleteEmailTask = new DeleteEmailTask(getActivity());
                    deleteEmailTask.execute(id);
                }catch (Exception e){

                }

            }
        }
    };
    private class DeleteEmailTask extends AsyncTask<String,Void,JSONObject>{
        private Context context;
        DeleteEmailTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            String emailId = strings[0];
            JSONObject response = null;
            // Returns the server's response object, whose "code" field decides the outcome in
            // onPostExecute.
            response = AccountsAPI.deleteEmail(emailId);
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            if ( isCancelled() || getActivity() == null )
                return;

            // A code of -1 shows a dialog, 200 shows a confirmation toast and reloads the list,
            // and any other code is reported through ErrorsDAO.
            switch (response.optInt("code")){
                case -1:
                    SimpleDialogFragment.createBuilder( context, getFragmentManager())
                            .setTitle(AppStringsDAO.getAppString( context, 1196))
                            .setMessage( AppStringsDAO.getAppString( context, 1021))
                            .setPositiveButtonText( AppStringsDAO.getAppString( context, 1380))
                            .show();
                    break;
                case 200:
                    Toast.makeText(context, AppStringsDAO.getAppString( context, 1197), Toast.LENGTH_SHORT).show();
                    new FetchEmails().execute();
                    break;
                default:
                    ErrorsDAO.showResponseError(context, response, AppStringsDAO.getAppString(context, 1196));
                    break;
            }
        }
    }
}
