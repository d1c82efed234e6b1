/*
 * One list row: a file or folder with its name, path, icon and MP3 tag text; lsize stays -1 unless
 * a scan sets it for an MP3.
 */
package com.syvifen.mp3tag;

import android.graphics.drawable.Drawable;

import java.io.File;

public class ItemClass 
{
	Boolean isMP3	= false  ;
	String  filename = "" ;
	String	path = ""  ;
	String 	artist	= ""  ;
	String 	album	= ""  ;
	String 	title	= ""  ;
	String 	track	= ""  ;
	String 	genre	= ""  ;
	Drawable albumart   = null ;
	long 	lsize = -1;
	File    file    = null ;
	Drawable icon = null ;
}
