/*
 * Shows one location on a map. onActivityCreated reads the LocationVO from the "extra_location"
 * argument, builds its coordinates and requests the map asynchronously. When onMapReady delivers
 * the map, setupMap hides the zoom controls and toolbar, centres at zoom 15 and adds a marker
 * titled with the name: red when isInYelp, azure otherwise. Without a VO the map shows no marker.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationDetailsMapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback
{

	/**
	 * Stays null when no VO was passed; setupMap then skips the camera move and marker.
	 */
	private LatLng latLng;
	private LocationVO locationVO;
	private GoogleMap googleMap;

	@Override public void onActivityCreated( Bundle savedInstanceState ){
		super.onActivityCreated( savedInstanceState );
		locationVO = ( LocationVO ) getArguments().getSerializable( "extra_location" );
		if( locationVO != null )
			latLng = new LatLng( locationVO.getLatitude(), locationVO.getLongitude() );

		// The arguments are read first because onMapReady relies on latLng being set.
		getMapAsync( this );
	}

	@Override public void onMapReady( GoogleMap map ){
		googleMap = map;
		setupMap();
	}

	private void setupMap(){
		if( googleMap != null ){
			googleMap.getUiSettings().setZoomControlsEnabled( false );
			googleMap.getUiSettings().setMapToolbarEnabled( false );
			googleMap.setOnMapLoadedCallback( this );
			googleMap.setMapType( GoogleMap.MAP_TYPE_NORMAL );

			if( latLng != null ){
				googleMap.moveCamera( CameraUpdateFactory.newLatLngZoom( latLng, 15 ) );
				googleMap.addMarker( new MarkerOptions().position( latLng ).title( locationVO.getName() )
					.icon( BitmapDescriptorFactory.defaultMarker(
						locationVO.isInYelp() ? BitmapDescriptorFactory.HUE_RED : BitmapDescriptorFactory.HUE_AZURE ) ) );
			}
		}
	}

	/**
	 * Registered in setupMap but does nothing when the map finishes loading.
	 */
	@Override public void onMapLoaded(){

	}
}
