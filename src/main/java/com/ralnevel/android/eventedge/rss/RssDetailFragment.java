/*
 * Shows the items of one RSS feed given by the rssLink argument. onActivityCreated sets up the
 * ItemAdapter and, when the device is online, starts FetchFeedTask, which downloads the feed off
 * the main thread, parses it with a SAX parser and an RssParserHandler given the template from
 * getTags(), and hands the list to the adapter in onPostExecute. While the task runs the list
 * shows its progress state; offline, no request is made and only the empty view appears. Tapping a
 * row that has a link opens it in WebViewActivityNew.
 */
package com.ralnevel.android.eventedge.rss;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

/**
 * Downloads one RSS feed (argument rssLink), parses it with RssParserHandler and lists its items;
 * a tap opens the item's link.
 */
public class RssDetailFragment extends BaseCustomListFragment {

    public static String TAG = "RssDetailFragment";

    private ItemAdapter adapter;
    private LayoutInflater inflater;

    /**
     * Fragments are re-created through a public no-argument constructor, so the feed link travels
     * in the arguments bundle instead.
     */
    public RssDetailFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The inflater and adapter must exist before the adapter is set and before the task can
        // deliver results into it.
        inflater = LayoutInflater.from(getActivity());
        adapter = new ItemAdapter();
        getListView().setDivider(getResources().getDrawable(R.drawable.greyline));
        setListAdapter(adapter);
        String rssLink = getArguments() != null ? getArguments().getString("rssLink") : null;
        if (NetworkUtil.isOnline(getActivity())) {
            setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(17,
                    AppStringsDAO.getAppString(getActivity(), 1022)), R.drawable.blank_rss_indicator);
            // Hides the list behind the progress indicator until onPostExecute calls
            // setListShown(true).
            setListShown(false);
            // The application context is passed so the background task does not hold on to the
            // activity while it runs.
            new FetchFeedTask(getActivity().getApplicationContext()).execute(rssLink);
        } else {
            setEmptyViewToListFragment(AppStringsDAO.getAppString(getActivity(), 1021), R.drawable.blank_rss_indicator);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        RssDetailVO item = adapter.getItem(position);
        // Rows without a link are ignored; the link is trimmed because feed values can carry
        // surrounding whitespace.
        if (!TextUtils.isEmpty(item.getWeb_link())) {
            startActivity(WebViewActivityNew.getIntent(getActivity(), item.getWeb_link().trim(), item.getTitle(), true));
        }
    }

    /**
     * Returns a template whose fields hold RSS element names (title, description, link, pubDate,
     * image) rather than item data; it is handed to RssParserHandler along with the context.
     */
    private static RssDetailVO getTags() {
        RssDetailVO tags = new RssDetailVO();
        tags.setTitle("title");
        tags.setDescription("description");
        tags.setWeb_link("link");
        tags.setAdded_date("pubDate");
        tags.setImg("image");
        return tags;
    }

    private class FetchFeedTask extends AsyncTask<String, Void, ArrayList<RssDetailVO>> {

        private final Context context;

        FetchFeedTask(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<RssDetailVO> doInBackground(String... params) {
            HttpURLConnection connection = null;
            InputStream in = null;
            try {
                // A null rssLink fails here inside the try, so, like a network or parse error, it
                // ends as a null result.
                connection = (HttpURLConnection) new URL(params[0].trim()).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
                RssParserHandler handler = new RssParserHandler(getTags(), context);
                SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
                return handler.getList();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<RssDetailVO> items) {
            // The fragment may have been detached while the download ran; touching getActivity()
            // or the list then would fail.
            if (!isAdded()) {
                return;
            }
            // A failed fetch shows the same empty text as being offline; the adapter still
            // receives null, which setList turns into an empty list.
            if (items == null) {
                setEmptyViewToListFragment(AppStringsDAO.getAppString(getActivity(), 1021), R.drawable.blank_rss_indicator);
            }
            adapter.setList(items);
            adapter.notifyDataSetChanged();
            setListShown(true);
        }
    }

    private class ItemAdapter extends BaseAdapter {

        private ArrayList<RssDetailVO> list = new ArrayList<RssDetailVO>();

        void setList(ArrayList<RssDetailVO> list) {
            // Keeping list non-null means getCount and getItem never have to check for a missing
            // list.
            this.list = list != null ? list : new ArrayList<RssDetailVO>();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public RssDetailVO getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Row views are inflated once and reused: the ViewHolder stored in the tag saves
                // repeated findViewById lookups.
                convertView = inflater.inflate(R.layout.rssdetail_listitem, null);
                holder = new ViewHolder();
                holder.img = (ImageView) convertView.findViewById(R.id.img_rss);
                holder.title = (TextView) convertView.findViewById(R.id.txt_title);
                holder.date = (TextView) convertView.findViewById(R.id.txt_date);
                holder.description = (TextView) convertView.findViewById(R.id.txt_desc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RssDetailVO item = getItem(position);
            holder.title.setText(item.getTitle());
            setText(holder.date, item.getAdded_date());
            // Descriptions may hold HTML; Html.fromHtml strips the markup so plain text is shown,
            // and a null description hides the view.
            setText(holder.description, item.getDescription() == null ? null
                    : Html.fromHtml(item.getDescription()).toString().trim());
            // Both branches set visibility because a recycled row may still carry the state of the
            // item it showed before.
            if (TextUtils.isEmpty(item.getImg())) {
                holder.img.setVisibility(View.GONE);
            } else {
                holder.img.setVisibility(View.VISIBLE);
                // The trimmed image URL is handed to the shared image loader together with the
                // default RSS icon drawable.
                EventEdgeApplication.mImageLoader.get(item.getImg().trim(), holder.img,
                        getResources().getDrawable(R.drawable.ic_rss_default_icon));
            }
            return convertView;
        }

        private void setText(TextView view, String text) {
            // Empty or null text hides the view so the row collapses instead of leaving a blank
            // line.
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            view.setText(text);
        }

        private class ViewHolder {
            ImageView img;
            TextView title, date, description;
        }
    }
}
