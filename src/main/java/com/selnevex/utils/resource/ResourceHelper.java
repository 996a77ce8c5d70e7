/*
 * Static resource access through MainApplication.instance, which must be set before any call.
 */
package com.selnevex.utils.resource;

import android.content.res.Resources;

import com.selnevex.MainApplication;

public class ResourceHelper
{
	public static Resources getResources()
	{
		return MainApplication.instance.getResources();
	}

	public static String getPackageName()
	{
		return MainApplication.instance.getPackageName();
	}

	public static int getStringId(String name)
	{
		return getResourceId(name, "string");
	}

	/**
	 * Returns Integer.MIN_VALUE if the lookup throws; getIdentifier itself returns 0 for an
	 * unknown name.
	 */
	public static int getResourceId(final String name, final String defType)
	{
		int id = Integer.MIN_VALUE;
		try
		{
			id = getResources().getIdentifier(name, defType, getPackageName());
		}
		catch(Exception e)
		{

		}

		return id;
	}
}
