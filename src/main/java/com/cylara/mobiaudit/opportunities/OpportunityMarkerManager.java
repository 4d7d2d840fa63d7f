/*
 * Turns the opportunity rows of all active profiles into clustered pin markers on an
 * OpportunitiesMapFragment's map. reloadProfile keeps a combined row list in step with the shared
 * OpportunitiesManager. rebuildClusters groups rows by screen distance on a background thread,
 * then redraws every marker on the UI thread. Each icon layers a count, a placeholder or a
 * location logo over a pin and is cached under a string key. Markers still waiting for a logo are
 * indexed by that key so showMarkersFor can redraw them.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.util.Log;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.opportunities.dao.MarkerGroup;
import com.cylara.mobiaudit.util.StringHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OpportunityMarkerManager {
	
	private Drawable pinDrawable;
	/**
	 * Static, so it is computed once from the first pin drawable and shared by every instance.
	 */
	private static Rect pinBounds;
	
	private static final String logTag = "com.cylara.mobiaudit.opportunities.d";
	private boolean visible;
	
	/**
	 * Rows per profile id, so reloadProfile can remove exactly what it added earlier; rows holds
	 * all profiles combined and is what clustering reads.
	 */
	Map<String, ArrayList<MailboxRow>> rowsByProfile = new HashMap<String, ArrayList<MailboxRow>>();
	ArrayList<MailboxRow> rows = new ArrayList<MailboxRow>();
	
	private OpportunitiesMapFragment mapFragment = null;
	OpportunitiesManager store = OpportunitiesManager.getInstance();
	/**
	 * Links each shown marker to its cluster for clicks and redraws; markersByKey lists markers
	 * whose logo is still loading.
	 */
	private HashMap<Marker, MarkerGroup> groupsByMarker = new HashMap<Marker, MarkerGroup>();
	private HashMap<String, ArrayList<Marker>> markersByKey = new HashMap<String, ArrayList<Marker>>();
	private Context context;
	/**
	 * While a clustering task runs, further requests only set refreshPending, so at most one extra
	 * rebuild follows.
	 */
	private boolean loading = false;
	private boolean refreshPending;

	/**
	 * Icons keyed by group size, the no-image key, the "..." label or the logo key, so clusters
	 * that look the same share one bitmap.
	 */
	Cache<String, BitmapDescriptor> iconCache;
	
	public OpportunityMarkerManager(Context c) {
		this.iconCache = CacheBuilder.newBuilder().softValues().build();
		this.context = c;
	}

	/**
	 * Running mean that folds newValue into an average over groupSize values. Example: cached 10
	 * over 3 values plus 30 gives (30 + 30) / 4 = 15.
	 */
	private double interpolate(double cachedValue, double newValue, int groupSize) {
		return (cachedValue * groupSize + newValue) / (groupSize + 1);
	}

	/**
	 * Euclidean pixel distance, truncated to an int.
	 */
	private int screenDistance(Point p1, Point p2) {
		return (int) Math.sqrt(
				Math.pow(p1.x - p2.x, 2) + 
				Math.pow(p1.y - p2.y, 2));
	}

	/**
	 * A BitmapDrawable returns its own bitmap; any other drawable is drawn onto a new ARGB_8888
	 * bitmap of the given size.
	 */
	public static Bitmap toBitmap(Drawable drawable, Rect bounds) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.draw(canvas);
		return bitmap;
	}
	
	/*
	 * Given the bounds of the pin in the image, return a scaled Rect that
	 * has the same proportions as the input drawable.
	 */
	private Rect computeIconBounds(Drawable drawable) {
		Rect pinBounds = getPinBounds();
	
		final float widthRatio = pinBounds.width() / (float) drawable.getMinimumWidth();
		final float heightRatio = pinBounds.height() / (float) drawable.getMinimumHeight();
		
		// The smaller ratio fits the logo inside the pin area and keeps its aspect. Example: an
		// 84x84 area and a 168x84 logo give ratios 0.5 and 1, so scale is 0.5. The image becomes
		// 84x42, offsets are 0 and 42, halved to 21, and the logo is inset 21 px top and bottom.
		final float scale = Math.min(widthRatio, heightRatio);
		
		int widthOffset = pinBounds.width() - (int)(scale * drawable.getMinimumWidth());
		int heightOffset = pinBounds.height() - (int)(scale * drawable.getMinimumHeight());

		
		// Halving centers the image; an offset of exactly 1 is kept whole instead of dropping to
		// 0.
		if (widthOffset > 1) widthOffset /= 2;
		if (heightOffset > 1) heightOffset /= 2;
		
		return new Rect(
				pinBounds.left + widthOffset,
				pinBounds.top + heightOffset,
				pinBounds.right - widthOffset,
				pinBounds.bottom - heightOffset);
	}
	
	private LatLng averageLatLng(LatLng cached, LatLng newPoint, int groupSize) {
		double lat = interpolate(cached.latitude, newPoint.latitude, groupSize);
		double lng = interpolate(cached.longitude, newPoint.longitude, groupSize);
		return new LatLng(lat, lng);
	}

	/**
	 * Adds one marker at the group's averaged point and records its group. The marker is indexed
	 * by logo key only when buildGroupIcon reported that the logo is still loading.
	 */
	private void showGroup(MarkerGroup group) {
		if (mapFragment == null) return;
		StringHolder key = new StringHolder();
		BitmapDescriptor icon = this.buildGroupIcon(group, key);

		Marker marker = mapFragment.addMarker(new MarkerOptions()
		        .position(group.geoPoint)
		        .anchor(0.5f, 0.8965517f)
		        .icon(icon));
		
		groupsByMarker.put(marker, group);
		
		if (key.value != null) {
			indexMarker(key.value, marker);
		}
	}

	private void indexMarker(final String key, final Marker marker) {
		ArrayList<Marker> markers = markersByKey.get(key);
		
		if (markers == null) {
			markers = new ArrayList<Marker>();
			markers.add(marker);
			markersByKey.put(key, markers);
		} else {
			markers.add(marker);
		}
	}
	
	private Drawable getPinDrawable() {
		if (pinDrawable == null) {
			pinDrawable = MobiAuditApplication.getAppContext().getResources().getDrawable(R.drawable.oo_pin);
		}
		pinDrawable.setBounds(0, 0, pinDrawable.getIntrinsicWidth(), pinDrawable.getIntrinsicHeight());
		return pinDrawable;
	}

	/**
	 * Scales the inner rectangle by the pin's width over 58. Example: a pin 116 px wide gives
	 * scale 2, so left is 16, top 4, right 100 and bottom 88.
	 */
	private Rect getPinBounds() {
		if (pinBounds == null) {
			final Rect bounds = getPinDrawable().getBounds();

			final double scale = bounds.width() / 58d;
			final int left = bounds.left + (int) Math.ceil(8 * scale);
			final int top  = bounds.top  + (int) Math.ceil(2 * scale);
			final int right = left + (int) Math.floor(42 * scale);
			final int bottom = top + (int) Math.floor(42 * scale);
			
			Log.d("", "SCALE: " + scale + " " + left + " " + right + " " + top + " " + bottom);
			pinBounds = new Rect(left, top, right, bottom);
		}
		return pinBounds;
	}

	/*
	 * key receives the logo key the marker waits for, if its image is still loading.
	 */
	public BitmapDescriptor buildGroupIcon( MarkerGroup group, StringHolder key ) {
		String grpKey = Integer.toString(group.markers.size());
		
		Drawable pinDrawable = getPinDrawable();
		Rect pinBounds = pinDrawable.getBounds();
		Drawable drawable;
		// A cluster of several rows shows its count and shares one icon per count. A single row
		// shows its logo, a no-image icon, or a "..." placeholder while the logo loads.
		if (group.markers.size() > 1) {
			BitmapDescriptor cachedIcon = iconCache.getIfPresent(grpKey);
			if (cachedIcon != null) {
				return cachedIcon;
			}

			drawable = new LabelDrawable(context, grpKey, pinBounds);
		} else {
			final MailboxRow row = group.markers.get(0);
			if ((row.getLocationLogo() == null) || (row.getLocationLogo().equals("")) ) {
				grpKey = "no_image_cache_key";
				
				BitmapDescriptor cachedIcon = iconCache.getIfPresent("no_image_cache_key");
				if (cachedIcon != null) {
					return cachedIcon;
				}

				drawable = MobiAuditApplication.getAppContext().getResources().getDrawable(R.drawable.noimage_oo);
				drawable.setBounds(getPinBounds());
			} else {
				// markersByKey is indexed by this key, so it has to match the key later passed to
				// showMarkersFor.
				group.key = row.getProfileId() + row.getLocationLogo();

				drawable = store.getCachedDrawable(group.key);
				
				if (drawable == null) {
					// Starts loading the logo and marks the group as waiting; the caller indexes
					// the marker under key.value.
					store.loadLocationLogo(row);
					key.value = group.key;

					group.waitingForImage = true;
					
					BitmapDescriptor cachedIcon = iconCache.getIfPresent("...");
					if (cachedIcon != null) {
						return cachedIcon;
					}
					
					drawable = new LabelDrawable(context, "...", pinBounds);
					grpKey = "...";
				} else {
					grpKey = group.key;

					BitmapDescriptor cachedIcon = iconCache.getIfPresent(grpKey);
					if (cachedIcon != null) {
						return cachedIcon;
					}
					
					drawable.setBounds(computeIconBounds(drawable));
				}
			}
		}
		
		LayerDrawable combo = new LayerDrawable(new Drawable[] {
				pinDrawable, drawable
		});
		
		// The pin is the bottom layer with the content drawn over it, and the bitmap takes the
		// pin's full size.
		BitmapDescriptor result = BitmapDescriptorFactory.fromBitmap(toBitmap(combo, getPinDrawable().getBounds()));
		iconCache.put(grpKey, result);
		return result;
	}

	public MarkerGroup getGroup(Marker marker) {
		return groupsByMarker.get(marker);
	}

	/**
	 * Does nothing without a fragment or while hidden; a call during a running task is deferred
	 * through refreshPending.
	 */
	@SuppressLint("NewApi") public void rebuildClusters() {
		if(mapFragment == null) return;

		if (loading) {
			refreshPending = true;
			return;
		}
		
		if (!isVisible()) return;
		loading = true;

		AsyncTask<Void,Void,String> task = new AsyncTask<Void,Void,String>() {
			
			// Field initializers run on the calling thread when the task is built, so the
			// projection and a copy of rows are taken there and later row changes don't affect
			// this pass.
			ArrayList<MarkerGroup> groups = new ArrayList<MarkerGroup>();
			Projection projection = mapFragment.getProjection();
			ArrayList<MailboxRow> pending = new ArrayList<MailboxRow>(rows);

			@Override protected String doInBackground(Void... params) {
				
				// Greedy clustering: a row joins the first group whose current screen point is
				// under 90 px away. The group's center moves to the running mean and is projected
				// again; otherwise the row starts a new group. Rows without a location are
				// skipped, and the result depends on row order.
				for (MailboxRow row : pending) {
					boolean existingGroupFound = false;
					
					LatLng gpsPoint = row.getLatLng();
					if (gpsPoint == null) continue;
					
					Point screenPoint = projection.toScreenLocation(gpsPoint);
					
					for (MarkerGroup group : groups) {
						
						int dist = screenDistance(group.screenPoint, screenPoint);
						
						if (dist < 90) {
							existingGroupFound = true;
							group.geoPoint = averageLatLng(group.geoPoint, row.getLatLng(), group.markers.size());
							group.screenPoint = projection.toScreenLocation(group.geoPoint);
							group.markers.add(row);
							break;
						}
					}

					if (!existingGroupFound) {
						MarkerGroup groupInfo = new MarkerGroup();
						groupInfo.geoPoint = row.getLatLng();
						groupInfo.screenPoint = screenPoint;
						groupInfo.markers.add(row);
						groups.add(groupInfo);
					}

				}
				return null;
			}

			// Runs on the UI thread. If hidden meanwhile, nothing is drawn; otherwise all old
			// markers are replaced, then any deferred rebuild starts.
			@Override protected void onPostExecute(String result) {
				loading = false;
				if (!isVisible()) {
					return;
				}
				
				// We're on the GUI thread. Clear the old markers and show the new ones.
				clearMarkers();

				for(MarkerGroup group: groups) {
					showGroup(group);
				}

				if (refreshPending) {
					refreshPending = false;
					rebuildClusters();
				}
			}
		};
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}

	public void setMapFragment(OpportunitiesMapFragment f) {
		mapFragment = f;
	}

	/**
	 * Swaps one profile's rows in the combined list: old rows are removed by equality, the store's
	 * current rows are added, and clusters are rebuilt. A null from the store drops the profile.
	 */
	public void reloadProfile(String profileId) {
		ArrayList<MailboxRow> oldRows = rowsByProfile.get(profileId);
		if (oldRows != null) {
			rows.removeAll(oldRows);
		}
		
		ArrayList<MailboxRow> newRows = store.getRowsForProfile(profileId);
		if (newRows != null) {
			rowsByProfile.put(profileId, newRows);
			rows.addAll(newRows);
		} else {
			rowsByProfile.remove(profileId);
		}

		this.rebuildClusters();
	}
	
	/**
	 * Acts only on a change: showing rebuilds clusters, hiding clears markers.
	 */
	public void setVisible(boolean shouldBeVisible) {
		boolean changed = (visible != shouldBeVisible);
		visible = shouldBeVisible;
		
		if (changed) {
			if (visible) {
				rebuildClusters();
			} else {
				clearMarkers();
			}
		}
	}

	@SuppressLint("NewApi")
	/*package*/ void clearMarkers() {
		if (mapFragment == null) return;
		
		for (Marker marker : groupsByMarker.keySet()) {
			marker.remove();
		}
		groupsByMarker.clear();
		mapFragment.clearMap();
		markersByKey.clear();
	}

	/**
	 * While clustering runs, a rebuild is queued instead, because all markers are about to be
	 * replaced. Otherwise each waiting marker is removed and its group drawn again through
	 * buildGroupIcon, which indexes it again if the logo is still missing.
	 */
	public void showMarkersFor(final String key) {
		if (loading) {
			refreshPending = true;
			return;
		}

		ArrayList<Marker> markers = markersByKey.get(key);

		if (markers == null) return;
		markersByKey.remove(key);
		
		for (Marker marker : markers) {
			if (marker == null) continue;
			
			MarkerGroup group = groupsByMarker.remove(marker);
			marker.remove();
			showGroup(group);
		}
	}

	/**
	 * Reloads the rows stored under this value and rebuilds clusters.
	 */
	public void onProfileRefreshed(String profileId) {
		reloadProfile(profileId);
	}

	public boolean isVisible() {
		return visible;
	}
}
