/*
 * Builds log locations on external storage from the localized app title, all fixed when the class
 * loads.
 */
package com.selnevex.utils.resource;

import android.os.Environment;

import java.io.File;

public class LogPaths
{
	public static final String APP_TITLE = StringLookup.getLocalizedString("app_title");
	public static final String LOG_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + APP_TITLE + "Log";
	/**
	 * LOGS_DIR ends with a separator, so CRASH_DIR is <root>/<title>Log/Logs/Crash without a
	 * trailing one.
	 */
	public static final String LOGS_DIR = LOG_ROOT + File.separator + "Logs" + File.separator;
	public static final String APP_LOG_DIR = LOGS_DIR + "App";
	public static final String CRASH_DIR = LOGS_DIR + "Crash";
	public static final String FIRMWARE_DIR = LOGS_DIR + "Firmware";
	public static final String LOG_ZIP = LOG_ROOT + File.separator + "log.zip";
}
