/*
 * Writes an ID3v23Tag with a title and unsynchronisation set, then checks the header's version
 * bytes (3, 0) and flag byte (top bit set, 0x80). It then parses the bytes back and checks that
 * version, flag and title survive.
 */
package com.syvifen.mp3tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ID3v23TagTest {
	@Test
	public void packsVersionAndFlagsAndReadsThemBack() throws Exception {
		ID3v23Tag tag = new ID3v23Tag();
		tag.setTitle("Title");
		tag.setUnsynchronisation(true);

		byte[] bytes = tag.toBytes();
		assertEquals(3, bytes[3]);
		assertEquals(0, bytes[4]);
		assertEquals((byte) 0x80, bytes[5]);

		ID3v23Tag read = new ID3v23Tag(bytes);
		assertEquals("3.0", read.getVersion());
		assertTrue(read.hasUnsynchronisation());
		assertEquals("Title", read.getTitle());
	}
}
