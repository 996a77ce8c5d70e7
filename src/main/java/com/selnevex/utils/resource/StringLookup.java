/*
 * Resolves a localized string for a key: it tries the key as returned by addPrefix, then the plain
 * key, then falls back to the key text itself, and finally passes the result through fixBrandName.
 * A null or empty key returns an empty string.
 */
package com.selnevex.utils.resource;

import android.text.TextUtils;

public class StringLookup
{
	private static String addPrefix(String key)
	{
		if(!isAppNameKey(key))
		{
			StringBuffer stringBuffer = new StringBuffer();
			if(!"none_prefix".equals("none_prefix"))
			{
				stringBuffer.append("none_prefix").append("_").append(key);
				key = stringBuffer.toString();
			}
		}

		return key;
	}

	private static boolean isAppNameKey(String key)
	{
		if(key.equals("app_name"))
		{
			return true;
		}

		if(key.equals("app_title"))
		{
			return true;
		}

		if(key.equals("title_dev_add"))
		{
			return true;
		}

		if(key.equals("Device_name_header"))
		{
			return true;
		}

		return false;
	}

	public static String getLocalizedString(String key)
	{
		if(TextUtils.isEmpty(key))
		{
			return "";
		}

		String rawString = null;
		String prefixAddedKey = addPrefix(key);
		rawString = StringResources.getStringByName(prefixAddedKey);
		if(TextUtils.isEmpty(rawString))
		{
			rawString = StringResources.getStringByName(key);
		}

		if(TextUtils.isEmpty(rawString))
		{
			rawString = key;
		}

		return fixBrandName(rawString);
	}

	/**
	 * A string containing IS_NULL_HOLDER becomes empty; otherwise each iPhone becomes Phone, so
	 * Connect iPhone reads Connect Phone.
	 */
	private static String fixBrandName(String localizedString)
	{
		if(localizedString.contains("IS_NULL_HOLDER"))
		{
			localizedString = "";
		}

		else if(localizedString.contains("iPhone"))
		{
			localizedString = localizedString.replaceAll("iPhone", "Phone");
		}

		return localizedString;
	}
}
