package com.rentarel.rentaRelReader;

import java.io.ByteArrayOutputStream;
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
 * The files the tests build: EPUB books, PDF pages and .acsm fulfilment tokens.
 */
final class TestFiles {

	private TestFiles() {
	}

	/**
	 * The bytes of an EPUB with an NCX table of contents. chapters holds each chapter's title followed
	 * by its body's XHTML; a chapter shows its title as a heading above its body. Chapter n is cn.xhtml.
	 */
	static byte[] epub(String title, String... chapters) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// EPUB wants the "mimetype" entry first and stored, not compressed.
			byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry entry = new ZipEntry("mimetype");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(mimetype);
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
					+ " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
					+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
					+ "</rootfiles></container>");
			StringBuilder manifest = new StringBuilder();
			StringBuilder spine = new StringBuilder();
			StringBuilder nav = new StringBuilder();
			for (int n = 1; n <= chapters.length / 2; n++) {
				String heading = chapters[2 * n - 2];
				manifest.append(String.format("<item id=\"c%1$d\" href=\"c%1$d.xhtml\" media-type=\"application/xhtml+xml\"/>", n));
				spine.append(String.format("<itemref idref=\"c%d\"/>", n));
				nav.append(String.format("<navPoint id=\"n%1$d\" playOrder=\"%1$d\"><navLabel><text>%2$s</text></navLabel>"
						+ "<content src=\"c%1$d.xhtml\"/></navPoint>", n, heading));
				put(zip, "OEBPS/c" + n + ".xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
						+ heading + "</title></head><body><h1>" + heading + "</h1>" + chapters[2 * n - 1] + "</body></html>");
			}
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\""
					+ " version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
					+ "<dc:title>" + title + "</dc:title><dc:identifier id=\"id\">urn:test:" + title + "</dc:identifier></metadata>"
					+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest
					+ "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
			put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\""
					+ " version=\"2005-1\"><navMap>" + nav + "</navMap></ncx>");
		}
		return bytes.toByteArray();
	}

	/** Writes one compressed entry holding text as UTF-8. */
	private static void put(ZipOutputStream zip, String name, String text) throws IOException {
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
