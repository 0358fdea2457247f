/*
 * Binds each unit in a JSON array to a table row showing name, address, online state, time, speed
 * and an icon. Each unit's "rowValue" array holds dataType/dataValue pairs that are searched by
 * type, and the R.string.na text stands in for any missing value. Icons come from a file cache
 * named by the URL-encoded icon address, kept in a hidden folder on mounted external storage or
 * else in the app cache dir. On a cache miss the icon is downloaded, written to that file, then
 * decoded and shown on the UI thread, but only if the row still shows the same address.
 */
package com.bravaro.dashboard.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.adapters.base.BaseJsonArrayAdapter;
import com.bravaro.remote.RemoteHttpClient;
import com.bravaro.remote.handlers.BinaryResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UnitsTableAdapter extends BaseJsonArrayAdapter {

	private Context mContext;

	/**
	 * Holds a row's child views, found once when the row is inflated, so recycled rows skip the
	 * findViewById lookups.
	 */
	private final class ViewHolder {
		public ImageView icon, status;
		public TextView name, address, time, speed;
		public View container;
	}

	public UnitsTableAdapter(Context context, JsonArray array) {
		super(array);
		this.mContext = context;
	}

	private static String getElementByIndex(JsonArray jsonElements, int index) {
		return !jsonElements.get(index).isJsonNull()
				&& !jsonElements.get(index).getAsJsonObject().get("dataValue").isJsonNull() ? jsonElements.get(index).getAsJsonObject().get("dataValue")
				.getAsString() : "N/A";
	}

	/**
	 * Scans linearly and returns the first matching dataValue, skipping entries whose element,
	 * dataType or dataValue is JSON null. For example, [{dataType:"NAME",dataValue:"Truck 4"}]
	 * gives "Truck 4" for "NAME" and R.string.na for "SPEED".
	 */
	private String getElementByDataType(JsonArray jsonElements, String dataType) {
		for (JsonElement element : jsonElements) {
			if (!element.isJsonNull()
					&& !element.getAsJsonObject().get("dataType").isJsonNull()
					&& !element.getAsJsonObject().get("dataValue").isJsonNull()) {
				if (element.getAsJsonObject().get("dataType").getAsString().equals(dataType)) {
					return element.getAsJsonObject().get("dataValue").getAsString();
				}
			}
		}
		return mContext.getString(R.string.na);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.unit_table_item, parent, false);

			holder = new ViewHolder();
			holder.container = convertView;
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			holder.status = (ImageView) convertView.findViewById(R.id.status);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.speed = (TextView) convertView.findViewById(R.id.speed);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Even rows are transparent and odd rows light_blue, so position 3 is blue. The colour is
		// set on every bind because a recycled view keeps its old background.
		if (position % 2 == 0) {
			holder.container.setBackgroundColor(Color.TRANSPARENT);
		} else {
			holder.container.setBackgroundColor(mContext.getResources().getColor(R.color.light_blue));
		}

		final ImageView iconImageView = holder.icon;
		// Clears the previous unit's icon from a recycled row, so it does not show while the new
		// icon loads.
		iconImageView.setImageBitmap(null);
		JsonElement unit = mArray.get(position);
		JsonArray rowValue = unit.getAsJsonObject().getAsJsonArray("rowValue");
		holder.name.setText(getElementByDataType(rowValue, "NAME"));
		holder.address.setText(getElementByDataType(rowValue, "ADDRESS"));

		// parseBoolean is true only for "true" in any case, so R.string.na or any other value
		// shows the unconnection icon.
		boolean online = Boolean.parseBoolean(getElementByDataType(rowValue, "IS_ONLINE"));
		if (online) {
			holder.status.setImageResource(R.drawable.connection);
		} else {
			holder.status.setImageResource(R.drawable.unconnection);
		}

		holder.time.setText(getElementByDataType(rowValue, "UNIX_TIME"));
		holder.speed.setText(getElementByDataType(rowValue, "SPEED"));
		final String iconUrl = getElementByDataType(rowValue, "IMAGE");
		// The row remembers whose icon it shows, so a download that ends after the row was bound to
		// another unit is not shown on it.
		iconImageView.setTag(iconUrl);

		// A cache hit is shown at once; no request is made.
		final Bitmap b = getUnitIcon(iconUrl);
		if (b != null) {
			iconImageView.setImageBitmap(b);
		}
		else if (!iconUrl.equals(mContext.getString(R.string.na))) {
			// Not cached yet, and the row has an icon address: download the icon, store it in the
			// cache dir, then show it
			RemoteHttpClient.getInstance().post(iconUrl, null, new BinaryResponseHandler() {
				@Override
				public void onSuccessBinary(byte[] binary) {
					super.onSuccessBinary(binary);
					try {
						File cacheDir;
						// Uses the same directory choice as getUnitIcon, so the next bind finds
						// this file.
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							cacheDir = new File(Environment.getExternalStorageDirectory(), "." + mContext.getString(R.string.app_name));
						}
						else {
							cacheDir = mContext.getCacheDir();
						}

						if (!cacheDir.exists()) {
							cacheDir.mkdirs();
						}
						// URL-encoding turns the whole address into one file name, because "/"
						// becomes "%2F".
						final File f = new File(cacheDir, URLEncoder.encode(iconUrl, "UTF-8"));

						try (FileOutputStream fos = new FileOutputStream(f)) {
							fos.write(binary);
						}

						// Decoding and setImageBitmap run via post on the view's own thread, not
						// on the response callback.
						iconImageView.post(new Runnable() {
							@Override
							public void run() {
								Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
								// The tag check drops icons whose row has since been rebound to
								// another address.
								if (bitmap != null && iconUrl.equals(iconImageView.getTag())) {
									// The result is square, with each side equal to the height
									// times the density: 48 px at density 2 gives 96×96.
									int size = (int) (bitmap.getHeight() * mContext.getResources().getDisplayMetrics().density);
									bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
									iconImageView.setImageBitmap(bitmap);
								}
							}
						});
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Throwable error) {
					super.onFailure(statusCode, error);
				}
			});
		}

		return convertView;
	}

	/**
	 * Returns the cached icon scaled like the downloaded one. It returns null when the file is
	 * absent, cannot be decoded, or any exception occurs.
	 */
	private Bitmap getUnitIcon(final String iconUrl) {
		Bitmap result = null;

		try {
			File cacheDir;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				cacheDir = new File(Environment.getExternalStorageDirectory(), "." + mContext.getString(R.string.app_name));
			}
			else {
				cacheDir = mContext.getCacheDir();
			}

			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			File f = new File(cacheDir, URLEncoder.encode(iconUrl, "UTF-8"));
			if (f.exists()) {
				result = BitmapFactory.decodeFile(f.getAbsolutePath());
				if (result != null && mContext != null) {
					int size = (int) (result.getHeight() * mContext.getResources().getDisplayMetrics().density);
					return Bitmap.createScaledBitmap(result, size, size, true);
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
