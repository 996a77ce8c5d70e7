/*
 * Per-thread SimpleDateFormat instances for date-time, date and time patterns, plus helpers that
 * format a Date or a day offset from now.
 */
package com.selnevex.utils.crash;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public final class DateFormats
{
	/**
	 * ThreadLocal gives each thread its own formatter, since SimpleDateFormat keeps mutable state
	 * and is not thread-safe.
	 */
	public static final ThreadLocal<SimpleDateFormat> DATE_TIME_FORMAT = new ThreadLocal<SimpleDateFormat>()
	{
		@Override
		protected SimpleDateFormat initialValue()
		{
			return createFormat() ;
		}

		protected SimpleDateFormat createFormat()
		{
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
		}
	} ;

	public static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>()
	{
		@Override
		protected SimpleDateFormat initialValue()
		{
			return createFormat() ;
		}

		protected SimpleDateFormat createFormat()
		{
			return new SimpleDateFormat("yyyy-MM-dd") ;
		}
	} ;

	public static final ThreadLocal<SimpleDateFormat> TIME_FORMAT = new ThreadLocal<SimpleDateFormat>()
	{
		@Override
		protected SimpleDateFormat initialValue()
		{
			return createFormat() ;
		}

		protected SimpleDateFormat createFormat()
		{
			return new SimpleDateFormat("HH:mm:ss") ;
		}
	} ;

	public static String formatDate(Date date)
	{
		return formatDateWith(date, DATE_FORMAT.get()) ;
	}

	/**
	 * A null format falls back to the date-time pattern; a null date yields an empty string.
	 */
	public static String formatDateWith(Date date, SimpleDateFormat format)
	{
		if(format == null)
		{
			format = DATE_TIME_FORMAT.get() ;
		}

		return date == null ? "" : format.format(date) ;
	}

	/** return base on now */
	public static String formatDaysFromNow(int daysBeforeNow)
	{
		// Calendar.add rolls month and year as needed, so -7 near the start of a month lands in
		// the previous one; the result is date only, yyyy-MM-dd.
		Calendar calendar = Calendar.getInstance() ;

		calendar.add(Calendar.DATE, daysBeforeNow) ;
		Date date = calendar.getTime() ;

		return formatDate(date) ;
	}

}
