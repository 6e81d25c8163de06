package com.rentarel.rentaRelReader;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip entries for the EPUB files the tests build.
 */
final class TestFiles {

	private TestFiles() {
	}

	/** Writes the "mimetype" entry the way EPUB wants it first: stored, not compressed. */
	static void putStoredMimetype(ZipOutputStream zip) throws Exception {
		byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
		ZipEntry entry = new ZipEntry("mimetype");
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(mimetype.length);
		CRC32 crc = new CRC32();
		crc.update(mimetype);
		entry.setCrc(crc.getValue());
		zip.putNextEntry(entry);
		zip.write(mimetype);
	}

	/** Writes one compressed entry holding text as UTF-8. */
	static void put(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}
}
