/*
 * Compares the installed version name with a version string from the server and returns 0, 1 or 2
 * to say whether an update is needed. The arguments are also kept in static fields. Any failure,
 * such as a null version or a non-numeric part, is logged and gives 0.
 */
package com.landadex.enel.carsharing.util;

import android.content.Context;

import com.landadex.enel.carsharing.AppState;

public class VersionChecker {
	private static String latestVersion;
	private static Boolean forceUpdate;
	
	/**
	 * Return codes:
	 * 0: no update
	 * 1: need to update
	 * 2: could update, until the warning has locked the app; then 0
	 */
	public static int checkVersion(Context context, String latestVersion, Boolean isForceUpdate) {
		VersionChecker.latestVersion = latestVersion;
		VersionChecker.forceUpdate = isForceUpdate;
		int code = 0;
		try {
			String currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			String[] versionServer = VersionChecker.latestVersion.split("\\.");
			String[] versionLocal = currentVersion.split("\\.");
			int compare = 0;
			// Part by part, a missing part counting as 0: "2.10" is above "2.9", "1.0.1" above "1.0".
			for (int i = 0; compare == 0 && i < Math.max(versionServer.length, versionLocal.length); i++)
				compare = Integer.compare(i < versionServer.length ? Integer.parseInt(versionServer[i]) : 0,
						i < versionLocal.length ? Integer.parseInt(versionLocal[i]) : 0);
			// Identical strings keep 0; otherwise the server version must be numerically higher.
			// For example, server 2.10 against local 2.9 gives compare > 0.
			if (VersionChecker.latestVersion != null && !VersionChecker.latestVersion.equalsIgnoreCase(currentVersion)) {
				if (compare > 0) {
					// A forced update returns 1; otherwise the result is 2, or 0 when AppState
					// reports the app as locked. A null forceUpdate throws on unboxing, which is
					// caught and gives 0.
					code = VersionChecker.forceUpdate ? 1 : AppState.getInstance(context).isLocked() ? 0 : 2;
				}
			}
		} catch (Exception e) {
			Logger.error("CarSharing checkVersionUtils", "Exception: " + e.getMessage());
		}
		return code;
	}
}
