package com.rentarel.rentaRelReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * The files the tests build: zip entries for EPUB files, PDF pages and .acsm fulfilment tokens.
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

	/**
	 * A new PDF with one page per text, each showing its text in Helvetica of that size at 72,700;
	 * the caller adds what else it needs, saves and closes it.
	 */
	static PDDocument pdf(float fontSize, String... pageTexts) throws IOException {
		PDDocument document = new PDDocument();
		try {
			for (String pageText : pageTexts) {
				PDPage page = new PDPage();
				document.addPage(page);
				try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
					stream.beginText();
					stream.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), fontSize);
					stream.newLineAtOffset(72, 700);
					stream.showText(pageText);
					stream.endText();
				}
			}
			return document;
		} catch (IOException | RuntimeException e) {
			document.close();
			throw e;
		}
	}

	/**
	 * The XML of an .acsm fulfilment token, in the Adobe namespace when adeptNamespace is set; item is
	 * the content of its resourceItemInfo after the resource (the src and metadata elements).
	 */
	static String acsm(boolean adeptNamespace, String distributor, String operatorURL, String resource, String item) {
		return "<fulfillmentToken " + (adeptNamespace ? "xmlns=\"http://ns.adobe.com/adept\" " : "")
				+ "xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
				+ "<distributor>" + distributor + "</distributor><operatorURL>" + operatorURL + "</operatorURL>"
				+ "<resourceItemInfo><resource>" + resource + "</resource>" + item + "</resourceItemInfo>"
				+ "</fulfillmentToken>";
	}
}
