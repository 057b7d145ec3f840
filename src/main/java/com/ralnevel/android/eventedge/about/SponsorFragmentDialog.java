/*
 * Shows a sponsor's phone, email and website as a tappable list inside a dialog, and opens a
 * dialer, a mail composer or an in-app web view for the picked entry. The static show method
 * stores the activity and sponsor in static fields before creating the fragment, and every later
 * step reads them from there instead of from fragment arguments. build sets the title, content
 * layout and close button, then onActivityCreated fills maplist from the sponsor and binds it to
 * the list. When the dialog closes with at least one row and the sponsor's feature matches 3,
 * bonus rule 7 is consumed for that sponsor id.
 */
package com.ralnevel.android.eventedge.about;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SponsorFragmentDialog extends SimpleDialogFragment {

    /**
     * Type codes stored under the "type" key of each row; the view binder and the click handler
     * both compare against them.
     */
    public static final String LINK_PHONE="0";
    public static final String LINK_EMAIL="1";
    public static final String LINK_WEB="2";
    /**
     * One map per non-empty contact field, in the order phone, email, web; it starts empty for
     * each new instance, and its size decides whether onDismiss consumes bonus points.
     */
    final List<HashMap<String, String>> maplist = new ArrayList<HashMap<String, String>>();
    /**
     * Shared by all instances: show and onAttach set it, and onDetach clears it only while it
     * still points at this fragment's activity, so a newer dialog's activity is not wiped.
     */
    private static Activity context;
    public static String TAG = SponsorFragmentDialog.class.getSimpleName();


    /**
     * The last show call wins, even with null, which leaves no dialog shown but clears the sponsor
     * that build and onActivityCreated read.
     */
    private static SponsorVO sponsorVO;

    public static void show(FragmentActivity context , SponsorVO sponsorVO) {
        SponsorFragmentDialog.context = context;
        SponsorFragmentDialog.sponsorVO = sponsorVO;
        if(SponsorFragmentDialog.sponsorVO!=null) {
            new SponsorFragmentDialog().show(context.getSupportFragmentManager(), TAG);
        }
    }


    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        context = getActivity();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        if (context == getActivity()) {
            context = null;
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A sponsor with only a phone gives one row, so points are consumed if its feature
        // matches; a sponsor with no contact fields gives an empty list and nothing is consumed.
        if(maplist.size()>0) {
            if (sponsorVO.getFeatureId() == 3 || DashBoardActivity.checkExtraModule(sponsorVO.getFeatureId(), 3)) {
                CroutonUtil.consumeBonusPoints(context, 7, String.valueOf(sponsorVO.getSponsorID()), CroutonUtil.RuleMatch.Exact);
            }
        }
    }


    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        // A dialog that Android restores in a new process finds the static sponsor empty, so it
        // closes.
        if (sponsorVO == null) {
            dismiss();
            return builder;
        }
        builder.setTitle(sponsorVO.getLabel());
        // The list view inside this layout is looked up later through getView in
        // onActivityCreated, so it must be set here first.
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.sponsor_list_fragment, null);
        builder.setView(content);
        builder.setPositiveButton(AppStringsDAO.getAppString(context, 1001),  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SponsorFragmentDialog.this.dismiss();
            }
        });

        return builder;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Same guard as build, so a restored dialog with no sponsor skips analytics and list
        // setup.
        if (sponsorVO == null) {
            return;
        }
        HashMap<String,String> map = new HashMap<>();
        // One map carries the sponsor id to both analytics services under the same event name.
        map.put("sponsor_id",""+ sponsorVO.getSponsorID());
        FlurryAgent.logEvent("SponsorDetail",map);
        AnalyticsUtil.logEvent("SponsorDetail",map);
        String web = sponsorVO.getSponsorWebsite();
        String phone = sponsorVO.getSponsorPhone();
        String email = sponsorVO.getSponsorEmail();
        if((!TextUtils.isEmpty(email)) ||
                (!TextUtils.isEmpty(web)) ||
                (!TextUtils.isEmpty(phone))) {

            if (phone != null && phone.length() > 0) {
                HashMap<String, String> map1 = new HashMap<String, String>();
                map1.put("type", LINK_PHONE);
                map1.put("value", phone);
                maplist.add(map1);
            }

            if (email != null && email.length() > 0) {
                HashMap<String, String> map1 = new HashMap<String, String>();
                map1.put("type", LINK_EMAIL);
                map1.put("value", email);
                maplist.add(map1);
            }

            if (web != null && web.length() > 0) {
                HashMap<String, String> map1 = new HashMap<String, String>();
                map1.put("type", LINK_WEB);
                map1.put("value", web);
                maplist.add(map1);
            }
        }
        ListView listView = (ListView)getView().findViewById(R.id.listview);
        // "value" feeds txtvalue as plain text and "type" feeds the image view, which the binder
        // below handles.
        final  SimpleAdapter adapter = new SimpleAdapter(context, maplist, R.layout.sponsorlistitem, new String[] {"value","type"}, new int[] {R.id.txtvalue,R.id.imageViewType});
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object o, String type) {
                // For the image view the binder gets the row's type code as its string argument,
                // picks the icon and fills the sibling title in the same row; returning true stops
                // the default binding, while false lets txtvalue get its text normally. An unknown
                // code leaves icon and title as they were.
                if(view.getId() == R.id.imageViewType) {
                    //it is the image view
                    ImageView imageView = (ImageView) view;
                    imageView.setTag(type);
                    ViewGroup parentView = (ViewGroup)view.getParent();
                    TextView textView = (TextView) parentView.findViewById(R.id.txtContactTitle);
                    if(type.equals(LINK_PHONE)){
                        imageView.setImageResource(R.drawable.ic_action_phonelink_black);
                        textView.setText(AppStringsDAO.getAppString(context, 1072));
                    }else if(type.equals(LINK_WEB)){
                        imageView.setImageResource(R.drawable.ic_action_weblink_black);
                        textView.setText(AppStringsDAO.getAppString(context, 1219));
                    }else if(type.equals(LINK_EMAIL)){
                        imageView.setImageResource(R.drawable.ic_action_emaillink_black);
                        textView.setText(AppStringsDAO.getAppString(context, 1218));
                    }

                    return true;
                }
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

                try {
                    HashMap<String, String> hashMap = (HashMap<String, String>) adapter.getItem(position);
                    String type = hashMap.get("type");
                    String value = hashMap.get("value");
                    if (type.equals(LINK_EMAIL)) {
                        // Opens a mail composer with the value as the recipient, using the mime
                        // type "plain/text".
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("plain/text");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{value});
                        context.startActivity(i);
                    } else if (type.equals(LINK_PHONE))
                    {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL only fills in the number in the dialer; the user still has
                        // to place the call.
                        intent.setData(Uri.parse("tel:" + value));
                        context.startActivity(intent);
                    } else if (type.equals(LINK_WEB)) {
                        context.startActivity(WebViewActivityNew.getIntent(context, value, null, true));
                    }
                    // Dismissing here runs onDismiss and its bonus check; if starting an activity
                    // throws, the catch below swallows it and the dialog stays open.
                    SponsorFragmentDialog.this.dismiss();
                } catch (Exception e) {

                }

            }
        });
        // The binder and click listener are attached before the adapter reaches the list, so every
        // row is bound through them.
        listView.setAdapter(adapter);
    }
}
