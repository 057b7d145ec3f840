/*
 * Supplies a ViewPager with one PhotoStreamImageFragment per position, built from the "image"
 * field of each JSONArray entry and created without a caption. The page count comes from setCount
 * rather than from the array. Every fragment created is remembered by position so callers can
 * reach it through getFragment.
 */
package com.ralnevel.android.eventedge.photostream;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.HashMap;

import org.json.JSONArray;

public class PhotoStreamPagerAdapter extends FragmentStatePagerAdapter
{
	private int				fragmentCount;
	private JSONArray		imageList;
	/**
	 * A position's entry is replaced when its fragment is created again and is never removed here.
	 */
	HashMap<Integer, PhotoStreamImageFragment>	map	= new HashMap<>();

	public PhotoStreamPagerAdapter(FragmentManager fragmentManager)
	{
		super(fragmentManager);
	}

	public PhotoStreamPagerAdapter(FragmentManager fragmentManager, JSONArray data)
	{
		super(fragmentManager);
		imageList = data;
	}

	@Override
	public int getCount()
	{
		// The caller must keep this within imageList's length, since getItem reads that index.
		return fragmentCount;
	}

	public void setCount(int count)
	{
		fragmentCount = count;
	}

	@Override
	public Fragment getItem(int position)
	{
		PhotoStreamImageFragment photoStreamImageFragment = PhotoStreamImageFragment.newInstance(imageList.optJSONObject(position).optString("image"), "");
		map.put(position, photoStreamImageFragment);
		return photoStreamImageFragment;
	}

	public void updateData()
	{
		notifyDataSetChanged();
	}

	public PhotoStreamImageFragment getFragment(int key)
	{
		return map.get(key);
	}
}
