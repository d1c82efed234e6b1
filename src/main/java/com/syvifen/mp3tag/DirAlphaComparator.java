/*
 * Orders list items with no file first, then directories before plain files, and within each group
 * by file name ignoring case.
 */
package com.syvifen.mp3tag;

import java.util.Comparator;

class DirAlphaComparator implements Comparator<ItemClass> 
{
	@Override
	public int compare(ItemClass filea, ItemClass fileb) 
	{
		int r = -1;

		if (filea.file == null && fileb.file == null) 
		{
			r = 0;
		}	 
		else	if (filea.file != null && fileb.file == null) 
		{
			r = 1;
		} 
		else if (filea.file == null) 
		{
			r = -1;
		} 
		else if (filea.file.isDirectory() && !fileb.file.isDirectory()) 
		{
			r = -1;
		} 
		else if (!filea.file.isDirectory() && fileb.file.isDirectory()) 
		{
			r = 1;
		} 
		else 
		{
			r = filea.filename.compareToIgnoreCase(fileb.filename);
		}
		return r;
	}
}
