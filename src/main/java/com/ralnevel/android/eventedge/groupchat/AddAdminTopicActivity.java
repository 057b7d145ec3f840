/*
 * A screen for creating a chat topic in a group, with name and description fields, Cancel on the
 * left and Save on the right. The group id comes from the JSON in the "arg_data" extra. Save
 * validates both fields, runs NewTopicTask to call GroupChatAPI.addTopic off the UI thread, and
 * shows a progress dialog. On code 200 it sets RESULT_OK and finishes; otherwise it shows a
 * snackbar error and allows another try. The isSaved flag and addTopicTask together keep a second
 * request from starting while one is running.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.google.android.material.textfield.TextInputLayout;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;

import org.json.JSONObject;

public class AddAdminTopicActivity extends BaseActivity implements ISimpleDialogCancelListener {
	EditText editTextName;
	EditText editTextDesc;
	private NewTopicTask addTopicTask;
	private String id;
	private TextView txtCharleft;
	/**
	 * The limit the description length is compared with in the text watcher.
	 */
	private int MAX=100;
	private JSONObject topic;
	private boolean isSaved;
	private View view;
	private TextInputLayout inputTopicName,inputDesc;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view=inflater.inflate(R.layout.topic_create_new_main, getMiddleContent());
		setModuleName(AppStringsDAO.getAppString(this, 1254));
		setLeftActionBtn1Resource(R.attr.cancel, false, true);
		setRightActionBtn1Resource(R.attr.save, false, true);
		editTextName =  (EditText) view.findViewById(R.id.editTopicName);
		editTextName.setHint(AppStringsDAO.getAppString(this,1244));
		editTextDesc =  (EditText) view.findViewById(R.id.editDesc);
		inputTopicName=(TextInputLayout)view.findViewById(R.id.inputTopicName);
		inputDesc=(TextInputLayout)view.findViewById(R.id.inputDesc);
		editTextDesc.setHint(AppStringsDAO.getAppString(this,1099));
		editTextDesc.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Any edit clears a shown description error, unless the text is exactly MAX
				// characters long.
				if(charSequence.toString().length()!=MAX) {
					if (inputDesc.getError() != null)
						inputDesc.setError(null);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		Bundle b=getIntent().getExtras();
		if(b!=null) {
			try {
				// If arg_data is missing or invalid, the exception is printed and id stays null. A
				// null id is then passed to addTopic as it is.
				JSONObject temp=new JSONObject(b.getString("arg_data"));
				id= temp.optString("group_id");
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * An inner, non-static class, so it can reach the activity's fields, fragment manager and
	 * setResult.
	 */
	public class NewTopicTask extends AsyncTask<String, Void, JSONObject> {
		/**
		 * These shadow the activity's fields of the same names. onPostExecute reads the task's own
		 * copies.
		 */
		private String id;
		private String name;
		private String desc;
		@Override
		protected JSONObject doInBackground(String... postArg) {
			return GroupChatAPI.addTopic(postArg[0], postArg[1], postArg[2]);
		}

		/**
		 * Stores the values for onPostExecute, then starts the task. An AsyncTask runs only once,
		 * so doSave creates a new one for each request.
		 */
		public void exe(String id,String name,String desc) {
			this.id = id;
			this.name=name;
			this.desc=desc;
			execute(id,name,desc);
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			super.onPostExecute(result);
			// Finds the dialog doSave showed under "tag_progress". It may be gone if the user
			// cancelled it.
			ProgressDialogFragment progress = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("tag_progress");
			if (progress != null) {
				progress.dismiss();
			}
			if(result.optInt("code") == 200) {
				// When a topic object and id exist, the updated topic is sent back in "arg_data".
				// Otherwise only RESULT_OK is returned.
				if(topic!=null&&id!=null){
					try {
						topic.put("title",name);
						topic.put("description",desc);
					}catch (Exception e){
						e.printStackTrace();
					}
					Intent i=new Intent();
					i.putExtra("arg_data",topic.toString());
					setResult(RESULT_OK,i);
				}
				else
				setResult(RESULT_OK);
				finish();
			}
			else {
				// Clearing isSaved lets the next Save tap send a new request.
				isSaved=false;
				ErrorsDAO.showSnackbarError(AddAdminTopicActivity.this,view,result);
			}
			// Clearing the task reference lets doSave's guard reset isSaved again.
			addTopicTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	/**
	 * Trace: the first tap with both fields filled sees addTopicTask null, so isSaved becomes
	 * false and a task starts with isSaved set to true. A second tap while that task runs leaves
	 * isSaved true, so nothing happens.
	 */
	private void doSave(){
			String name= editTextName.getText().toString().trim();
			String desc= editTextDesc.getText().toString().trim();
		// Two non-empty fields reset the guard only when no request is running.
		if(addTopicTask==null&&((!TextUtils.isEmpty(name))&&(!TextUtils.isEmpty(desc)))){
			isSaved=false;
		}
			if(!isSaved){
				if(name.length()==0){
					inputTopicName.setError(AppStringsDAO.getAppString(this,1372));
					editTextName.requestFocus();
					return;
				}
				else if(desc.length()==0){
					// Puts the description field's hint text into the message placeholder.
					inputDesc.setError(AppStringsDAO.getAppString(this,1429).replace("%1$@#", editTextDesc.getHint()));
					editTextDesc.requestFocus();
					return;
				}
			isSaved =true;
			addTopicTask = new NewTopicTask();
			addTopicTask.exe(id,name,desc);
				// The dialog can be cancelled, but onCancelled does nothing, so the request keeps
				// running and onPostExecute still handles the result.
				ProgressDialogFragment.createBuilder(AddAdminTopicActivity.this, getSupportFragmentManager())
						.setMessage(AppStringsDAO.getAppString(this, 1084)).setTitle(getModuleName()).setCancelable(true).setTag("tag_progress").show();
			}
	}

	@Override
	public void onLeftActionButton1Click() {
		onBackPressed();
	}

	@Override
	public void onLeftActionButton2Click() {

	}
	@Override
	public void onRightActionButton1Click() {
		doSave();
	}

	@Override
	public void onRightActionButton2Click() {

	}

	@Override
	public void onCancelled(int requestCode) {

	}
}
