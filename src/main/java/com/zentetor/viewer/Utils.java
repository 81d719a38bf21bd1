/*
 * Classifies files by their lower-cased extension and wraps small platform tasks: connectivity
 * checks, toasts, resolving a URI to a file path, list headers, compass points, EXIF GPS reading
 * and formatting, opening a file in another app, tablet detection, stream-to-string, duration text
 * and margins. The extension tests build on one another: hasExtension underlies the single-kind
 * tests, which combine into isFileMedia, isReportableFile and isMediaFile. The class keeps no
 * mutable state; only the compass table is shared, and it is only read.
 */
package com.zentetor.viewer;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetor.atlas.live.device.services.importer.FlirFile;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.resources.AppResources.LayoutIds;
import com.zentetor.viewer.login.networking.ConnectionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Viewer helpers: file kinds by extension, messages, paths, EXIF GPS. The shared helpers
 * (dip2pix, sleep, vibrate, copy) come from com.zentetor.flirsdk.tools.Utils.
 */
public class Utils extends com.zentetor.flirsdk.tools.Utils {

	/**
	 * Eight points clockwise from north, 45 degrees apart, so a direction's index is its angle
	 * divided by 45, rounded.
	 */
	private static final String[] COMPASS_DIRECTIONS = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

	private static boolean hasExtension(String path, String... extensions) {
		if (path == null) {
			return false;
		}
		// Lower-casing with a fixed locale makes the test case-insensitive the same way on every
		// device, so "CLIP.MP4" matches ".mp4"; a null path matches no kind at all.
		String lower = path.toLowerCase(Locale.US);
		for (String extension : extensions) {
			if (lower.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isFileImageIrType(String path) {
		return FlirFile.isFileImageIrType(path);
	}

	public static boolean isFileSequence(String path) {
		return hasExtension(path, ".csq");
	}

	public static boolean isFilePDF(String path) {
		return hasExtension(path, ".pdf");
	}

	public static boolean isFileCSV(String path) {
		return hasExtension(path, ".csv");
	}

	public static boolean isFileMovie(String path) {
		return hasExtension(path, ".mp4", ".3gp", ".avi", ".mpg", ".mov");
	}

	public static boolean isFileAudio(String path) {
		return hasExtension(path, ".m4a", ".aac", ".amr", ".wav", ".mp3");
	}

	public static boolean isFileMedia(String path) {
		return isFileMovie(path) || isFileAudio(path);
	}

	/**
	 * A log session is a .db file other than the image database.
	 */
	public static boolean isFileLogSession(String path) {
		// A null path fails hasExtension first, so new File(null) is never reached. Only bare file
		// names are compared, so a .db in any folder with the image database's name is not a log
		// session.
		return hasExtension(path, ".db") && !new File(path).getName().equals(new File(String.valueOf(SDManager.pathDB)).getName());
	}

	public static boolean isReportableFile(String path) {
		return isFileImageIrType(path) || isFileLogSession(path);
	}

	/**
	 * A file worth importing from a camera: images, sequences, movies and, when withDocuments is
	 * set, reports and CSV files.
	 */
	public static boolean isMediaFile(String name, boolean withDocuments) {
		return isFileImageIrType(name) || isFileSequence(name) || isFileMedia(name)
				|| (withDocuments && (isFilePDF(name) || isFileCSV(name)));
	}

	/**
	 * @return -1 without a connected network, else the ConnectivityManager type (TYPE_WIFI = 1).
	 */
	public static int getConnectionType(Context context) {
		// Returns -1 before asking the ConnectivityManager when ConnectionUtils reports no
		// internet; a null active network at that moment also gives -1.
		if (!ConnectionUtils.checkInternet(context)) {
			return -1;
		}
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null ? info.getType() : -1;
	}

	public static void notifyUser(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * @return the file behind a file: URI or a MediaStore content: URI, or null.
	 */
	public static String getPath(Uri uri, Context context) {
		// A file: URI needs no lookup; its path is returned as is.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		// Any other URI is queried for the DATA column only. No row leaves null, and
		// getColumnIndexOrThrow's IllegalArgumentException when the provider has no such column is
		// caught, so null is returned; the finally closes the cursor on every path.
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
				}
			} catch (IllegalArgumentException e) {
				// no data column for this URI
			} finally {
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * A list section header: the title in IdResources.Label and a hidden IdResources.ProgressBar.
	 */
	public static ViewGroup getListDivider(Context context, int titleResId) {
		// Inflated without a parent, so the caller adds the header to its list or layout itself.
		ViewGroup divider = (ViewGroup) LayoutInflater.from(context).inflate(LayoutIds.list_divider, null);
		((TextView) divider.findViewById(IdResources.Label)).setText(titleResId);
		return divider;
	}

	public static String getCompassDirection(int degrees) {
		// Degrees are wrapped into 0..359 first so negatives work, then rounded to the nearest 45;
		// the final modulo folds 8 back to N. Example: -30 becomes 330, 330/45 = 7.33 rounds to 7,
		// NW; 350 gives 7.78, rounds to 8, folds to 0, N.
		int index = (int) Math.round(((degrees % 360 + 360) % 360) / 45.0) % COMPASS_DIRECTIONS.length;
		return COMPASS_DIRECTIONS[index];
	}

	/**
	 * @return {latitude, longitude} from the file's EXIF data, or null.
	 */
	public static double[] getExifGPSLatLong(String path) {
		try {
			float[] latLong = new float[2];
			// getLatLong fills the array and returns false when the file has no GPS tags, which
			// falls through to null just like an unreadable file.
			if (new ExifInterface(path).getLatLong(latLong)) {
				return new double[] { latLong[0], latLong[1] };
			}
		} catch (IOException e) {
			// no EXIF data
		}
		return null;
	}

	public static String[] getExifGPSLatLongString(String path) {
		double[] latLong = getExifGPSLatLong(path);
		if (latLong == null) {
			return null;
		}
		// The absolute value is formatted as degrees:minutes:seconds and the sign becomes a
		// hemisphere letter, e.g. a latitude of -33.5 starts with 33:30 and ends in " S"; zero
		// counts as N or E.
		return new String[] { Location.convert(Math.abs(latLong[0]), Location.FORMAT_SECONDS) + (latLong[0] < 0 ? " S" : " N"),
				Location.convert(Math.abs(latLong[1]), Location.FORMAT_SECONDS) + (latLong[1] < 0 ? " W" : " E") };
	}

	public static void displayFile(Context context, String path, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
		try {
			// When no installed app handles the type, the exception's message is shown as a toast
			// instead of the call failing.
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			notifyUser(context, e.getMessage());
		}
	}

	public static boolean isTablet(Context context) {
		// The mask keeps only the screen-size bits; since the size constants rise with screen
		// size, both large and xlarge screens count as tablets.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static String convertStreamToString(InputStream is, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(is, out);
		} finally {
			// The input stream is closed here even when copying fails, so the caller hands over
			// its ownership.
			is.close();
		}
		// Decoding happens once at the end, so multi-byte characters split across copy buffers
		// stay whole; an unknown charset name throws UnsupportedEncodingException, which is an
		// IOException.
		return out.toString(charset);
	}

	public static String millisToTime(long millis) {
		long seconds = millis / 1000;
		// Whole days first, then hours within the day, minutes and seconds; the sub-second part is
		// dropped. Example: 90061000 ms is 90061 s, giving "1d 01:01:01".
		return String.format(Locale.US, "%dd %02d:%02d:%02d", seconds / 86400, (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60);
	}

	public static void setViewMargin(View view, Resources resources, float margin) {
		// The cast needs margin layout params, i.e. a parent layout that supports margins; the
		// float is truncated to whole pixels and applied to all four sides, and setting the params
		// back makes the view lay out again.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		params.setMargins((int) margin, (int) margin, (int) margin, (int) margin);
		view.setLayoutParams(params);
	}
}
