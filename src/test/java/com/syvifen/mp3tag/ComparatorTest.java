/*
 * Sorts the same six items with each list comparator and compares the resulting names. "root" and
 * "up" get no file, while the rest are real files and folders created in a temporary folder. The
 * expected orders compare names without case, so "b" comes before "D" and "A.mp3" before "c.mp3".
 */
package com.syvifen.mp3tag;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ComparatorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void byFolderPutsRowsWithoutFileFirstThenFoldersThenFiles() throws Exception {
		assertEquals(Arrays.asList("root", "up", "b", "D", "A.mp3", "c.mp3"), sorted(new DirAlphaComparator()));
	}

	@Test
	public void byFilePutsRowsWithoutFileFirstThenFilesThenFolders() throws Exception {
		assertEquals(Arrays.asList("root", "up", "A.mp3", "c.mp3", "b", "D"), sorted(new AlphaDirComparator()));
	}

	List<String> sorted(Comparator<ItemClass> order) throws Exception {
		List<ItemClass> items = new ArrayList<ItemClass>();
		// The input order is mixed, so a sort that merely kept it would fail.
		for (String name : new String[] {"c.mp3", "D", "root", "A.mp3", "up", "b"}) {
			ItemClass item = new ItemClass();
			item.filename = name;
			if (name.endsWith(".mp3")) {
				item.file = folder.newFile(name);
			} else if (!name.equals("root") && !name.equals("up")) {
				item.file = folder.newFolder(name);
			}
			items.add(item);
		}
		Collections.sort(items, order);
		List<String> names = new ArrayList<String>();
		for (ItemClass item : items) names.add(item.filename);
		return names;
	}
}
