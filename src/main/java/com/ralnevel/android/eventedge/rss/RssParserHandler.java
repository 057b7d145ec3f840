package com.ralnevel.android.eventedge.rss;

import android.content.Context;
import android.util.Log;

import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * class is used for parsing the rss xml and storing it
 *
 */
public class RssParserHandler extends DefaultHandler {

	private StringBuffer buffer;
	private RssDetailVO data;
	private ArrayList<RssDetailVO> list;
	private String baseUrl = "";
	private RssDetailVO tags;
	private String addedOnArg1;
	private Context context;

	public RssParserHandler(RssDetailVO tags, Context context) {
		this.tags = tags;
		this.context = context;
		addedOnArg1 = AppStringsDAO.getAppString(context,
				1378);
	}

	String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * to get Arraylist<RssDetailVO> instance
	 */
	public ArrayList<RssDetailVO> getList() {
		// Throws if called before parsing has started, since list is created in startDocument.
		Log.e("Size", "" + list.size());
		return list;
	}

	/**
	 * to get starting of parsing docxml file, create buffer and array list
	 */
	@Override
	public void startDocument() throws SAXException {

		buffer = new StringBuffer();
		list = new ArrayList<RssDetailVO>();
	}

	/**
	 * starts a new entry on an item, entry or channel element
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attributes) throws SAXException {

		// Item and entry each start a new record; the channel's own link is kept as the base URL.
		if (qName.equals("item") || qName.equals("entry")) {
			data = new RssDetailVO();

		}
	}

	/**
	 * get buffer according to start and length
	 */
	@Override
	public void characters(char[] ch, int start, int length) {

		// SAX may deliver one text node in several chunks, so they are appended until the element
		// ends.
		buffer.append(new String(ch, start, length));

	}

	/**
	 * to end of the element and set it in object
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		// Tags outside an item, entry or channel are ignored, but the buffer is still cleared
		// below.
		if (data != null) {

			if (qName.equals("item") || qName.equals("entry")
					|| qName.equals("channel")) {

				list.add(data);

				data = null;
			} else {
				if (qName.equals(tags.getTitle())) {
					data.setTitle(buffer.toString().trim());
				} else if (qName.equals(tags.getDescription())) {
					data.setDescription(buffer.toString());
				} else if (qName.equals(tags.getWeb_link())) {
					// Never true here since data was checked above, so baseUrl keeps its empty
					// default.
					if (data == null) {
						baseUrl = buffer.toString();
					} else {
						data.setWeb_link(buffer.toString());
					}
				} else if (qName.equals(tags.getAdded_date())) {
					// Raw date text is parsed with the deprecated Date(String) constructor; formats
					// it cannot read are shown as given.
					try {
						data.setAdded_date(addedOnArg1.replace("%1$@#",
								DateUtil.getRSSDisplayDate(new Date(buffer
										.toString()))));
					} catch (IllegalArgumentException e) {
						data.setAdded_date(addedOnArg1.replace("%1$@#",
								buffer.toString().trim()));
					}

				} else if (qName.equals(tags.getImg())) {
					data.setImg(buffer.toString());
				}

			}
		} else if (qName.equals(tags.getWeb_link())) {
			baseUrl = buffer.toString();
		}
		// Cleared after every end tag so text from one element never leaks into the next.
		buffer.delete(0, buffer.length());
	}

	/**
	 * to end the document here
	 */

	@Override
	public void endDocument() throws SAXException {

	}

}
