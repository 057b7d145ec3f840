/*
 * Downloads one remote image on a pool thread and reports the outcome to a RemoteBitmapHandler.
 * When the descriptor asks for SD storage, run first tries a local copy. Otherwise, or on a miss,
 * it fetches the image over HTTP, reads it fully into memory, decodes it and writes the bitmap
 * back to the local path. Either way the bitmap goes into the handler's cache under the URL's
 * hashCode as a string, the same key the handler looks up. onDownload is then called with success
 * or failure.
 */
package com.ralnevel.android.remotebitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralnevel.android.eventedge.EventEdgeApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapDownload implements Runnable{
	
	protected String url;
	
	private RemoteBitmapDescriptor descriptor;
	
	private RemoteBitmapHandler remoteBitmapHandler;
	
	private int fieldIndex;
	
	public BitmapDownload( String url, RemoteBitmapHandler remoteBitmapHandler, RemoteBitmapDescriptor descriptor, int fieldIndex ){
		this.url= url;
		this.fieldIndex= fieldIndex;
		this.descriptor= descriptor;
		this.remoteBitmapHandler= remoteBitmapHandler;
	}
	
	/**
	 * Errors are swallowed, so a failed write leaves only the in-memory bitmap; the stream is
	 * closed even when compress or flush throws.
	 */
	private static void saveBitmap(Bitmap bmp, String file){
		File file1= new File(file);
		OutputStream fOut = null;
		try {
		    fOut = new FileOutputStream( file1 );
		    bmp.compress( Bitmap.CompressFormat.PNG, 95, fOut );
		    fOut.flush();
		    fOut.close();
		} 
		catch ( Exception e ){
		} 
		finally{
			if( fOut != null ){
				try{
					fOut.close();
				}
				catch ( Exception e ){
				}
			}
		}
	}
	
	@Override
	public void run(){
		// Returns before reporting, so a handler that queued an empty URL never hears back for it.
		if( url == null || url.length() <= 0 )
			return;
		
		if( EventEdgeApplication.isInDebug )
			Log.d("Bitmap", ""+url);
		
		BufferedInputStream bufferedInputStream= null;
		BufferedOutputStream bufferedOutputStream= null;
		HttpURLConnection connection= null;
		boolean result= false;
		try{
			Bitmap map= null;
			StringBuffer buffer= new StringBuffer();
			// The local path is the descriptor's folder plus the text after the last slash of the
			// URL: for a URL ending in /img/a.png and path /sdcard/x this gives /sdcard/x/a.png.
			// With a null path only the bare name is used, and a URL with no slash is used whole.
			if( descriptor.saveToSD ){
				if( descriptor.path != null ){
					buffer.append( descriptor.path );
					buffer.append( "/" );
				}
				
				buffer.append( url.substring( url.lastIndexOf('/') + 1 ) );
				
				// Any failure reading the local file is treated as a miss and falls through to the
				// network.
				try{
					map= loadImageFromSD(  buffer.toString() );
				}
				catch ( Exception e ){
					map= null;
				}
			}
			
			if( map == null ){
				URL imageURL= new URL( url );
				connection= (HttpURLConnection) imageURL.openConnection();
				connection.setInstanceFollowRedirects( true );
				connection.connect();
				
				// The whole body is buffered in memory in 6000-byte reads before decoding, since
				// decodeByteArray needs the complete array.
				bufferedInputStream= new BufferedInputStream( connection.getInputStream(), 6000 );
				ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
				bufferedOutputStream= new BufferedOutputStream( bytesOutputStream, 6000 );
				
				byte buf[] = new byte[6000];
			    int n;
			    while( (n =  bufferedInputStream.read( buf )) != -1 )
			        bufferedOutputStream.write( buf, 0, n );
			    bufferedOutputStream.flush();
			    
	            byte[] byteArray= bytesOutputStream.toByteArray();
	            // decodeByteArray returns null for data that is not an image; that counts as a
	            // failure and nothing is cached.
	            map= BitmapFactory .decodeByteArray( byteArray, 0, byteArray.length );
	            if( map == null )
	            	throw new Exception( "Undecodable image" );
	            
	            if( descriptor.saveToSD )
	            	saveBitmap(map, buffer.toString() );
			}

			if( remoteBitmapHandler != null ){
				// Also reached for images loaded from the local file, so the cache is filled on
				// both paths.
				remoteBitmapHandler.getBitmapCache().putImage( String.valueOf( url.hashCode() ), map );
			}
			
			if( EventEdgeApplication.isInDebug )
				Log.d("Bitmap", "true : "+url);
			buffer.setLength(0);
			result= true;
		}
		catch( Exception ex ){
			result= false;
		}
		finally{
			if( bufferedInputStream != null ){
				try{
					bufferedInputStream.close();
				}
				catch ( Exception e ){
				}
			}
			
			if( bufferedOutputStream != null ){
				try{
					bufferedOutputStream.close();
				}
				catch ( Exception e ){
				}
			}
		}
		
		// Called after the streams are closed and outside the try, so one report is made per run
		// that passes the URL check.
		if( remoteBitmapHandler != null )
			remoteBitmapHandler.onDownload( url, result, descriptor, fieldIndex );
	}
	
	private Bitmap loadImageFromSD( String path ){
		File file= new File( path );
		Bitmap bitmap= null;
		if( file.exists() ){
			bitmap= BitmapFactory.decodeFile( path );
		}
		
		return bitmap;
	}

}
