/*
 * An ID3v2.3 tag on top of mp3agic's abstract ID3v2 tag, which does the parsing and building. The
 * no-argument form sets the version to "3.0" for a new tag, and the flag methods map the
 * unsynchronisation, extended-header and experimental fields to and from bits of the header's
 * flags byte.
 */
package com.syvifen.mp3tag;

import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.BufferTools;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

public class ID3v23Tag extends AbstractID3v2Tag
{
	public static final String VERSION = "3.0";

	public ID3v23Tag()
	{
		this.version = VERSION;
	}

	/**
	 * Parses an existing tag from the buffer; the parent constructor throws if no tag is found,
	 * the tag is unsupported or the data is invalid.
	 */
	public ID3v23Tag(byte[] buffer) throws NoSuchTagException, UnsupportedTagException, InvalidDataException
	{
		super(buffer);
	}

	protected void unpackFlags(byte[] buffer) 
	{
		unsynchronisation = BufferTools.checkBit(buffer[FLAGS_OFFSET], UNSYNCHRONISATION_BIT);
		extendedHeader = BufferTools.checkBit(buffer[FLAGS_OFFSET], EXTENDED_HEADER_BIT);
		experimental = BufferTools.checkBit(buffer[FLAGS_OFFSET], EXPERIMENTAL_BIT);
	}

	/**
	 * offset is where the header starts in bytes; each setBit call rewrites the same flags byte,
	 * changing only its own bit.
	 */
	protected void packFlags(byte[] bytes, int offset) 
	{
		bytes[offset+FLAGS_OFFSET] = BufferTools.setBit(bytes[offset+FLAGS_OFFSET], UNSYNCHRONISATION_BIT, unsynchronisation);
		bytes[offset+FLAGS_OFFSET] = BufferTools.setBit(bytes[offset+FLAGS_OFFSET], EXTENDED_HEADER_BIT, extendedHeader);
		bytes[offset+FLAGS_OFFSET] = BufferTools.setBit(bytes[offset+FLAGS_OFFSET], EXPERIMENTAL_BIT, experimental);
	}
}
