/*
 * Looks up a string resource by name, returning null when the id lookup or getString throws.
 */
package com.selnevex.utils.resource;

public class StringResources extends ResourceHelper
{
	public static String getStringByName(final String name)
	{
		String localizedString = null;
		try
		{
			int id = getStringId(name);
			localizedString = getResources().getString(id);
		}
		catch(Exception e)
		{

		}

		return localizedString;
	}
}
