/*
 * Base fragment offering shared UI helpers: toast and alert messages, soft-keyboard control, a
 * reusable progress dialog, filling a blank-view layout and tagging loader bundles. The progress
 * dialog is created once per fragment instance and kept, so showProgressDialog and
 * stopProgressDialog can be paired repeatedly.
 */
package com.ralnevel.android.eventedge;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;

public class BaseFragment extends Fragment {

	/**
	 * Created on the thread that constructs the fragment and bound to that thread's Looper.
	 */
	protected Handler handler = new Handler();
	protected static void showMessage(final FragmentActivity context,
			final String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Unlike the String overload, this one posts the toast to the UI thread and does nothing for a
	 * null activity, so it can be called from background work.
	 */
	protected static void showMessage(final FragmentActivity context,
			final int messageResId) {
		if (context != null) {
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, messageResId, Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
	}

	/**
	 * The positive button label comes from app string 1001; its listener does nothing itself, and
	 * the dialog is dismissed by the button click.
	 */
	protected static void showAlert(Context c, String msg) {
		new AlertDialog.Builder(c).setMessage(msg).setCancelable(true)
				.setPositiveButton(AppStringsDAO.getAppString(c, 1001), new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).show();
	}

	protected LayoutInflater layoutinflater;
	protected ProgressDialog pd;

	public BaseFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Casts the host activity, so it throws ClassCastException when the host is not a BaseActivity
	 * and returns null when the fragment is detached.
	 */
	public BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	public void showKeyBoard(EditText inputText) {

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(inputText, 0);

	}

	public void hideKeyBoard(IBinder windowBinder) {

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowBinder, 0);

	}

	/**
	 * Adds the loader tag and id to the given bundle, creating a new one when null, and returns
	 * that same instance.
	 */
	protected Bundle getObserveringBundle(Bundle bundle, String tag, int load_id) {
		if (bundle == null)
			bundle = new Bundle();

		bundle.putString("tag_loader_fragment", tag);
		bundle.putInt("loader_id", load_id);

		return bundle;

	}

	/**
	 * Expects empty_view to contain views with the ids img_blank and txt_err; otherwise
	 * findViewById returns null and setting them throws.
	 */
	protected void createEmptyView(LinearLayout empty_view, String errorMsg,
			int resId) {

		ImageView imageView = (ImageView) empty_view
				.findViewById(R.id.img_blank);

		TextView text = (TextView) empty_view.findViewById(R.id.txt_err);
		imageView.setImageResource(resId);
		text.setText(errorMsg);

	}

	public void showProgressDialog (String msg)
	{
		// Created lazily and kept after dismissal, so later calls only update the message and show
		// it again.
		if(pd==null)
		{
			pd=new ProgressDialog (getActivity());
			pd.setCanceledOnTouchOutside(false);
		}

		pd.setMessage(msg);

		pd.show();
	}


	public void showProgressDialog (int resid)
	{
		showProgressDialog(getString(resid));
	}

	public void stopProgressDialog ()
	{

		if(pd!=null)
		{
			pd.dismiss();
		}
	}
}
