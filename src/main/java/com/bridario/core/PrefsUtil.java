/*
 * Opens SharedPreferences in private, multi-process mode, either the app-wide file or one named by
 * the caller.
 */
package com.bridario.core;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {
	
	public static SharedPreferences getAppPreferences(Context context) {
		// The name is the package name plus "_preferences", the same file Android uses for the
		// app's default preferences.
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
	}
	
	static SharedPreferences getNamedPreferences(String name, Context context) {
		return context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
	}
	
}
