/*
 * Static helpers used across the app: display measurements, network checks, blocking HTTP calls
 * that return null or false instead of throwing, bitmap handling, and byte, string and number
 * conversions. The HTTP methods run on the caller's thread and share readAll() to buffer a whole
 * reply. Only downloadFile reports progress, by posting to the handler it is given. The
 * little-endian readers and writers undo each other, while toByteArray(short) writes the
 * big-endian order.
 */
package com.welremex.Smartheart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class Utils {

	// the closed demo environment's network (HS_CLOSED_DEMO_BASE_URL's host is 10.0.0.100)
	private static final String CLOSED_DEMO_NETWORK = "10.0.0.";

	public static int getStatusBarHeight(Context ctx) {
		int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");

		// An identifier of 0 means the platform has no such dimension, and then the height is 0.
		return resourceId > 0 ? ctx.getResources().getDimensionPixelSize(resourceId) : 0;
	}

	public static int dpToPixels(Context ctx, int dp) {
		// The cast truncates: 10 dp gives 15 px at density 1.5 and 13 px at density 1.33.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
	}

	/**
	 * True when the navigation keys take part of the real screen.
	 */
	public static boolean hasSoftKeys(WindowManager windowManager) {
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics realMetrics = new DisplayMetrics();
		display.getRealMetrics(realMetrics);
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// getMetrics leaves out the system decorations and getRealMetrics does not, so any
		// difference in either dimension is taken as soft keys.
		return realMetrics.widthPixels - metrics.widthPixels > 0 || realMetrics.heightPixels - metrics.heightPixels > 0;
	}

	/**
	 * The closed demo environment is its own Wi-Fi network: true when this device's Wi-Fi address is in it.
	 */
	public static boolean isClosedDemoEnvironment(Context ctx) {
		try {
			WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			int ip = wifi.getConnectionInfo().getIpAddress();
			String address = (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);

			// An address of 0 means no Wi-Fi address; a missing service or connection info throws
			// into the catch and also gives false.
			return ip != 0 && address.startsWith(CLOSED_DEMO_NETWORK);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * The active connection's type: "wifi" or "mobile", or "NONE" when offline.
	 */
	public static String getInternetConnectionType(Context ctx) {
		ConnectivityManager conManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conManager.getActiveNetworkInfo();

		if (netInfo == null)
			return "NONE";

		// Any type that isn't Wi-Fi, ethernet included, is reported as "mobile".
		return netInfo.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/**
	 * Posts the pairs as a form and returns the reply's body, or null on failure.
	 */
	public static String postData(String url, ArrayList<BasicNameValuePair> pairs) {
		try {
			StringBuilder form = new StringBuilder();

			for (BasicNameValuePair pair : pairs) {
				// Pairs are joined as URL-encoded name=value with '&' between them: ("a", "x y")
				// and ("b", "1") give "a=x+y&b=1".
				if (form.length() > 0)
					form.append('&');

				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}

			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			// Any status other than 200, including another 2xx code, gives null.
			return con.getResponseCode() == HttpURLConnection.HTTP_OK ? new String(readAll(con.getInputStream()), "UTF-8") : null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * The body of the URL, or null on failure.
	 */
	public static String downloadString(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

			return con.getResponseCode() == HttpURLConnection.HTTP_OK ? new String(readAll(con.getInputStream()), "UTF-8") : null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Downloads the URL into the file, reporting the percentage done on the handler's thread.
	 */
	public static boolean downloadFile(String url, String path, Context ctx, Handler handler, final OnProgress progress) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;

			// The length is -1 when the server doesn't send one, and then no progress is posted.
			int length = con.getContentLength();
			InputStream in = con.getInputStream();
			FileOutputStream out = new FileOutputStream(path);
			byte[] buffer = new byte[8192];
			int total = 0;
			int read;

			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				total += read;

				if (length > 0 && progress != null) {
					// Multiplying by 100L keeps the product in long so it can't overflow:
					// 3,000,000 of 10,000,000 bytes gives 30.
					final int percentage = (int) (100L * total / length);

					// One Runnable is posted per chunk read, so the same percentage can arrive
					// several times.
					handler.post(new Runnable() {
						@Override
						public void run() {
							progress.onProgress(percentage);
						}
					});
				}
			}

			out.close();
			in.close();

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public static Bitmap downloadBitmap(String url) {
		try {
			InputStream in = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();

			return bitmap;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static Bitmap rotateBitmap(Bitmap source, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);

		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	public static String toBase64String(byte[] data) {
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	public static String encodeXmlValue(String value) {
		if (value == null)
			return null;

		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	public static String bytesToString(byte[] data, boolean hex) {
		StringBuilder sb = new StringBuilder();

		for (byte b : data)
			sb.append(hex ? String.format("%02X ", b) : (b & 0xFF) + " ");

		return sb.toString().trim();
	}

	/**
	 * The 16 bits of the value, most significant first.
	 */
	public static String toBinaryString(short value) {
		// The mask keeps negative values to 16 bits and the prefix pads on the left: 5 gives
		// "0000000000000101" and -1 gives sixteen ones.
		String bits = Integer.toBinaryString(value & 0xFFFF);

		return "0000000000000000".substring(bits.length()) + bits;
	}

	public static short ToShort(byte[] bytes) {
		// bytes[0] is the low byte, so {0x34, 0x12} gives 0x1234; the array needs at least two
		// elements.
		return (short) ((bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8));
	}

	public static int ToInt(byte[] bytes) {
		// Same little-endian order over four bytes, so {1, 0, 0, 0} gives 1.
		return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8) | ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
	}

	public static byte[] toByteArrayLittleEndian(short value) {
		// Each cast keeps the low 8 bits, so 0x1234 gives {0x34, 0x12}, which ToShort turns back
		// into 0x1234.
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	public static byte[] toByteArrayLittleEndian(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	public static byte[] toByteArray(short value) {
		// Big-endian order: 0x1234 gives {0x12, 0x34}.
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	public static byte[] toByteArray(ArrayList<Byte> bytes) {
		byte[] result = new byte[bytes.size()];

		for (int i = 0; i < result.length; i++)
			result[i] = bytes.get(i);

		return result;
	}

	public static short toUnsignedByteValue(byte value) {
		// -1 gives 255.
		return (short) (value & 0xFF);
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;

		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);

		in.close();

		return out.toByteArray();
	}
}
