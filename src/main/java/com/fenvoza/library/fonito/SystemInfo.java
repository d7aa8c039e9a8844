/*
 * Builds the device description used to identify this install and returns it as a JSON string of
 * the form {"device_id":{…}}. The fields are the network operator, manufacturer, model, a hashed
 * device code, OS name and release, app label, messaging token, and app version and build. md5
 * produces the hashed device code, and getDeviceInfo fills in Interface.AppVersion if MainActivity
 * could not. hasInternetConnection always returns true.
 */
package com.fenvoza.library.fonito;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfo {
	public static Boolean hasInternetConnection(Activity activity) {
		// No check is made; the activity argument is not used.
		return true;
	}

	/**
	 * BigInteger(1, …) treats the digest as positive, and toString(16) drops leading zeros, so the
	 * loop pads the hex back to 32 characters. It returns null only when MD5 is unavailable.
	 */
	public static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			
			// Create Hex String, zero-padded to 32 characters
			String hexString = new BigInteger(1, messageDigest).toString(16);
			while (hexString.length() < 32)
				hexString = "0" + hexString;
			return hexString;
			
		} catch (NoSuchAlgorithmException e) 
		{}
		return null;
	}

	public static String getDeviceInfo(Context ctx)
	{

		TelephonyManager telephonyMgr = null;
		String deviceCode= "";

		try {
			telephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// A null ANDROID_ID makes md5 throw in getBytes. That exception is caught and
			// deviceCode keeps its empty literal.
			deviceCode = md5(android.provider.Settings.Secure.getString(ctx.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID));
		} catch (Exception e){
		}

		if (deviceCode == null || deviceCode == "") {
			deviceCode = "";
			try {
				// This is a second lookup, tried only when the first produced nothing.
				deviceCode = md5(android.provider.Settings.Secure.getString(ctx.getContentResolver(), Build.SERIAL));
			} catch (Exception e){
			}
		}

		String appName = "";

		PackageInfo pInfo = null;


		try {

			pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			ApplicationInfo applicationInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
			if (applicationInfo != null) {
				appName = ctx.getPackageManager().getApplicationLabel(applicationInfo).toString();
			}
		} catch (Exception e) {
		}

		// A 0 here means MainActivity did not record the version. A null pInfo throws inside the
		// try, and the exception is only printed.
		if (Interface.AppVersion == 0){
			try{
				Interface.AppVersion = Double.parseDouble(pInfo.versionName);
				Interface.AppBuildVersion = pInfo.versionCode;
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		JSONObject DeviceInfo = new JSONObject();
		// The US locale makes the version format with a dot on any device, so 2.5 becomes "2.5".
		DecimalFormat nf = (DecimalFormat)DecimalFormat.getNumberInstance(Locale.US);
		JSONObject jDeviceId = new JSONObject();

		try {
			if (telephonyMgr == null){
				DeviceInfo.put("o", "");
			} else {
				DeviceInfo.put("o", telephonyMgr.getNetworkOperatorName());
			}
			DeviceInfo.put("m", Build.MANUFACTURER);
			DeviceInfo.put("d", Build.MODEL);
			DeviceInfo.put("s", deviceCode);
			DeviceInfo.put("os", "Android");
			DeviceInfo.put("ver", Build.VERSION.RELEASE);
			DeviceInfo.put("pid", appName);
			// A null token removes the "fcm_token" key instead of storing null.
			DeviceInfo.put("fcm_token", FirebaseInstanceId.getInstance().getToken());

			DeviceInfo.put("app.ver", nf.format(Interface.AppVersion));
			DeviceInfo.put("app.build", Interface.AppBuildVersion);

			jDeviceId.put("device_id", DeviceInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// "device_id" is put last, so a failure in any earlier put returns "{}".
		return jDeviceId.toString();
	}

}
