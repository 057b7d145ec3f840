/*
 * Serves remote images to callers from a memory cache. Each URL is tracked by its hashCode string
 * in a status map, and missing images are queued on a five-thread pool. getRemoteImage uses the
 * status to decide what to return now (cached, default or error bitmap) and whether to start a
 * BitmapDownload. That download later puts the bitmap in the cache and calls onDownload, which
 * updates the status and notifies the descriptor's callback. getImage only reads the cache and
 * never starts a download.
 */
package com.ralnevel.android.remotebitmap;

import android.graphics.Bitmap;

import com.ralnevel.android.threadpool.ThreadPool;

import java.util.HashMap;

public class RemoteBitmapHandler{

	private enum status{
		DOWNLOADED, SUBMITTED, ERROR
	};
	
	/**
	 * Values are status constants. A missing key means the URL has not yet been requested or seen
	 * in the cache.
	 */
	private HashMap<String, Enum<?>> hashMap= null;

	private ThreadPool pool= null;
	
	private boolean isTerminated;
	
	private BitmapCache bitmapCache;
	
	public RemoteBitmapHandler(){
		hashMap= new HashMap<String, Enum<?>>();
		isTerminated= false;
		pool= ThreadPool.getNewIntance( 5 );
		bitmapCache= new BitmapCache();
	}
	
	private void submitForDownload( String id, String url, RemoteBitmapDescriptor descriptor, int fieldIndex ){
		// The id is recorded before the task is queued, so onDownload always reports after
		// SUBMITTED is written here.
		hashMap.put( id, status.SUBMITTED );
		pool.execute( new BitmapDownload( url, RemoteBitmapHandler.this, descriptor, fieldIndex ) );
	}
	
	/**
	 * The status is written under the lock, but the callback runs outside it on the pool thread,
	 * so other threads calling getRemoteImage are not held up while the callback works.
	 */
	public void onDownload( String url, boolean result, RemoteBitmapDescriptor descriptor, int fieldIndex ){
		String id= String.valueOf( url.hashCode() );
		synchronized( this ){
			if( hashMap == null )
				return;
			hashMap.put( id, result ? status.DOWNLOADED : status.ERROR );
		}
		descriptor.bitmapCallback.onImageDownload( fieldIndex );
	}
	
	/**
	 * An ERROR entry is never retried: the error bitmap is returned until terminate clears the
	 * map.
	 */
	public synchronized Bitmap getRemoteImage( String url, RemoteBitmapDescriptor descriptor, int fieldIndex ){
		if( isTerminated )
			return null;
		
		String id= String.valueOf( url.hashCode() );
		Enum procStatus= hashMap.get( id );
		Bitmap map= descriptor.defaultBitmap;
		if( procStatus != null ){
			if( procStatus.equals( status.DOWNLOADED ) ){
				// A DOWNLOADED entry whose bitmap is no longer in the cache is queued again, and
				// this call returns that null rather than the default bitmap.
				map= bitmapCache.getImage( id );	 
				if( map == null )
					submitForDownload( id, url, descriptor, fieldIndex );
			}
			else if( procStatus.equals( status.SUBMITTED ) )
				map= descriptor.defaultBitmap;
			else if( procStatus.equals( status.ERROR ) )
				map= descriptor.errorBitmap;
		}
		else{
			// First request for this id: a bitmap already in the cache is marked DOWNLOADED, so
			// later calls go straight to the cache.
			map= bitmapCache.getImage( id );
			if( map != null )
				hashMap.put( id, status.DOWNLOADED );
			else{
				submitForDownload( id, url, descriptor, fieldIndex );
				map= descriptor.defaultBitmap;
			}
		}
		return map;
	}
	
	/**
	 * After this, both getters return null. The pool and map are dropped, so submitting later
	 * would fail on null, and later reports are ignored.
	 */
	public void terminate(){
		isTerminated= true;
		if( pool != null ){
			pool.shutdown();
			pool= null;
		}
		
		synchronized( this ){
			if( hashMap != null ){
				hashMap.clear();
				hashMap= null;
			}
		}
		
		bitmapCache.clearCache();
	}
	
	/**
	 * Unlike getRemoteImage, a miss returns the default bitmap without queuing a download or
	 * recording any status.
	 */
	public synchronized Bitmap getImage( String url, RemoteBitmapDescriptor descriptor ){
		if( isTerminated )
			return null;
		
		String id= String.valueOf( url.hashCode() );
		
		Bitmap map= bitmapCache.getImage( id );
		if( map != null )
			hashMap.put( id, status.DOWNLOADED );
		else
			map= descriptor.defaultBitmap;
		
		return map;
	}

	public BitmapCache getBitmapCache(){
		return bitmapCache;
	}

	
	
}
