/*
 * Static helpers for an Android app: installing an APK through a FileProvider content URI, reading
 * the app's version code, classifying the active network, and probing the device's CPU.
 * getArchType decides between 32 and 64 bits by trying three sources in order, stopping at the
 * first that reports 64. The sources are the 64-bit ABI list system property read by reflection,
 * the first line of /proc/cpuinfo, and the ELF class byte of the system libc. The architecture
 * probes and the installer catch their own exceptions and fall back to a default result, and most
 * probe logging only happens when LOGENABLE is set.
 */
package com.valraren.Ultimatefootballmobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class Util {

	/**
	 * Index of the class byte within the 16-byte ELF identification, followed by the standard
	 * class values for 32-bit and 64-bit objects.
	 */
	private static final int EI_CLASS = 4;
	private static final int ELFCLASS32 = 1;
	private static final int ELFCLASS64 = 2;

	/**
	 * getArchType treats any non-empty value of this property as proof of a 64-bit CPU.
	 */
	private final static String CPU_ARCHITECTURE_KEY_64 = "ro.product.cpu.abilist64"; // 64bit cpu
	public final static String CPU_ARCHITECTURE_TYPE_32 = "32";
	public final static String CPU_ARCHITECTURE_TYPE_64 = "64";
	private final static String SYSTEM_LIB_C_PATH = "/system/lib/libc.so";
	private final static String SYSTEM_LIB_C_PATH_64 = "/system/lib64/libc.so";
	private final static String PROC_CPU_INFO_PATH = "/proc/cpuinfo"; // 判断64bit系统的备选方案
	private static boolean LOGENABLE = false;      //控制是否显示log
	// Log Tag
	private static String LogTag = "Util+++++++++>>>>>";

	/**
	 * Builds a VIEW intent for the APK as a content URI and starts it from the given activity; any
	 * failure is printed and swallowed, so the caller gets no signal that nothing was launched.
	 */
	public static void installApk(Activity activity, String filePath) {
		try {
			Log.e(LogTag, "installApk ："+ filePath);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Log.e(LogTag, "installApk0:"+ filePath);
			File file = new File(filePath);
			// The authority must match a FileProvider declared by the app, and the file must lie
			// under one of its configured paths, or getUriForFile throws and the install silently
			// stops.
			String authority = activity.getApplicationContext().getPackageName() + ".fileProvider";
			Log.e(LogTag, "installApk1:"+ authority);
			Uri contentUri = FileProvider.getUriForFile(activity, authority, file);
			Log.e(LogTag, "installApk11:"+ authority);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Log.e(LogTag, "installApk12:"+ authority);
			Log.e(LogTag, "installApk3:");
			intent.setDataAndType(contentUri,"application/vnd.android.package-archive");

			Log.e(LogTag, "installApk4:");
			List<ResolveInfo> resInfoList = activity.getPackageManager()
					.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			Log.e(LogTag, "installApk5:");
			// Each package that can handle the intent is granted read and write access to the URI
			// so the installer can open the file.
			for (ResolveInfo resolveInfo : resInfoList) {
				activity.grantUriPermission(resolveInfo.activityInfo.packageName, contentUri,
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			Log.e(LogTag, "installApk6:");
			activity.startActivity(intent);
			Log.e(LogTag, "installApk7:");
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Checks only the primary ABI property; if reflection fails, the "arm" default makes the
	 * result false.
	 */
	public static boolean checkIfCPUx86() {
		return getSystemProperty("ro.product.cpu.abi", "arm").contains("x86");
	}

	/**
	 * For example, a device with an empty abilist64 property whose cpuinfo first line mentions
	 * AArch64 returns "64" from the second check without the libc being read.
	 */
	public static String getArchType(Context context) {
		String abiList64 = getSystemProperty(CPU_ARCHITECTURE_KEY_64, "");
		if (abiList64.length() > 0) {
			if (LOGENABLE) {
				Log.d(LogTag, "CPU arch is 64bit");
			}
			return CPU_ARCHITECTURE_TYPE_64;
		}
		if (isCPUInfo64()) {
			return CPU_ARCHITECTURE_TYPE_64;
		}

		if (isLibc64()) {
			return CPU_ARCHITECTURE_TYPE_64;
		}

		if (LOGENABLE) {
			Log.d(LogTag, "return cpu DEFAULT 32bit!");
		}

		return CPU_ARCHITECTURE_TYPE_32;
	}

	/**
	 * 使用反射的方式获取属性值
	 *
	 **/
	private static String getSystemProperty(String propName, String defaultVal) {
		// The lookup below is given an empty default of its own, so defaultVal is returned only
		// when the reflective call throws.
		String value = defaultVal;
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			value = (String) (get.invoke(c, propName, ""));
		} catch (Exception e) {
			if (LOGENABLE) {
				Log.d("getSystemProperty", "key = " + propName + ", error = "
						+ e.getMessage());
			}
		}
		if (LOGENABLE) {
			Log.d("getSystemProperty", propName + " = " + value);
		}

		return value;
	}

	/**
	 * Only the first line is examined, lowercased, so a first line naming "AArch64" becomes
	 * "aarch64" and matches "arch64".
	 */
	public static boolean isCPUInfo64() {
		boolean isCPUInfo64 = false;
		File file = new File(PROC_CPU_INFO_PATH);
		if (file.exists()) {
			InputStream inputStream = null;
			BufferedReader bufferedReader = null;
			try {
				inputStream = new FileInputStream(file);
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 512);
				String line = bufferedReader.readLine();
				if (line != null && line.length() > 0
						&& line.toLowerCase(Locale.US).contains("arch64")) {
					isCPUInfo64 = true;
					if (LOGENABLE) {
						Log.d(LogTag, "/proc/cpuinfo contains is arch64");
					}
				} else {
					if (LOGENABLE) {
						Log.d(LogTag, "/proc/cpuinfo is not arch64");
					}
				}
			} catch (Throwable e) {
				if (LOGENABLE) {
					Log.d(LogTag, "read /proc/cpuinfo error = " + e.toString());
				}
			} finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return isCPUInfo64;
	}

	/**
	 * Checks the 32-bit libc path first and then the 64-bit path; a missing file, short header or
	 * class byte other than 2 means that path does not count as 64-bit.
	 */
	private static boolean isLibc64() {
		File file = new File(SYSTEM_LIB_C_PATH);
		if (file.exists()) {
			byte[] e_indent_arrary = readELFHeadrIndentArray(file);
			if (e_indent_arrary != null) {
				if (e_indent_arrary[EI_CLASS] == ELFCLASS64) {
					if (LOGENABLE) {
						Log.d(LogTag, SYSTEM_LIB_C_PATH + " is 64bit");
					}
					return true;
				}
			}
		}

		file = new File(SYSTEM_LIB_C_PATH_64);
		if (file.exists()) {
			byte[] e_indent_arrary = readELFHeadrIndentArray(file);
			if (e_indent_arrary != null) {
				if (e_indent_arrary[EI_CLASS] == ELFCLASS64) {
					if (LOGENABLE) {
						Log.d(LogTag, SYSTEM_LIB_C_PATH_64 + " is 64bit");
					}
					return true;
				}
			}
		}

		return false;
	}

	private static byte[] readELFHeadrIndentArray(File file) {
		byte[] e_indent_arrary = null;
		if (file != null) {
			if (file.exists()) {
				InputStream inputStream = null;
				try {
					inputStream = new FileInputStream(file);
					e_indent_arrary = new byte[16]; // e_indent数组长度为16
					int i = 0, offset = 0, length = 16;
					// A single read is taken; if it returns fewer than 16 bytes (or -1 at end of
					// file), the header is treated as unreadable and null is returned.
					i = inputStream.read(e_indent_arrary, offset, length);
					if (i != 16) {
						if (LOGENABLE) {
							Log.e("readELFHeadrIndentArray",
									"Error: e_indent lenght should be 16, but actual is "
											+ i);
						}
						e_indent_arrary = null;
					}
				} catch (Throwable e) {
					if (LOGENABLE) {
						Log.e("readELFHeadrIndentArray", "Error:" + e.toString());
					}
					e_indent_arrary = null;
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return e_indent_arrary;
	}

	/**
	 * Returns two strings parsed from the first two lines of /proc/cpuinfo; on IOException they
	 * keep whatever was filled in so far, starting from empty strings.
	 */
	public static String[ ] getCpuInfo(){
		String line="";
		String[] cpuInfo={"",""};
		String[] arrayOfString;
		try {
			FileReader fr = new FileReader(PROC_CPU_INFO_PATH);
			BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
			line = localBufferedReader.readLine();
			// Tokens from index 2 on skip the key and the colon; for example, "model name : X Y"
			// splits to [model, name, :, X, Y] and yields "X Y ".
			arrayOfString = line.split("\\s+");
			for (int i = 2; i < arrayOfString.length; i++) {
				cpuInfo[0] = cpuInfo[0] + arrayOfString[i] + " ";
			}
			line = localBufferedReader.readLine();
			arrayOfString = line.split("\\s+");
			// Only the third token of the second line is taken, so for "key : value" this is
			// "value".
			cpuInfo[1] += arrayOfString[2];
			localBufferedReader.close();
		} catch (IOException e) {
		}
		Log.i(LogTag, "cpuinfo:" + cpuInfo[0] + " " + cpuInfo[1]);
		return cpuInfo;
	}


	public static long getAppVersionCode(Context context) {
		long appVersionCode = 0;
		try {
			PackageManager packageManager = context.getApplicationContext().getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			// From API 28 the long version code is used; older releases only expose the int field,
			// and 0 is returned if the package lookup fails.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				appVersionCode = packageInfo.getLongVersionCode();
			} else {
				appVersionCode = packageInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("", e.getMessage());
		}
		return appVersionCode;
	}

	/**
	 * Return codes of getNetWorkType; -1 is also returned for a connected network that is neither
	 * WIFI nor MOBILE.
	 */
	private static final int NETWORKTYPE_NONE = 0;
	private static final int NETWORKTYPE_WIFI = 1;
	private static final int NETWORKTYPE_2G = 2;
	private static final int NETWORKTYPE_4G = 3;

	public static int getNetWorkType(Context ctx) {
		int N_TYPE = 0;
		ConnectivityManager cMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cMgr.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			String name = info.getTypeName();
			if (name.equalsIgnoreCase("WIFI")) {
				N_TYPE = NETWORKTYPE_WIFI;
			} else if (name.equalsIgnoreCase("MOBILE")) {
				// A mobile connection counts as the faster type only when isFastMobileNetwork
				// confirms LTE; otherwise it is reported as NETWORKTYPE_2G.
				if (isFastMobileNetwork(ctx))
					N_TYPE = NETWORKTYPE_4G;
				else
					N_TYPE = NETWORKTYPE_2G;
			} else
				N_TYPE = -1;
		} else {
			N_TYPE = NETWORKTYPE_NONE;
		}
		return N_TYPE;
	}

	private static boolean isFastMobileNetwork(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// The permission check comes first so getNetworkType is reached only when READ_PHONE_STATE
		// is held; without it every mobile connection is classed as slow.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
			return false;
		else {
			switch (telephonyManager.getNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_LTE:
					return true;
				default:
					return false;
			}
		}
	}




}
