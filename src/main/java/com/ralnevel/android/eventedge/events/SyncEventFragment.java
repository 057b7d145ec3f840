/*
 * Runs a background sync of one event and shows its progress in a dialog. show() puts the event id
 * into the fragment arguments, and build() reads it back to set the title, the layout and a single
 * button that cancels the sync. onActivityCreated binds the views, restores the cancel lock,
 * registers for status broadcasts and starts SyncDataService work only on first creation. The
 * receiver turns each status code into view changes or a call to setupComplete, which leaves the
 * dialog for either a finished activity or the dashboard. onDestroy stops the wheel and
 * unregisters the receiver.
 */
package com.ralnevel.android.eventedge.events;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.syncutility.SyncDataService;
import com.todddavies.components.progressbar.ProgressWheel;

public class SyncEventFragment extends SimpleDialogFragment{
	public static String TAG=SyncEventFragment.class.getSimpleName();

	
	/**
	 * The event id goes into the arguments rather than a field, so build() and onActivityCreated
	 * can still read it after the fragment is recreated; showAllowingStateLoss lets this run even
	 * after the activity has saved its state.
	 */
	public  static void show(FragmentActivity c,String eventID) {
		SyncEventFragment dialogFrag = new SyncEventFragment();
		Bundle bundle = new Bundle();
		bundle.putString("eventID", eventID);
		dialogFrag.setArguments(bundle);
		dialogFrag.showAllowingStateLoss(c.getSupportFragmentManager(),TAG);
		
		
	}

	/**
	 * cancelLocked is written here so that onActivityCreated can disable the cancel button again
	 * after recreation; without it a recreated dialog could be cancelled halfway through the
	 * locked phase.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		outState.putBoolean("cancelLocked", cancelLocked);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		View view=getView();
		 textMsg=(TextView) view.findViewById(R.id.textMsg);
		 textMsg.setText(AppStringsDAO.getAppString(getContext(), 1149));
		 progressWheel=(ProgressWheel) view.findViewById(R.id.progressWheel);
		 progressWheel.setProgress(300);
		 progressWheel.resetCount();
		 progressWheel.startSpinning();		
		 progressWheel.setText("");
		 
		 view.findViewById(R.id.sdl_button_positive);
		 btnCancel=(Button) view.findViewById(R.id.sdl_button_positive);
		 // Reapplies exactly what status 2 set in the receiver: a grey, disabled button and a
		 // dialog that cannot be cancelled.
		 if(savedInstanceState!=null && savedInstanceState.getBoolean("cancelLocked")){
			 cancelLocked=true;
			 btnCancel.setEnabled(false);
			 btnCancel.setTextColor(Color.GRAY);
			 getDialog().setCancelable(false);
		 }
		 
		 
		  Bundle args = getArguments();
		  // The receiver is registered on every creation, before the work is enqueued so that no
		  // early status is missed, and it is unregistered in onDestroy.
		  LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.ralnevel.android.eventedge.SyncDataService"));
		  // Work is enqueued only when there is no saved state, so a recreated dialog picks up
		  // broadcasts from the sync already running instead of starting a second one.
		  if(savedInstanceState==null){
			  Intent i=new Intent(getContext(), SyncDataService.class);
			  i.putExtra("eventID", args.getString("eventID"));
			  SyncDataService.enqueueWork(getContext(), i);
		  }
	}
	private Button btnCancel;
	private TextView textMsg;
	private ProgressWheel progressWheel; 
	private boolean cancelLocked;
	  
	 /**
	  * Intents with no extras or without a status key are ignored, and status values other than
	  * the five handled ones fall through the switch with no effect.
	  */
	 private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            Bundle bundle = intent.getExtras();
	            if (bundle != null) {
	                if (bundle.containsKey("SyncDataServiceStatus")) {
	                    // Status codes broadcast by SyncDataService
	                    int status = bundle.getInt("SyncDataServiceStatus");
	                    switch (status) {
	                        // Status 1 shows a message and stops the wheel but leaves the dialog
	                        // open.
	                        case 1:
	               
	                            textMsg.setText(AppStringsDAO.getAppString(context, 1032));
	                            progressWheel.stopSpinning();
	                            
	                            break;	              
	                        case -1:
	                            setupComplete(false);
	                            break;
	                            // Status 2 restarts the spinner from a full wheel and locks
	                            // cancelling, setting cancelLocked so the lock survives
	                            // recreation.
	                            case 2:
	                            progressWheel.setProgress(300);
	                            textMsg.setText(AppStringsDAO.getAppString(context, 1033));
	                            progressWheel.resetCount();		  			 
	                            progressWheel.startSpinning();
	                                
	                            // Prevent the user from canceling the loading dialog
	                            progressWheel.setText("");
	                            btnCancel.setEnabled(false);
	        	                btnCancel.setTextColor(Color.GRAY);
	                            getDialog().setCancelable(false);
	                            cancelLocked=true;
	                            
	                            break;
	                        // Percent progress is scaled to the wheel's 0–360 range and truncated:
	                        // 50 becomes 180, and 33 becomes 118.8, then 118.
	                        case 5:
	                            int progress=bundle.getInt("SyncDataServiceProgress");		                         
	                            progressWheel.setProgress((int) (progress * 3.6));
	                            progressWheel.setText(progress+"%");
	                            break;
	                        case 6:
	                            setupComplete(true);
	                            break;
	                    }

	                }
	            }
	        }
	    };

	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		builder.setTitle(EventDAO.getEventName(getActivity(),getArguments().getString("eventID")));
		builder.setView(LayoutInflater.from(getActivity()).inflate(R.layout.event_register_sync_layout, null));
		builder.setPositiveButton(AppStringsDAO.getAppString(getActivity(), 1000),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						
						
						SyncDataService.interrupt();
						for(IPositiveButtonDialogListener listener: getPositiveButtonDialogListeners()) {
							listener.onPositiveButtonClicked(mRequestCode); }
						SyncEventFragment.this.dismissAllowingStateLoss();
					
					if(EventEdgeApplication.singleEvent)
						getActivity().finish();
			
					}
				});

		return builder;
	}

	/**
	 * Does nothing when the activity is gone or finishing, so a late broadcast is harmless. With
	 * false it shows a toast and finishes the activity; with true it opens the dashboard.
	 */
	private void setupComplete(boolean b) {
		Activity activity = getActivity();
		if(activity!=null && !activity.isFinishing()){
			this.dismissAllowingStateLoss();
			if(b==false) {
				Toast.makeText(getActivity(), AppStringsDAO.getAppString(activity, 1021), Toast.LENGTH_SHORT).show();
				activity.finish();
			}
			else{
				EventListActivity.goToDashboard(activity);
			}
			
		}
	}

	/**
	 * Both steps are guarded, and any exception is only printed, because the view or context may
	 * already be gone by now.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if(progressWheel!=null){
				progressWheel.stopSpinning();
			}
			if(getContext()!=null){
				LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
