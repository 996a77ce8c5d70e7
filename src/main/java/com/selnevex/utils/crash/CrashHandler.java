/*
 * Singleton that, once init runs, replaces the process-wide default uncaught exception handler and
 * prunes crash logs at least seven days old. When an exception reaches it, it gathers package
 * version details and android.os.Build fields into deviceInfo, writes them with the stack trace to
 * a time-stamped file under LogPaths.CRASH_DIR, then waits three seconds and kills its own
 * process. The previously installed handler is called only when handleException declines, which
 * happens just for a null exception.
 */
package com.selnevex.utils.crash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.selnevex.utils.resource.LogPaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * UncaughtException处理类,在application里setDefaultUncaughtExceptionHandler
 */
@SuppressLint("SimpleDateFormat")
public class CrashHandler implements UncaughtExceptionHandler
{
	public static String tag = "crash" ;

	private static CrashHandler INSTANCE = new CrashHandler() ;

	private UncaughtExceptionHandler defaultHandler ;

	private Context context ;

	private Map<String, String> extraInfo = new HashMap<String, String>() ;

	/**
	 * Gives names such as crash-yyyy-MM-dd-HH-mm-ss.log, which sort lexically in time order;
	 * clearOldLogs relies on that ordering.
	 */
	private SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss") ;

	private Map<String, String> deviceInfo = new HashMap<String, String>() ;

	private String serverHost = "203.0.113.10" ;
	private String serverPort = "21" ;
	private String ftpUser = "YOUR_FTP_USER" ;
	private String ftpPassword = "YOUR_FTP_PASSWORD" ;

	private String appPackage = "" ;
	private String appVersionTag = "" ;

	private CrashHandler()
	{
	}

	public static CrashHandler getInstance()
	{
		return INSTANCE ;
	}

	/**
	 * Must run before a crash is handled, since collectDeviceInfo skips the version details while
	 * the stored context is null.
	 */
	public void init(Context context)
	{
		this.context = context ;

		// The current default is read before this instance replaces it, so uncaughtException can
		// still reach it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler() ;
		Thread.setDefaultUncaughtExceptionHandler(this) ;

		clearOldLogs(7) ;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		if(!handleException(ex) && defaultHandler != null)
		{
			defaultHandler.uncaughtException(thread, ex) ;
		}

		else
		{
			// Any non-null exception lands here after logging, so the process ends with exit
			// status 1.
			SystemClock.sleep(3000) ;
			android.os.Process.killProcess(android.os.Process.myPid()) ;
			System.exit(1) ;
		}
	}

	/**
	 * Returns false only for null; failures while writing the log are printed and swallowed, so a
	 * non-null exception still yields true.
	 */
	private boolean handleException(Throwable ex)
	{
		if(ex == null)
		{
			return false ;
		}

		collectDeviceInfo(context) ;

		try
		{
			saveCrashLog(ex) ;
		}

		catch(Exception e)
		{
			e.printStackTrace() ;
		}

		new Thread()
		{
			@Override
			public void run()
			{
				Looper.prepare() ;
				Looper.loop() ;
			}
		}.start() ;

		return true ;
	}

	/** 收集设备参数信息 */
	public void collectDeviceInfo(Context ctx)
	{
		try
		{
			if(this.context == null)
			{
				return ;
			}

			PackageManager pm = this.context.getPackageManager() ;
			if(pm == null)
			{
				return ;
			}

			PackageInfo pi = pm.getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES) ;
			String versionName = "" ;
			String versionCode = "" ;
			if(pi != null)
			{
				versionName = pi.versionName == null ? "null" : pi.versionName ;
				versionCode = pi.versionCode + "" ;
				deviceInfo.put("", "-----------------------------") ;
				deviceInfo.put("versionName", versionName) ;
				deviceInfo.put("versionCode", versionCode) ;
				deviceInfo.put("versionPack", pi.packageName) ;
				deviceInfo.put("", "-----------------------------") ;
			}

			appPackage = "" ;
			if(TextUtils.isEmpty(pi.packageName))
			{
				appPackage += "unknownApp" ;
			}

			else
			{
				appPackage += pi.packageName ;
			}

			appVersionTag = "" ;
			if(TextUtils.isEmpty(versionName))
			{
				appVersionTag += "unknownVer" ;
			}

			else
			{
				appVersionTag += versionName ;
			}

			if(TextUtils.isEmpty(versionCode))
			{
				appVersionTag += "_" + "unknownVerCode" ;
			}

			else
			{
				appVersionTag += "_" + versionCode ;
			}
		}

		catch(NameNotFoundException e)
		{
			e.printStackTrace() ;
		}

		// Build's fields are static, so the argument to field.get is ignored; a field that throws
		// on access is skipped and the rest are still recorded.
		Field[] fields = Build.class.getDeclaredFields() ;
		if(fields != null)
		{
			for(Field field : fields)
			{
				try
				{
					field.setAccessible(true) ;
					deviceInfo.put(field.getName(), field.get("").toString()) ;
					Log.d(tag, field.getName() + ":" + field.get("")) ;
				}

				catch(IllegalArgumentException e)
				{
					e.printStackTrace() ;
				}

				catch(IllegalAccessException e)
				{
					e.printStackTrace() ;
				}
			}

			deviceInfo.put("APP--PACK", context.getPackageName()) ;
		}
	}

	/**
	 * Writes key=value lines ending in CRLF, then the trace of ex and of each cause in its chain;
	 * returns the file name, or null when external storage is not mounted or writing fails.
	 */
	private String saveCrashLog(Throwable ex)
	{
		StringBuffer sb = new StringBuffer() ;
		for(Entry<String, String> entry : deviceInfo.entrySet())
		{
			sb.append(entry.getKey() + "=" + entry.getValue() + "\r\n") ;
		}

		StringWriter writer = new StringWriter() ;
		PrintWriter printWriter = new PrintWriter(writer) ;
		ex.printStackTrace(printWriter) ;
		Throwable cause = ex.getCause() ;
		while(cause != null)
		{
			cause.printStackTrace(printWriter) ;
			cause = cause.getCause() ;
		}

		printWriter.close() ;
		String result = writer.toString() ;
		sb.append(result) ;

		String fileName = "crash-" + fileNameFormat.format(new Date()) + ".log" ;
		if(Environment.getExternalStorageState().equals("mounted"))
		{
			try
			{
				String path = LogPaths.CRASH_DIR + File.separator ;

				File dir = new File(path) ;
				if(!dir.exists())
				{
					dir.mkdirs() ;
				}

				File file = new File(path + fileName) ;
				if(!file.exists())
				{
					file.createNewFile() ;
				}

				FileOutputStream fos = new FileOutputStream(file) ;
				fos.write(sb.toString().getBytes()) ;
				fos.close() ;
				return fileName ;
			}

			catch(FileNotFoundException e)
			{
				e.printStackTrace() ;
			}

			catch(IOException e)
			{
				e.printStackTrace() ;
			}
		}

		return null ;

	}

	public static String getCrashDirectory()
	{
		return LogPaths.CRASH_DIR + File.separator ;
	}

	/** 清理早于 days 天之前的崩溃日志文件 */
	public void clearOldLogs(final int days)
	{
		FileUtils.deleteFiles(CrashHandler.getCrashDirectory(), new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename)
			{
				String fileName = FileUtils.getBaseName(filename) ;

				String cutoff = "crash-" + DateFormats.formatDaysFromNow(days < 0 ? days : -1 * days) ;
				return cutoff.compareTo(fileName) >= 0 ;
			}
		}) ;
	}

}
