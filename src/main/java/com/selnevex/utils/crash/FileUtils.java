/*
 * Static file helpers: getBaseName strips directory and extension from a name, and deleteFiles
 * removes files at a path, optionally filtered.
 */
package com.selnevex.utils.crash;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;

public final class FileUtils
{
	public static final String SEPARATOR = File.separator ;

	public static final String EXTERNAL_ROOT = Environment.getExternalStorageDirectory() + File.separator ;

	/**
	 * Examples: crash-a.log gives crash-a, /d/f.txt gives f, /d.x/f gives f; null or empty input
	 * is returned as is. Only the last dot is cut, so a.tar.gz gives a.tar.
	 */
	public static String getBaseName(String fileName)
	{
		if(!TextUtils.isEmpty(fileName))
		{
			int idx = fileName.lastIndexOf(".") ;
			int sep = fileName.lastIndexOf(File.separator) ;
			if(sep == -1)
			{
				// its file.xx,want file
				if(idx != -1)
				{
					fileName = fileName.substring(0, idx) ;
				}
			}

			else if(idx == -1)
			{
				// its /dir/dir/file,want file
				fileName = fileName.substring(sep + 1) ;
			}

			else
			{
				if(sep < idx)
				{
					// its /dir/dir/file.xx,want file
					fileName = fileName.substring(sep + 1, idx) ;
				}

				else
				{
					// its /dir.xx/dir/file,want file
					fileName = fileName.substring(sep + 1) ;
				}
			}
		}

		return fileName ;
	}

	/** 此方法只删除文件,不删除目录 */
	public static void deleteFiles(String path, FilenameFilter filter)
	{
		if(TextUtils.isEmpty(path))
		{
			return ;
		}

		File targetFile = new File(path) ;
		if(!targetFile.exists())
		{
			return ;
		}

		// A plain file path is deleted directly; for a directory only its immediate files accepted
		// by the filter are removed, with no recursion into subdirectories.
		if(targetFile.isFile())
		{
			targetFile.delete() ;
		}

		if(targetFile.isDirectory())
		{
			File[] temp = null ;
			if(filter != null)
			{
				temp = targetFile.listFiles(filter) ;
			}

			else
			{
				temp = targetFile.listFiles() ;
			}

			if(temp != null)
			{
				for(int i = 0 ; i < temp.length ; i++)
				{
					if(temp[i].isFile())
					{
						temp[i].delete() ;
					}
				}
			}
		}
	}
}
