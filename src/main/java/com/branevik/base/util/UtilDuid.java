/*
 * Gathers device and app details from a Context and reduces the hardware ones to a short
 * hexadecimal identifier. Each getter catches its own failures and falls back to an empty string
 * (or 9 for the version code), so getDuid can concatenate their results without checks. getDuid
 * hashes IMEI, MAC, model and serial with SHA1 and keeps 16 of the 40 hex digits. The Context
 * passed to Create or the constructor is held for the object's lifetime and used for system
 * services and package lookups.
 */
package com.branevik.base.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UtilDuid {
	private Context mContext;
	
	public static UtilDuid Create(Context mContext){
		return new UtilDuid(mContext);
	}
	
	public UtilDuid(Context mContext){
		this.mContext = mContext;
	}
	
	/**
	 * Returns the named system service, or null when the lookup throws; callers check for null
	 * before using it.
	 */
	private Object getManager(String serviceName) {
		Object manager = null;
		try {
			manager = mContext.getSystemService(serviceName);
		} catch (Throwable tx) {
		}
		return manager;
	}

	//获取设备的imei码  
	public String getImei(){
		try {
			TelephonyManager manager = (TelephonyManager) getManager(Context.TELEPHONY_SERVICE);
			if (manager != null) {
	    		// getDeviceId throws a SecurityException without the phone-state permission; the
	    		// catch below turns that into an empty string, the same as a null id.
	    		String tmDevice = manager.getDeviceId();
	        	if(tmDevice != null)
	        		return tmDevice;
	          }
	      }
		catch (Exception e) {}
		return "";
	}
	
	public String getMac() {
		try {
			WifiManager manager = (WifiManager) getManager(Context.WIFI_SERVICE);
			if (manager != null) {
				WifiInfo info = manager.getConnectionInfo();
				if (info != null) {
					String macAddress = info.getMacAddress();
					if (macAddress != null)
						return macAddress;
				}
			}
		} catch (Exception e) {
		}
		return "";
	}
	/**
	 * Get the application packaged name.
	 */
	public String getPackageName() {
		return mContext.getPackageName();
	}
	/**
	 * 获取硬件型号
	 */
	public String getModel() {
		return android.os.Build.MODEL == null ? "" : android.os.Build.MODEL;
	}
	/**
	 * 获取硬件序列号
	 */
	public String getSerial() {
		// android.os.SystemProperties is not public API, so it is reached by reflection. get(key,
		// default) yields "unknown" when the property is unset, and any reflection failure or an
		// SDK below Gingerbread gives an empty string.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class);
				return (String) get.invoke(c, "ro.serialno", "unknown");
			} catch (Throwable th) {
			}
		}
		return "";
	}
	/**
	 * Get the application packaged version code, default value is 9.
	 */
	public int getVersionCode() {
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(getPackageName(), 0);
			if (packageInfo != null) {
				int versionCode = packageInfo.versionCode;
				// Zero or negative codes are treated like a failed lookup and fall through to 9.
				if (versionCode > 0)
					return versionCode;
			}
		} catch (Exception ex) {
		}
		return 9;
	}
	/***
	 * 由设备信息的SHA1摘要截取16位作为设备标识
	 */
	public String getDuid() {
		String duid = getImei() + getMac() + getModel() + getSerial();
		duid = SHA1(duid);
		String result = "";
		try {
			// SHA-1 yields 40 hex digits, and characters 0–7 and 16–23 are joined into a 16-digit
			// id. If SHA1 returned an empty string, substring throws and the id stays empty.
			result = duid.substring(0, 8) + duid.substring(16, 24);
		} catch (Exception e) {
		}
		return result;
	}
	public static String SHA1(String text) {
        try {
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("SHA-1");
            // getBytes uses the platform default charset, so non-ASCII input may hash differently
            // on devices with different defaults.
            digest.update(text.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // 字节数组转换为 十六进制 数
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF stops sign extension: byte -1 would become ffffffff but gives
                // ff. A byte of 10 gives "a" and is padded to "0a" below, so every byte takes two
                // digits.
                String shaHex = Integer.toHexString(messageDigest[i] & 0xFF);
                if (shaHex.length() < 2) {
                    hexString.append(0);
                }
                hexString.append(shaHex);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
