/*
 * Shows open opportunities on a Google map held in a child SupportMapFragment, and uses camera
 * movement to drive data loading and marker display. Each time the map arrives in onResume,
 * setupMap places the camera from an explicit center, the static saved position or stored
 * preferences. It then attaches itself to the shared OpportunitiesManager and the
 * OpportunityMarkerManager, and may start a load. Camera changes go through applyZoomLevel, which
 * shows markers only at zoom 11 or more, and through reloadIfMovedFar, which reloads once the
 * target drifts far from lastLatLng. onPause saves the camera, detaches both listeners and sets
 * map to null, so later callbacks do nothing until the next resume.
 */
package com.cylara.mobiaudit.opportunities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.ConfirmDialog;
import com.cylara.mobiaudit.common.PositionedFragment;
import com.cylara.mobiaudit.common.RefreshListener;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.opportunities.dao.MarkerGroup;
import com.cylara.mobiaudit.util.GeoUtil;

public class OpportunitiesMapFragment extends Fragment implements GoogleMap.OnCameraChangeListener,
                                                                  OnMapReadyCallback,
                                                                  PositionedFragment,
                                                                  RefreshListener,
                                                                  OpportunitiesManager.OpportunitiesListener {

	private static final String           logTag  = "com.cylara.mobiaudit.opportunities.c";
	/**
	 * Static, so the last camera position outlives this fragment instance; onPause writes it and
	 * setupMap reads it.
	 */
	private static CameraPosition         savedCameraPosition;
	/**
	 * -1 means no map type has been saved yet, so setupMap leaves the map's type unchanged.
	 */
	private static int                    savedMapType = -1;
	/**
	 * When true, the next setupMap treats the saved target as already loaded and only applies its
	 * zoom, then clears the flag.
	 */
	private boolean                       restored;
	/**
	 * Optional center from setCenter; when set, it takes priority over any saved camera position
	 * in setupMap.
	 */
	private LatLng                        center;
	private OpportunityMarkerManager      markerManager;
	/**
	 * Limits the load from a saved position in setupMap to once per fragment instance.
	 */
	private boolean                       hasAutoZoomed;
	
	/**
	 * Starts at 0, so the first camera event nearly always counts as a zoom change and applies a
	 * zoom level.
	 */
	private float currentZoom = 0.0f;
	
	private OpportunitiesManager opportunitiesStore = OpportunitiesManager.getInstance();
	private View loadingView;
	
	/**
	 * Point the data was last loaded for, and the point reloadIfMovedFar measures from; stays 0,0
	 * until a load or restore sets it.
	 */
	private LatLng lastLatLng = new LatLng(0,0);
	/**
	 * Starts true, so the first move to zoom 11 or more counts as zooming in and triggers a reload
	 * check.
	 */
	private boolean wasZoomedOut = true;
	private GoogleMap map;
	private TextView badgeView;
	private View zoomInView;
	/**
	 * Records a reload request made while tasks were running; onProfileChanged runs one deferred
	 * check once no tasks remain.
	 */
	private boolean pendingRefresh;
	


	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		if (map == null) return;
		
		// Clusters depend on screen distances, so only a real zoom change re-evaluates visibility
		// and clustering; pans skip it but still check for a reload.
		if (currentZoom != cameraPosition.zoom){
			currentZoom = cameraPosition.zoom;
			Log.w(logTag, "ZOOM: " + currentZoom);
			applyZoomLevel(currentZoom);
		}
		reloadIfMovedFar(cameraPosition.target);
	}

	/**
	 * Zoom 11 is the threshold. At or above it, the hint hides and markers are shown and
	 * re-clustered; below it, markers are hidden. For example, going from 10.5 to 12 sets
	 * wasZoomedOut to false and runs the reload check.
	 */
	private void applyZoomLevel(float zoom) {
		if (map == null) return;
		

		boolean oldZoomedOut = wasZoomedOut;
		
		if (zoom >= 11) {
			wasZoomedOut = false;
			zoomInView.setVisibility(View.GONE);
			markerManager.setVisible(true);
			markerManager.rebuildClusters();
		} else {
			wasZoomedOut = true;
			zoomInView.setVisibility(View.VISIBLE);
			markerManager.setVisible(false);
		}
		updateViews();
		
		// Needed because reloadIfMovedFar returns early while zoomed out, so a pan made at low
		// zoom would otherwise load nothing until the next camera move.
		if (oldZoomedOut && !wasZoomedOut){
			// force reload after zooming forward
			reloadIfMovedFar(map.getCameraPosition().target);
		}
	}

	private void setMenuTitles(Menu menu) {
		menu.findItem(R.id.menu_oppos_list).setTitle(localize("R.string.title_open_opportunities"));
		menu.findItem(R.id.menu_toggle_satellite).setTitle(localize("R.string.toggle_satellite_map"));
	}

	private void setHintTexts(View rootView) {
		((TextView) rootView.findViewById(R.id.zoomin)).setText(localize("R.string.zoom_to_load"));
		((TextView) rootView.findViewById(R.id.oo_tour_mode_message)).setText(localize("R.string.message_oo_in_tour_mode"));
	}

	private String localize(String key) {
		return LocalizationManager.getInstance().getString(key);
	}


	/**
	 * Persists target, zoom and map type for restoreCameraPosition in a later session. It reads
	 * map, so onPause must call it before clearing map.
	 */
	private void saveCameraPosition(final CameraPosition cameraPosition) {
		if (cameraPosition == null) return;
		final SharedPreferences geoLocationPreferences = getActivity().getSharedPreferences("GEO_LOCATION_PREFERENCES_FILE",
		                                                                                    Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = geoLocationPreferences.edit();
		editor.putBoolean("HAS_SAVED_GEO_LOCATIONS", true);
		editor.putFloat("LAT", (float) cameraPosition.target.latitude);
		editor.putFloat("LNG", (float) cameraPosition.target.longitude);
		editor.putFloat("ZOOM", cameraPosition.zoom);
		editor.putInt("MAPTYPE", map.getMapType());
		editor.commit();
	}

	/*
	 * Reload if at a high zoom level and if the center is sufficiently far from
	 * the center that the data was last loaded for.
	 */
	private void reloadIfMovedFar(LatLng latLng) {

		// Nothing loads while zoomed out; applyZoomLevel repeats this check when the zoom crosses
		// back to 11 or more.
		if (wasZoomedOut) return;
		
		if (OpportunitiesManager.getInstance().hasRunningTasks()){
			// do nothing if any reloads are still running. queue 1 reload once all are done running.
			pendingRefresh = true;
			return;
		}		
		
		
		// The unit is whatever GeoUtil.distanceBetweenLatLngs returns; only a value above 75
		// loads, so small pans reuse the data already loaded.
		final double distance = GeoUtil.distanceBetweenLatLngs(latLng, lastLatLng);

		if (distance > 75.0) {
			// Loads at the map's current target rather than at latLng, and records that target as
			// the new lastLatLng.
			loadAtCurrentCenter();
		}
	}
	
	/**
	 * Asks the shared manager to refresh every profile around latLng and shows the indicator;
	 * results arrive through the listener callbacks.
	 */
	private void loadOpportunitiesAt(LatLng latLng){
		resetState();
		opportunitiesStore.refreshAll(latLng);
		updateLoadingIndicator();
	}
	
	/**
	 * Runs each time a map is delivered after resume. If there is no map, it calls the activity's
	 * goBack and stops.
	 */
	private void setupMap(){
		if (this.map == null){
			((MobiAudit) getActivity()).goBack();
			return;
		}

		this.map.setOnCameraChangeListener(this);

		if (savedMapType > -1) this.map.setMapType(savedMapType);

		// Preferences are read only when the static field holds no position, for example on the
		// first setup in this process.
		if (savedCameraPosition == null) {
			savedCameraPosition = restoreCameraPosition();
		}

		// An explicit center always starts a load there and resets lastLatLng to it, whatever
		// position was saved.
		if (getCenter() != null){ 
			this.map.moveCamera (CameraUpdateFactory.newLatLngZoom(getCenter(),11));
			this.map.animateCamera (CameraUpdateFactory.newLatLngZoom(getCenter(),14));
			lastLatLng = getCenter();
			loadOpportunitiesAt(lastLatLng);
		} else if (savedCameraPosition != null){
			this.map.moveCamera (CameraUpdateFactory.newCameraPosition(savedCameraPosition));
			
			// A restored fragment only applies the saved zoom; otherwise a saved zoom of 11 or
			// more triggers a single load per instance.
			if (this.isRestored()){
				lastLatLng = savedCameraPosition.target; 
				applyZoomLevel(savedCameraPosition.zoom);
				this.setRestored(false);
			} else if (savedCameraPosition.zoom >= 11 && !hasAutoZoomed){
				hasAutoZoomed = true;
				lastLatLng = savedCameraPosition.target;
				loadOpportunitiesAt(lastLatLng);
			}
		}

		// onPause detached the marker manager, so reattaching it and reloading each active profile
		// fills its rows again from the store.
		markerManager.setMapFragment(this);
		ProfileManager profileManager = ProfileManager.getInstance();

		for (Profile profile : profileManager.getActiveProfiles()){
			markerManager.reloadProfile(profile.getId());
		}
		
		// Registers again because onPause set the listener to null.
		opportunitiesStore.setListener(this);

		updateViews();
		// Applies the zoom the camera ended at, because no camera change event may have arrived
		// yet.
		applyZoomLevel(this.map.getCameraPosition().zoom);
		
		
		updateLoadingIndicator();
		// A second check after one second updates the indicator for tasks that started or finished
		// in the meantime.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				updateLoadingIndicator();
			}
		}, 1000);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// check for geofencing enabled, if not prompt!
		
		if (!"on".equals(prefs.getString("pref_oo_geofencing", this.getString(R.string.pref_oo_geofencing_default)))) {
			if (!MobiAuditApplication.geofencingDialogShown) {
				MobiAuditApplication.geofencingDialogShown = true;
				ConfirmDialog.setCurrentTag("ENABLE_GEOFENCING_DIALOG");
				ConfirmDialog dialog = ConfirmDialog.newInstance();
				dialog.setTitle(localize("R.string.settings_geofence"));
				dialog.setMessage(localize("R.string.message_enable_geofencing"));
				dialog.setPositiveButtonText(localize("R.string.string_yes"));
				dialog.setNegativeButtonText(localize("R.string.string_no"));
				
				ConfirmDialog.setListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("pref_oo_geofencing", "on");
						editor.commit();
					}
				});
				dialog.show(getActivity().getSupportFragmentManager(), "geofencingDialog");
			}
		}
	}
	
	/**
	 * In tour mode nothing is loaded; the layout shows the tour-mode message instead.
	 */
	private void loadAtCurrentCenter(){
		if (this.map == null) return;
		if (MobiAuditApplication.isTourMode()) return;
		
		lastLatLng = this.map.getCameraPosition().target;
		loadOpportunitiesAt(lastLatLng);
	}

	/**
	 * Called from this fragment's own onMapReady. A failure of MapsInitializer is only logged.
	 */
	private void configureMap(){
		this.map.setOnCameraChangeListener(this);
		
     	this.map.setMyLocationEnabled(true);
		
     	this.map.getUiSettings().setMyLocationButtonEnabled(true);
		this.map.setBuildingsEnabled(true);
		// configure map 
		try {
			MapsInitializer.initialize(this.getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exceptions are logged and ignored, so onDestroyView still reaches super.onDestroyView.
	 */
	private void removeMapFragment(){
		try {
			Fragment fragment = (getChildFragmentManager()
					.findFragmentById(R.id.map_container));
			if (fragment != null) {
				FragmentTransaction fragmentTransaction = getChildFragmentManager()
						.beginTransaction();
				// Remove map fragment.
				fragmentTransaction.remove(fragment).commitAllowingStateLoss();
			}

		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Falls back in order: stored LAT/LNG, then the tracker's latest location, then a fixed point;
	 * zoom defaults to 11.4. It also applies the stored map type, defaulting to normal. Any
	 * exception returns null, which setupMap treats as no saved position.
	 */
	private CameraPosition restoreCameraPosition() {		
		CameraPosition cameraPosition = null;
		
		try {
			final SharedPreferences geoLocationPreferences = this.getActivity().getSharedPreferences("GEO_LOCATION_PREFERENCES_FILE", Context.MODE_PRIVATE);
	
			int mapType = geoLocationPreferences.getInt("MAPTYPE", GoogleMap.MAP_TYPE_NORMAL);
			map.setMapType(mapType);
	
			// set default map position
			float lat = geoLocationPreferences.getFloat("LAT", 0);
			float lng = geoLocationPreferences.getFloat("LNG", 0);
			float zoom = geoLocationPreferences.getFloat("ZOOM", 11.4f);
			
			// 0,0 is the getFloat default, so it is read as nothing stored.
			if (lat == 0f && lng == 0f) {
				Location location = ((MobiAuditApplication) this.getActivity().getApplication()).geoBroker.latestLocation;
				if (location != null) {
					lat = (float) location.getLatitude();
					lng = (float) location.getLongitude();
				} else {
					// capitol hill, DC
					lat = 38.88972f;
					lng = -77.00889f;
				}
			}
			cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(lat, lng), zoom);
			
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return cameraPosition;
	}

	/**
	 * Mirrors whether the shared manager still has running tasks; does nothing until the options
	 * menu has supplied loadingView.
	 */
	private void updateLoadingIndicator() {
		if (this.loadingView != null) {
			if (OpportunitiesManager.getInstance().hasRunningTasks()) {
				Log.i(logTag, "updateOpposLoading show");
				loadingView.setVisibility(View.VISIBLE);
			} else {
				Log.i(logTag, "updateOpposLoading hide");
				loadingView.setVisibility(View.GONE);
			}
		}
	}

	private void updateViews() {
	}

	private void hideLoadingIndicator() {
		if (loadingView != null){
			loadingView.setVisibility(View.GONE);
		}
	}

	private void resetState() {
	}

	/**
	 * Used by the marker manager for clustering and adding markers; both need map to be set, which
	 * holds between setupMap and onPause.
	 */
	protected Projection getProjection() {
		return map.getProjection();
	}

	protected Marker addMarker(MarkerOptions options) {
		return map.addMarker(options);
	}
	
	/**
	 * Registered through getMapAsync in onCreateView. A marker click hands that cluster's rows to
	 * the store and opens the opportunities screen; returning false keeps the map's default click
	 * behavior.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;
    	
    	configureMap();
    	
    	map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
    		@Override
			public boolean onMarkerClick(Marker marker) {
    			MarkerGroup group = markerManager.getGroup(marker);
    			opportunitiesStore.setRows(group.markers);
    			MobiAudit mobiAudit = ((MobiAudit)getActivity());
    			mobiAudit.openOpportunities();
    			return false;
    		}
    	});

	}
	
	public void setCenter(LatLng center) {
		this.center = center;
	}

	/**
	 * Called by the store when a profile's data changes. It redraws that profile's markers and
	 * runs a one-time load around lastLatLng for profiles flagged opposRefreshOnLoad. Once all
	 * tasks are done, it drains a deferred reload check.
	 */
	@Override public void onProfileChanged(Profile profile) {

		markerManager.reloadProfile(profile.getId());
		updateLoadingIndicator();
		updateViews();
		
		if (profile.opposRefreshOnLoad) {
			profile.opposRefreshOnLoad = false;
			opportunitiesStore.loadProfileRows(profile, lastLatLng);
		}
		
		if (false == OpportunitiesManager.getInstance().hasRunningTasks() && pendingRefresh && map != null){
			// should be only called for the first time there are no more running tasks
			pendingRefresh = false;
			reloadIfMovedFar(map.getCameraPosition().target);
		}
	}

	@Override
	public void onMessage(String profileId) {
		markerManager.onProfileRefreshed(profileId);
	}

	/**
	 * Only a successful load redraws the markers that were waiting on this image key.
	 */
	@Override public void onImageLoaded(String key, Boolean result) {
		if (result) markerManager.showMarkersFor(key);
	}
	
	public void setRestored(boolean restored) {
		this.restored = restored;
	}

	/**
	 * Reached through the marker manager's clearMarkers before new clusters are drawn.
	 */
	protected void clearMap() {
		map.clear();
		resetState();
	}
	
	public LatLng getCenter() {
		return center;
	}
	
	public boolean isRestored() {
		return restored;
	}
	
	@Override
	public String getTitle() {
		return localize("R.string.title_open_opportunities");
	}
	
	/**
	 * The listener and marker manager are set before super.onCreate, so both exist before any view
	 * or map callback.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		opportunitiesStore.setListener(this);
		markerManager = new OpportunityMarkerManager(getActivity());
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Captures the loading view for updateLoadingIndicator. The list button is wired to open the
	 * list, but the list view, button and badge all start hidden.
	 */
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.oppos_fragment, menu);
		setMenuTitles(menu);
		
		loadingView =  MenuItemCompat.getActionView(menu.findItem(R.id.menu_oppos_loading));
		updateLoadingIndicator();
		
		View listView = MenuItemCompat.getActionView(menu.findItem(R.id.menu_oppos_list));
		ImageButton listButton = (ImageButton)listView.findViewById(R.id.buttonList);
		listButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MobiAudit)OpportunitiesMapFragment.this.getActivity()).buttonOpportunitiesList(null);
			}
		});
		badgeView = (TextView)listView.findViewById(R.id.opportunitiesBadge);
		listView.setVisibility(View.GONE);
		listButton.setVisibility(View.GONE);
		badgeView.setVisibility(View.GONE);
		
		updateViews();
	}
		
	/**
	 * Any inflation error, including NoClassDefFoundError, is logged and returns null, leaving the
	 * fragment without a view. The child SupportMapFragment is added here and calls back into
	 * onMapReady.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		MobiAuditApplication.getInstance().refreshLocale();
		
		this.setHasOptionsMenu(true);
		
		View rootView;
		
		try {
			rootView = inflater.inflate(R.layout.opportunities, null);
			setHintTexts(rootView);	
		} catch (final Exception e1) {
			e1.printStackTrace();
			return null;
		} catch(final NoClassDefFoundError e2) {
			e2.printStackTrace();
			return null;
		}

		zoomInView = rootView.findViewById(R.id.zoomin);
		
		if (MobiAuditApplication.isTourMode()) {
			rootView.findViewById(R.id.oo_tour_mode_message).setVisibility(View.VISIBLE);
		}
		
		SupportMapFragment supportMapFragment = new SupportMapFragment();
		this.getChildFragmentManager().beginTransaction().add(R.id.map_container, supportMapFragment).commit();
		supportMapFragment.getMapAsync(this);

	  return rootView;
	}
	
	@Override public void onDestroyView() {
		// Called right before this fragment is destroyed, since we added the map fragment, we have to remove it
		
		removeMapFragment();
		
		super.onDestroyView();
	}
	
	@Override
	public int getPosition() {
		return 20;
	}
	
	/**
	 * Switches between normal (type 1) and hybrid; any other current type becomes normal.
	 */
	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_toggle_satellite) {
			int mapType = map.getMapType();
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL == mapType ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Copies camera and map type into the static fields and preferences, detaches store and marker
	 * manager, then sets map to null. saveCameraPosition reads the map type, so it must run before
	 * map is cleared.
	 */
	@Override
	public void onPause() {
		
		if (map == null) {
			super.onPause();
			return;
		}
		
		savedCameraPosition = map.getCameraPosition();
		savedMapType = map.getMapType();

		opportunitiesStore.setListener(null);
		markerManager.setMapFragment(null);
		
		try{
			saveCameraPosition(savedCameraPosition);
		}catch (Exception e){
			e.printStackTrace();
		}
		
		hideLoadingIndicator();
		
		map = null;
		super.onPause();
	}
	
	/**
	 * onPause dropped the map reference, so each resume requests the map again from the existing
	 * child fragment and runs setupMap when it arrives.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		((SupportMapFragment)this.getChildFragmentManager().findFragmentById(R.id.map_container)).getMapAsync(new OnMapReadyCallback() {
			@Override public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				setupMap();
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}	
}
