/*
 * Reads a package's version code, checking the Play Store package's signing certificates against a
 * fixed hash, and strips a package name down to what follows a fixed list of prefixes.
 */
package app.support;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PlayStoreUtil {
	private static final List<String> knownPackagePrefixes = Collections.unmodifiableList(
			Arrays.asList("com.appspot.swisscodemonkeys.", "com.apptornado.", "com.appbrain.",
					"com.swiss_codemonkeys."));

	/**
	 * For the Play Store package it also hashes each signing certificate. A match with the
	 * expected hash returns the version code, and no match returns it negated, for example 83 or
	 * -83. Other packages return their plain version code; any failure, including a missing
	 * package, returns -1.
	 */
	public static int getPlayStoreVersionCode(String packageName) {
		PackageInfo pi = null;
		try {
			boolean fetchSig = packageName.equals("com.android.vending");
			int flags = 0;
			if (fetchSig) {
				// Identify the Play Store by a hash of its signing certificate.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					flags = PackageManager.GET_SIGNING_CERTIFICATES;
				} else {
					flags = PackageManager.GET_SIGNATURES;
				}
			}
			pi = PackageHelper.getPackageManager().getPackageInfo(packageName, flags);

			if (fetchSig) {
				boolean isPlayStore = false;

				Signature[] sigs;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					// With several signers the current APK signers are checked; otherwise the full
					// signing certificate history is.
					if (pi.signingInfo.hasMultipleSigners()) {
						sigs = pi.signingInfo.getApkContentsSigners();
					} else {
						sigs = pi.signingInfo.getSigningCertificateHistory();
					}
				} else {
					sigs = pi.signatures;
				}

				for (Signature signature : sigs) {
					String sigHash = Base64.encodeToString(Hashing.hashBytes(signature.toByteArray()),
							Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
					if ("zen2II1nK1Sx2swLcCn16w".equals(sigHash)) {
						isPlayStore = true;
						break;
					}
				}
				int versionCode = pi.versionCode;
				return isPlayStore ? versionCode : -versionCode;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			pi = null;
		}
		return pi == null ? -1 : pi.versionCode;
	}

	public static String stripKnownPrefix(String packageName) {
		// Returns the rest of the name after a known prefix, or null if none matches
		for (String prefix : knownPackagePrefixes) {
			// The first matching prefix in list order wins; for example, "<prefix>game" returns
			// "game".
			if (packageName.startsWith(prefix)) {
				return packageName.substring(prefix.length());
			}
		}
		return null;
	}
}
