/*
 * Lets the user create a team, or edit one passed in through getEditIntent, by entering a name, a
 * description and a color. onCreate fills the form from the team JSON in the intent extras, or
 * picks a random color for a new team. The right action button runs doSave, which checks the name
 * and starts NewTeamTask while a cancelable progress dialog is shown. The task sends the values
 * through GamificationTeamAPI; on code 200 the activity finishes with RESULT_OK and returns the
 * updated team JSON only in edit mode, and cancelling the dialog cancels the task.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.GraphicsUtil;

import java.security.SecureRandom;

import org.json.JSONObject;

public class TeamAddEditActivity extends BaseActivity implements ColorPicker.OnColorChangedListener, ISimpleDialogCancelListener {
	private static final String ARG_DATA = "arg_data";
	
	/**
	 * Edit an existing team with the given values
	 * @param context	activity context
	 * @param team		team data to edit
	 * @return			new intent to start TeamAddEditActivity for result
	 */
	public static Intent getEditIntent(Context context, JSONObject team) {
		Intent i = new Intent(context, TeamAddEditActivity.class);
		// The team travels as its JSON string and is parsed again in onCreate.
		i.putExtra(ARG_DATA, team.toString());
		
		return i;
	}
	
	EditText	 		editTextTeamName;
	EditText	 		editTextDesc;
	private View view;
	private NewTeamTask addEditTask;
	
	private Button 				btn_choose_color;
	/**
	 * onCreate replaces this with a random color or the edited team's color before the button
	 * shows it; ColorPicker and doSave both read it.
	 */
	private int 				defultcolor = Color.WHITE;
	@Override
	public void colorChanged(int color) { 
		btn_choose_color.setBackgroundColor(color);
		defultcolor = color; 
	}
	
	private void doSave(){
		
		String tname= editTextTeamName.getText().toString().trim();
		String desc= editTextDesc.getText().toString().trim();
		
		// A name that is empty or only whitespace sets an error on the field, and no request is
		// started.
		if (tname.length() == 0) {
			editTextTeamName.setError(AppStringsDAO.getAppString(this, 1357));
			return;
		} 
		
		addEditTask = new NewTeamTask();
		// id is null for a new team. The color is sent as unpadded lowercase hex of the full ARGB
		// int, e.g. Color.rgb(16, 32, 48) = 0xFF102030 gives "ff102030".
		addEditTask.exe(id, tname, desc, Integer.toHexString(defultcolor));

		
		// Tagged so onPostExecute can find and dismiss it; cancelling the dialog leads to
		// onCancelled.
		ProgressDialogFragment.createBuilder(this, getSupportFragmentManager()).setMessage((AppStringsDAO.getAppString(TeamAddEditActivity.this, 1084))).setTitle(getModuleName()).setCancelable(true).setTag("tag_progress").show();
	}
	
	private String id;
	private JSONObject team;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		view = inflater.inflate(R.layout.team_create_new_main, getMiddleContent());
		
		setLeftActionBtn1Resource(R.attr.cancel, false, true);
		
		setRightActionBtn1Resource(R.attr.save, false, true);
			
		
		editTextTeamName = (EditText)view.findViewById(R.id.editTeamName);
		editTextTeamName.setHint(AppStringsDAO.getAppString(this, 1264));
		
		editTextDesc = (EditText)view.findViewById(R.id.editDesc);
		editTextDesc.setHint(AppStringsDAO.getAppString(this, 1265));
		
		btn_choose_color = (Button)view.findViewById(R.id.btnChooseColor);
		btn_choose_color.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new ColorPicker(TeamAddEditActivity.this, TeamAddEditActivity.this, defultcolor).show();
				
			}
		});
		
		
		SecureRandom random = new SecureRandom();
		// Each channel is drawn from 0 to 254, since nextInt(255) excludes 255.
		defultcolor = Color.rgb(random.nextInt(255), random.nextInt(255), random.nextInt(255));  
		final Bundle arg = getIntent().getExtras();
		
		 // Edit mode: the fields, id and color come from the passed team; if parsing throws, the
		 // values already set are kept.
		 if (arg != null && arg.containsKey(ARG_DATA)) {
			setModuleName(AppStringsDAO.getAppString(this, 1258));
			
			try {
				this.team = new JSONObject(arg.getString(ARG_DATA));
				
				// An absent "id" gives an empty string, not null.
				id = this.team.optString("id");
				editTextTeamName.setText(team.optString("nm"));
				editTextDesc.setText(team.optString("desc"));
				defultcolor = GraphicsUtil.parseColor( team.optString("color"));
			} catch (Exception e) { }
			
		 }else{
			setModuleName(AppStringsDAO.getAppString(this, 1258));
		}
		
		
		btn_choose_color.setBackgroundColor(defultcolor); 
		((TextView)findViewById(R.id.CustomTextView1)).setText(AppStringsDAO.getAppString(this, 1275));
	}
	
	 
	 
	public class NewTeamTask extends AsyncTask<String,Void,JSONObject>{

		/**
		 * Copies of the values sent, written into the team JSON on success.
		 */
		private String desc, name, id, color;

		@Override
		protected void onPreExecute() {			
			super.onPreExecute();
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {			
			// params hold name, description and color in that order, as passed by exe; the id
			// comes from the field.
			return GamificationTeamAPI.addEditTeam(id, params[0], params[1], params[2]);
		}
		
		/**
		 * Used by doSave instead of execute, so that the team id reaches the task alongside the
		 * params.
		 */
		public void exe(String teamId, String name, String desc, String color){
			this.id = teamId;
			this.name = name;
			this.desc = desc;
			this.color = color;
			execute(name, desc, color);
		}

		@Override
		protected void onPostExecute(JSONObject jsonResult) {			
			super.onPostExecute(jsonResult);
			
			ProgressDialogFragment frag = (ProgressDialogFragment)getSupportFragmentManager().findFragmentByTag("tag_progress");
			if(null != frag)
			frag.dismiss();
			
			final int resultCode = jsonResult.optInt("code");
			if (resultCode == 200) {
				// Only in edit mode is the team updated with the saved values and returned as the
				// ARG_DATA extra; a new team returns RESULT_OK with no data.
				if(TeamAddEditActivity.this.team != null && id != null){
					try { 
						TeamAddEditActivity.this.team.put("nm", name);
						TeamAddEditActivity.this.team.put("desc", desc);
						TeamAddEditActivity.this.team.put("color", color);
					} catch (Exception e) { }
					
					Intent data = new Intent();
					data.putExtra(ARG_DATA, TeamAddEditActivity.this.team.toString());
					setResult(RESULT_OK, data);
				}else
					setResult(RESULT_OK);
				finish();
			} else {
				// On failure the activity stays open with the form intact, so the user can retry.
				ErrorsDAO.showSnackbarError(TeamAddEditActivity.this, view, jsonResult);
			}
			addEditTask = null;
		}
	}

	@Override
	public void onLeftActionButton1Click() {
		onBackPressed();
	}

	@Override
	public void onRightActionButton1Click() {
		doSave();
	}

	@Override
	public void onLeftActionButton2Click() {}

	@Override
	public void onRightActionButton2Click() {}

	@Override
	public void onCancelled(int requestCode) {
		// Called when the progress dialog is cancelled; a cancelled task skips onPostExecute, so
		// the activity neither closes nor sets a result.
		if (null != addEditTask ) addEditTask.cancel(true);
	}
}
