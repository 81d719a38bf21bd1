package com.zentetor.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.flirsdk.tools.FileOperations;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.fragment.FlirActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Shows the selected images on a map at the GPS position stored in their EXIF data.
 */
@SuppressLint("InflateParams")
public class MapImagesActivity extends FlirActivity {

	/**
	 * Map fragment for the files passed in its arguments under KEY_SELECTED_FILES. Markers are
	 * added one by one as a background task finds their GPS positions.
	 */
	public static class FlirMapFragment extends com.google.android.gms.maps.SupportMapFragment {

		private static final int MAP_PADDING = 50;

		/**
		 * List of markers, for easy access.
		 */
		private final ArrayList<Marker> mItems = new ArrayList<Marker>();

		/**
		 * The instance of the map currently displayed.
		 */
		private GoogleMap mMap = null;

		private MainActivity mContext = null;

		private Vector<String> mFiles = null;

		/**
		 * Set only after the first global layout. Before that, camera updates built from bounds
		 * throw IllegalStateException because the map has no size yet.
		 */
		private boolean mIsMapReady = false;

		/**
		 * Progress dialog shown while the markers are loading.
		 */
		private ProgressDialog mDialog;

		/**
		 * Adapter specifically made to sets content of the info bubble on the markers.
		 */
		private final GoogleMap.InfoWindowAdapter mBaloonAdapter = new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoContents(Marker marker) {
				View tv = LayoutInflater.from(mContext).inflate(R.layout.mapoverlay, null);
				render(marker, tv);
				return tv;
			}

			@Override
			public View getInfoWindow(Marker marker) {
				// Returning null keeps the default bubble frame, so getInfoContents supplies only
				// the inner content.
				return null;
			}

			private void render(Marker marker, View view) {
				String filePath = marker.getSnippet();

				// Set content of the info bubble
				ImageView homeImage = (ImageView) view.findViewById(R.id.homeImage);
				homeImage.setImageBitmap(FileOperations.getThumbnail(filePath));
				TextView title = ((TextView) view.findViewById(R.id.title));
				title.setText(marker.getTitle());
				TextView snippet = ((TextView) view.findViewById(R.id.snippet));
				snippet.setText(filePath);
			}
		};

		/**
		 * This listener centers the map to primarily where the markers are located.
		 */
		private final OnClickListener mCenterListener = new OnClickListener() {

			// Natural log of 2, so zoom() returns a base-2 logarithm.
			private static final double LN2 = 0.6931471805599453;

			private static final int ZOOM_MAX = 21, DESIRTED_ZOOM_LEVEL = 18, GLOBE_WIDTH = 256; // a constant in Google's map projection

			private double latRad(double lat) {
				// Mercator projection of the latitude, clamped to plus or minus PI and halved. At
				// 90 degrees sin is 1, the log is infinite, and the clamp holds it to PI.
				double theta = Math.PI * lat / 180, sin = Math.sin(theta), radX2 = Math.log((1 + sin) / (1 - sin)) / 2, maxPi = Math.max(Math.min(radX2, Math.PI), -Math.PI);
				return maxPi / 2;
			}

			private double zoom(double mapPx, double worldPx, double fraction) {
				// Each zoom level doubles the world width. Example: a 1024 px view, a 256 px world
				// and a quarter of the world give log2(16) = 4. A zero fraction gives infinity.
				return Math.log(mapPx / worldPx / fraction) / LN2;
			}

			private int getBoundsZoomLevel(LatLng northeast, LatLng southwest, int measuredWidth, int measuredHeight) {
				double latFraction = (latRad(northeast.latitude) - latRad(southwest.latitude)) / Math.PI;
				double lngDiff = northeast.longitude - southwest.longitude;
				// A negative span means the bounds cross the 180th meridian, so 360 is added.
				// Example: 170 to -170 gives -340 + 360 = 20 degrees, which is 20/360 of the
				// world.
				double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;
				double latZoom = zoom(measuredHeight, GLOBE_WIDTH, latFraction);
				double lngZoom = zoom(measuredWidth, GLOBE_WIDTH, lngFraction);
				double min = Math.min(latZoom, lngZoom);
				min = Math.min(min, ZOOM_MAX);
				// The cast truncates, so the level rounds down and the bounds still fit. An
				// infinite zoom from a zero span is capped at ZOOM_MAX first.
				return (int) min;
			}

			@Override
			public void onClick(View v) {
				final LatLngBounds.Builder builder = new LatLngBounds.Builder();

				// Include all the mapMarker markers in the bounds
				for (final Marker mapMarker : mItems) {
					builder.include(mapMarker.getPosition());
				}

				// If we have any markers, center them in the map
				if (mItems.size() > 0) {
					final LatLngBounds bounds = builder.build();
					try {
						// First fit all markers with padding. If that would zoom in past
						// DESIRTED_ZOOM_LEVEL, for example with one marker or markers close
						// together, the camera is pulled back to that level around the center.
						mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, MAP_PADDING));

						LatLng northeast = bounds.northeast;
						LatLng southwest = bounds.southwest;

						LatLng nCenter = new LatLng((northeast.latitude + southwest.latitude) / 2, (northeast.longitude + southwest.longitude) / 2);
						// A single marker gives point bounds, so the marker itself becomes the
						// center.
						if (mItems.size() == 1) {
							southwest = northeast = mItems.get(0).getPosition();
							nCenter = northeast;
						}

						View map = getView();
						int zoomLevelCalculation = getBoundsZoomLevel(northeast, southwest, map.getMeasuredWidth(), map.getMeasuredHeight());

						if (zoomLevelCalculation > DESIRTED_ZOOM_LEVEL) {
							mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(nCenter, DESIRTED_ZOOM_LEVEL));
						}
					} catch (IllegalStateException ise) {
						if (Log.WARN) {
							Log.w(TAG, "Cannot display map correctly", ise);
						}
					}
				}
			}

		};

		/**
		 * Changes the map from satellite, terrain etc.
		 */
		private final OnClickListener mModeListener = new OnClickListener() {
			private int mType = GoogleMap.MAP_TYPE_NORMAL;

			@Override
			public void onClick(View v) {
				// Cycles NORMAL, SATELLITE, TERRAIN, HYBRID and wraps back to NORMAL. This relies
				// on those constants being consecutive ints.
				mType++;
				if (mType > GoogleMap.MAP_TYPE_HYBRID) {
					mType = GoogleMap.MAP_TYPE_NORMAL;
				}

				// mMap stays null until the async map callback, but the chosen type still
				// advances.
				if (mMap != null) {
					mMap.setMapType(mType);
				}
			}
		};

		/**
		 * Opens a thread to load the places on the map and display a progress dialog during that time.
		 */
		private final AsyncTask<String, MarkerOptions, Void> mLoadingTask = new AsyncTask<String, MarkerOptions, Void>() {
			// An AsyncTask instance can run only once, so a second execute() throws.
			private LatLngBounds.Builder mBoundsBuilder;

			/**
			 * Makes sure user can interrupt the loading of images.
			 */
			private final OnCancelListener mCancelListener = new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// After cancel, onPostExecute is not called, so the dialog is dismissed here
					// instead.
					cancel(true);
					arg0.dismiss();

					mContext.onGoBack();
				}
			};

			/**
			 * Sets up anything needed to display a dialog.
			 */
			@Override
			protected void onPreExecute() {
				// Indeterminate and cancelable, so the back key triggers mCancelListener.
				mDialog = ProgressDialog.show(mContext, getString(R.string.ProgressTitleLocatingImages), getString(R.string.ProgressMessagePlacingImagesOnMap), true, true);
				mDialog.setOnCancelListener(mCancelListener);
				mBoundsBuilder = new LatLngBounds.Builder();
			}

			/**
			 * Loads the markers on a background thread. Publishing the progress, will trigger a call to onProgressUpdate.
			 */
			@Override
			protected Void doInBackground(String... arg0) {

				for (String filePath : arg0) {

					// Only IR images are placed. Files whose EXIF has no GPS position return null
					// and are skipped.
					if (Utils.isFileImageIrType(filePath)) {
						double[] location = Utils.getExifGPSLatLong(filePath);
						if (location != null) {
							final File file = new File(filePath);
							// Hue 210 is in degrees on the 0 to 360 color wheel.
							final MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(location[0], location[1])).title(file.getName()).snippet(file.getAbsolutePath()).icon(BitmapDescriptorFactory.defaultMarker(210));

							// Markers must be added on the UI thread, so each one is handed to
							// onProgressUpdate.
							publishProgress(markerOptions);
						}
					}
				}

				return null;
			}

			/**
			 * This call is made when the background thread publishes its result. Here we simply add another place to the map.
			 * 
			 * @param mapMarker
			 *            The options of the marker to add.
			 */
			@Override
			protected void onProgressUpdate(MarkerOptions... mapMarker) {
				final Marker marker = mMap.addMarker(mapMarker[0]);
				mItems.add(marker);
				mBoundsBuilder.include(marker.getPosition());
				// Before layout, bounds are only accumulated. The layout listener centers the map
				// once it has a size.
				if (mIsMapReady) {
					try {
						mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mBoundsBuilder.build(), MAP_PADDING));
					} catch (IllegalStateException ise) {
						Log.w(TAG, "Map not ready and flag haven't prevented the crash.");
					}
				}
			}

			/**
			 * This loading is done, center map and dismiss dialog.
			 */
			@Override
			protected void onPostExecute(Void result) {
				// The final centering applies the zoom cap to all loaded markers.
				mCenterListener.onClick(null);
				mDialog.dismiss();
			}
		};

		/**
		 * Setup the map, this method also registers all event listeners.
		 */
		private void setUpMap() {
			Log.entry(TAG, "setUpMap()");

			final GoogleMap map = mMap;

			map.getUiSettings().setZoomControlsEnabled(true);
			map.setInfoWindowAdapter(mBaloonAdapter);

			final View mapView = getView();
			// A dead observer throws when a listener is added to it.
			if (mapView.getViewTreeObserver().isAlive()) {
				mapView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						// The listener is removed first so it fires only once. The older method
						// name is the only one below Jelly Bean.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
						mIsMapReady = true;
						// Stick center to a workable position
						mCenterListener.onClick(null);
					}
				});
			}

			// Load the markers in background
			mLoadingTask.execute(mFiles.toArray(new String[mFiles.size()]));
		}

		/**
		 * If not already done, creates the map.
		 */
		private void setUpMapIfNeeded() {
			// Do a null check to confirm that we have not already instantiated the map.
			if (mMap == null) {
				// Try to obtain the map from the SupportMapFragment.
				this.getMapAsync(googleMap -> {
					this.mMap = googleMap;
					setUpMap();
				});
			}
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

			// mContext stays null unless the host is a MainActivity. The info window and the
			// cancel listener both use it.
			if (activity instanceof MainActivity) {
				mContext = (MainActivity) activity;
			}
		}

		/**
		 * On resume, we make sure the map is initialized.
		 */
		@Override
		public void onResume() {
			Log.entry(TAG, "FlirMapFragment.onResume()");

			super.onResume();

			// Get the file list
			@SuppressWarnings("unchecked")
			final Vector<String> files = (Vector<String>) getArguments().get(KEY_SELECTED_FILES);
			mFiles = files;

			setUpMapIfNeeded();

			Log.exit(TAG, "FlirMapFragment.onResume()");
		}

		@Override
		public void onDestroyView() {
			mLoadingTask.cancel(true);
			if (mDialog != null) {
				mDialog.dismiss();
			}
			super.onDestroyView();
		}

	}

	private static final String TAG = MapImagesActivity.class.getSimpleName();

	private static final String KEY_SELECTED_FILES = "selected_files";

	private FlirMapFragment mMapFragment;

	/**
	 * Back will stop the opening of the activity.
	 */
	@Override
	public boolean onBackPressed() {
		finish();
		return true;
	}

	/**
	 * Make use additional menu items.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setHasOptionsMenu(true);
	}

	/**
	 * Create additional menu items for activity.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.entry(TAG, "onCreateOptionsMenu()");

		inflater.inflate(R.menu.map_menu, menu);
	}

	/**
	 * Let's android create the user interface.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		super.onCreateView(inflater, container, state);

		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.map, null);

		mMapFragment = (FlirMapFragment) getChildFragmentManager().findFragmentById(R.id.map_parent);
		if (mMapFragment == null) {
			mMapFragment = new FlirMapFragment();
			// The child map fragment reads KEY_SELECTED_FILES from these same arguments.
			mMapFragment.setArguments(getArguments());
			// Add the map fragment as a child of this fragment
			getChildFragmentManager().beginTransaction().add(R.id.map_parent, mMapFragment).commit();
		}

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.entry(TAG, "onOptionsItemSelected( " + item + " )");

		final int id = item.getItemId();
		final OnClickListener listener;
		if (id == R.id.ToolButtonMode) {
			listener = mMapFragment.mModeListener;
		} else if (id == R.id.ToolButtonCenter) {
			listener = mMapFragment.mCenterListener;
		} else {
			return super.onOptionsItemSelected(item);
		}

		// Neither listener reads its View argument, so null is passed.
		listener.onClick(null);
		return true;
	}

}
