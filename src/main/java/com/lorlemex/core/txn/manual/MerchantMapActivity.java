/*
 * Shows the merchant's location as a draggable marker and returns the final coordinates and
 * merchant to the caller. The start point and name come from intent extras. Each time the point
 * changes, setUpMap redraws from the shared latitude, longitude and merchantName fields, and
 * setMarker labels the marker with a reverse-geocoded address. The point changes when the marker
 * is dropped, or when the user taps the info window and picks a place in the places screen. On
 * back press a SimpleMerchantInfo goes back to the caller, with RESULT_OK only if locChanged was
 * set.
 */
package com.lorlemex.core.txn.manual;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.util.SimpleMerchantInfo;

import java.util.List;
import java.util.Locale;

public class MerchantMapActivity extends MintBaseActivity implements GoogleMap.OnInfoWindowClickListener,
GoogleMap.OnMarkerDragListener{
	
	/**
	 * Zoom level is applied by animation after the camera has already jumped to the coordinates.
	 */
	private static final float MAP_ZOOM_TO_VALUE = 12;
	private static final double DEFAULT_LATITUDE = 37.4206;
	private static final double DEFAULT_LONGITUDE = -122.0969;
	private static final int GOOGLE_PLACE_RETURN_CODE = 100;
	
	private GoogleMap map;
	private String merchantName;
	private double latitude;
	private double longitude;
    /**
     * Set to true only when a drop or a place result gives coordinates that differ from the
     * current ones. Nothing resets it, and it decides whether onBackPressed reports RESULT_OK.
     */
    private boolean locChanged = false;
	private Marker mapMarker;
	private Geocoder geocoder;
	private SimpleMerchantInfo merchantInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mint_merchant_map_activity);
        Bundle extras = this.getIntent().getExtras();
        if(null!=extras){
        	// Missing keys fall back to the defaults, but with no extras at all both coordinates
        	// keep the field default of 0.0.
        	latitude = extras.getDouble("latitude",DEFAULT_LATITUDE);
        	longitude = extras.getDouble("longitude",DEFAULT_LONGITUDE);
        	merchantName = extras.getString("merchant");
        }
        if(merchantName == null){
        	merchantName = "undefined";
        }
		// Geocoder results are requested in Locale.US, so address lines come back in that locale's
		// form.
		geocoder = new Geocoder(this, Locale.US);
        setUpMap();
        setTitle(R.string.mint_set_mlocation);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// setUpMap also runs from onCreate, so on first launch it runs twice; each run replaces
    	// the marker.
    	setUpMap();
    }
    
    private void setUpMap(){
		// The map is looked up once and cached. If it stays null, the screen shows a toast,
		// cancels and finishes.
		if (map == null) map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		if (map != null) {
			LatLng mapCoords = new LatLng(latitude, longitude);
			setMarker(mapCoords);

			CameraUpdate cu = CameraUpdateFactory.newLatLng(mapCoords);
			CameraUpdate zm = CameraUpdateFactory.zoomTo(MAP_ZOOM_TO_VALUE);
			map.moveCamera(cu);
			map.animateCamera(zm);
			map.setOnMarkerDragListener(this);
			map.setOnInfoWindowClickListener(this);
			UiSettings ui = map.getUiSettings();
			ui.setZoomControlsEnabled(true);
		} else {
			Toast.makeText(this, R.string.mint_maps_not_available, Toast.LENGTH_SHORT).show();
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
    }
    
    /**
     * Geocodes the latitude and longitude fields rather than coords; setUpMap passes the same
     * values. Address lines are joined with ", ", so "1 Main St" and "Springfield" give "1 Main
     * St, Springfield". If there is no address or the geocoder throws, only a log entry is written
     * and no new marker is added.
     */
    private void setMarker(LatLng coords) {
    	if (mapMarker != null) mapMarker.remove();
	    try {
	        // Up to two results are asked for, but only the first is used.
	        List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 2);
	        if (addresses.size() > 0 ) {
	        	Address a = addresses.get(0);
		        StringBuilder sb = new StringBuilder();
		        for (int i=0; i<=a.getMaxAddressLineIndex(); i++) {
		        	if (i > 0) sb.append(", ");
		        	sb.append(a.getAddressLine(i));
		        }
		        mapMarker = map.addMarker(new MarkerOptions().position(coords).title(merchantName).snippet(sb.toString()).draggable(true));
		        mapMarker.showInfoWindow();
	        }
	    } catch (Exception e) {
	    	Log.e("com.lorlemex.core", "could not get geocode. Exception is: " + e);
	    }
    }

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Only the current marker opens the search. The current point is passed as a Location so
		// the search looks around it.
		if (marker.equals(mapMarker)) {
			Location location = new Location(LocationManager.PASSIVE_PROVIDER);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			Intent i = new Intent();
	    	i.putExtra("location", location);
	    	i.putExtra("merchant", merchantName);
	    	i.setClassName(this, MintConstants.ACTIVITY_GOOGLE_PLACES);
	    	startActivityForResult(i, GOOGLE_PLACE_RETURN_CODE);
		}
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}
	
	@Override
	public void onMarkerDragStart(Marker marker) {
	}
	
	@Override
	public void onMarkerDragEnd(Marker marker) {
		LatLng newLoc = marker.getPosition();
		double newLatitude = newLoc.latitude;
		double newLongitude = newLoc.longitude;
		// Exact double comparison: dropping the marker where it already was leaves locChanged as
		// it is.
		if(newLatitude != latitude || newLongitude != longitude) {
			locChanged = true;
		}
		latitude = newLatitude;
		longitude = newLongitude;
		// Placeholder title; onBackPressed recognises this exact text and swaps in the name the
		// screen was opened with.
		merchantName = "Tap to choose merchant";
		setUpMap();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == GOOGLE_PLACE_RETURN_CODE && resultCode == Activity.RESULT_OK){
        	// The chosen place is kept whole, so onBackPressed returns it with the current
        	// coordinates written back in.
        	merchantInfo = (SimpleMerchantInfo) data.getSerializableExtra("merchant");
        	merchantName = merchantInfo.getMerchantName();
        	double newLatitude = merchantInfo.getLatitude();
        	double newLongitude = merchantInfo.getLongitude();
			if(newLatitude != latitude || newLongitude != longitude) {
				locChanged = true;
			}
			latitude = newLatitude;
			longitude = newLongitude;
        	setUpMap();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * When locChanged is false setResult is not called, so the caller gets Android's default
	 * RESULT_CANCELED and the intent is dropped.
	 */
	public void onBackPressed() {
		if (merchantInfo == null) {
			merchantInfo = new SimpleMerchantInfo();
		}
		merchantInfo.setLatitude(latitude);
		merchantInfo.setLongitude(longitude);
		// After a drag with no place chosen, the merchant the screen was opened with is kept.
		String openedName = getIntent().getStringExtra("merchant");
		merchantInfo.setMerchantName(!"Tap to choose merchant".equals(merchantName) ? merchantName
				: openedName != null ? openedName : "undefined");

		Intent intent = new Intent();
		intent.putExtra("merchant", merchantInfo);
		if (locChanged)
			setResult(RESULT_OK, intent);
		finish();
	}
	
	protected void adjustActionBarMenu(Menu menu) {
		menu.clear();
	}

    /**
     * Inherits all behaviour unchanged; it adds no members.
     */
    public static class XLarge extends MerchantMapActivity {}
}
