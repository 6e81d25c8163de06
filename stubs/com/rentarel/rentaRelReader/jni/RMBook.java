// Stands in for the native rendering SDK's book. It reads the book file itself: an EPUB with
// java.util.zip (container.xml -> OPF metadata and spine -> XHTML text with the tags dropped,
// TOC from the NCX or nav document or the chapters' headings, <a href> links), a PDF with PDFBox
// (metadata, page sizes, page text, password). The text is laid out in a simple deterministic way:
// fixed-advance characters cut into lines and pages by the page size, the font size and the margins.
// A location is the decimal character offset into the book's text.
package com.rentarel.rentaRelReader.jni;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.rentarel.rentaRelReader.LibraryActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RMBook {

	public enum RMMimeTypes {
		EPUB("application/epub+zip"),
		PDF("application/pdf"),
		ACSM("application/vnd.adobe.adept+xml"),
		ACSMNOXML("application/vnd.adobe.adept");

		private final String m_mimeType;

		RMMimeTypes(String mimeType) {
			m_mimeType = mimeType;
		}

		@Override
		public String toString() {
			return m_mimeType;
		}
	}

	public enum PagingMode {
		FLOW_PAGES,
		HARD_PAGES
	}

	/** Advance of every character, as a fraction of the text size (the text is drawn monospaced). */
	private static final float CHAR_ADVANCE = 0.6f;
	private static final float LINE_SPACING = 1.3f;
	private static final double DEFAULT_FONT_SIZE = 16.0;
	private static final String BLOCK_ELEMENTS = " p div h1 h2 h3 h4 h5 h6 li br tr td th blockquote section article"
			+ " header footer pre dt dd dl hr table ul ol figure figcaption nav aside body address caption ";
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

	private final String m_path;
	private final float m_dpi;
	private RMMimeTypes m_mimeType;
	private boolean m_loaded;
	private boolean m_needsPassword;
	private LibraryActivity m_libraryActivity;
	private final List<String> m_stateErrors = new ArrayList<String>();
	private final List<String> m_processErrors = new ArrayList<String>();

	// Read from the file at load, handed out by getMetadata() and initializePageProgressionDirection()
	private final Map<String, String> m_packageMetadata = new HashMap<String, String>();
	private boolean m_declaredRightToLeft;
	private String m_title;
	private String m_creator;
	private String m_publisher;
	private String m_format;
	private String m_language;
	private String m_description;
	private String m_identifier;
	private boolean m_rightToLeft;

	private String m_text = "";
	/** Offsets where a chapter (EPUB) or a page (PDF) starts: each starts a new page. */
	private final List<Integer> m_sectionStarts = new ArrayList<Integer>();
	/** PDF page sizes in points, one per section. */
	private final List<RectF> m_pdfPageSizes = new ArrayList<RectF>();
	private final List<Link> m_links = new ArrayList<Link>();
	private RMTocItem m_tocRoot;

	private PagingMode m_pageMode = PagingMode.FLOW_PAGES;
	private double m_fontSize = DEFAULT_FONT_SIZE;
	private double[] m_margins = { 0, 0, 0, 0 };
	private final Matrix m_navigationMatrix = new Matrix();
	private boolean m_showPageNumbers = true;

	private List<Page> m_pages;
	private int m_currentPage;
	private int m_currentOffset;

	public RMBook(String absolutePath, float dpi) {
		// The app hands either a plain path or a decoded file URL (a fulfilled book's).
		m_path = RMDRMProcessor.bookKey(absolutePath);
		m_dpi = dpi;
	}

	// ---------------------------------------------------------------- loading

	public synchronized void load() {
		m_loaded = false;
		m_needsPassword = false;
		m_stateErrors.clear();
		m_processErrors.clear();
		File file = new File(m_path);
		byte[] head = new byte[5];
		int headLength;
		try (InputStream in = new FileInputStream(file)) {
			headLength = in.read(head);
		} catch (IOException e) {
			m_processErrors.add("E_IO_CANNOT_OPEN " + errorData());
			return;
		}
		for (RMLicenseMetadata license : RMLicenseMetadata.forBook(m_path)) {
			if (!license.isUserActivated()) {
				m_stateErrors.add("E_ADEPT_CORE_USER_NOT_ACTIVATED " + license.getUserID() + " " + license.getOperatorURL());
				return;
			}
		}
		String magic = (headLength > 0) ? new String(head, 0, headLength, StandardCharsets.ISO_8859_1) : "";
		if (magic.startsWith("PK")) {
			m_mimeType = RMMimeTypes.EPUB;
			m_pageMode = PagingMode.FLOW_PAGES;
			m_loaded = loadEpub(file);
		} else if (magic.startsWith("%PDF")) {
			m_mimeType = RMMimeTypes.PDF;
			m_pageMode = PagingMode.HARD_PAGES;
			m_loaded = loadPdf(file, null);
		} else {
			m_processErrors.add("E_ADEPT_DOCUMENT_TYPE_UNKNOWN " + errorData());
		}
		m_pages = null;
	}

	/**
	 * Loads the book, then tells the library: it asks for a password when the PDF needs one,
	 * otherwise loading is finished (the library reads the errors).
	 */
	public void load(LibraryActivity libraryActivity) {
		m_libraryActivity = libraryActivity;
		load();
		reportLoad(false);
	}

	/** Tries the password on the PDF that asked for one; a wrong one is reported to the library. */
	public void setPassword(String password) {
		synchronized (this) {
			m_needsPassword = false;
			m_processErrors.clear();
			m_loaded = loadPdf(new File(m_path), password);
			if (m_loaded) {
				m_stateErrors.clear();
			}
			m_pages = null;
		}
		reportLoad(true);
	}

	private void reportLoad(boolean passwordTried) {
		if (m_libraryActivity == null) {
			return;
		}
		if (!m_needsPassword) {
			m_libraryActivity.loadingFinished();
		} else if (passwordTried) {
			m_libraryActivity.presentIncorrectPassword();
		} else {
			m_libraryActivity.askUserForPassword();
		}
	}

	public synchronized boolean isLoaded() {
		return m_loaded;
	}

	public synchronized void close() {
		m_loaded = false;
		m_pages = null;
		m_libraryActivity = null;
	}

	public synchronized Collection<String> getStateErrorMessages() {
		return new ArrayList<String>(m_stateErrors);
	}

	public synchronized Collection<String> getProcessErrorMessages() {
		return new ArrayList<String>(m_processErrors);
	}

	public RMLicenseMetadata[] getMetadataForLicenses() {
		return RMLicenseMetadata.forBook(m_path);
	}

	public String getFileUrl() {
		return m_path;
	}

	/** The data of this book's error strings: its file URL, which keeps a path with spaces whole. */
	private String errorData() {
		return Uri.fromFile(new File(m_path)).toString();
	}

	public synchronized RMMimeTypes getMimeType() {
		return m_mimeType;
	}

	// ---------------------------------------------------------------- metadata

	/** Fetches the metadata read at load for the getters below. */
	public synchronized void getMetadata() {
		m_title = m_packageMetadata.get("title");
		m_creator = m_packageMetadata.get("creator");
		m_publisher = m_packageMetadata.get("publisher");
		m_language = m_packageMetadata.get("language");
		m_description = m_packageMetadata.get("description");
		m_identifier = m_packageMetadata.get("identifier");
		m_format = (m_mimeType != null) ? m_mimeType.toString() : null;
	}

	public synchronized String getTitle() {
		return m_title;
	}

	public synchronized String getCreator() {
		return m_creator;
	}

	public synchronized String getPublisher() {
		return m_publisher;
	}

	public synchronized String getFormat() {
		return m_format;
	}

	public synchronized String getLanguage() {
		return m_language;
	}

	public synchronized String getDescription() {
		return m_description;
	}

	public synchronized String getIdentifier() {
		return m_identifier;
	}

	/** Takes the page progression direction the book declares (OPF spine). */
	public synchronized void initializePageProgressionDirection() {
		m_rightToLeft = m_declaredRightToLeft;
	}

	public synchronized boolean isRightToLeft() {
		return m_rightToLeft;
	}

	public synchronized RMTocItem getTableOfContents() {
		return m_tocRoot;
	}

	/** The root whose children are the top-level entries; null when the book has no TOC. */
	public synchronized RMTocItem getRootOfToc() {
		return m_tocRoot;
	}

	// ---------------------------------------------------------------- locations and text

	static String toLocation(int offset) {
		return Integer.toString(offset);
	}

	/** The offset of a location; IllegalArgumentException when it is not one of this book's. */
	private int toOffset(String location) {
		int offset = Integer.parseInt(location.trim());
		if (offset < 0 || offset > m_text.length()) {
			throw new IllegalArgumentException("Location outside the book: " + location);
		}
		return offset;
	}

	public synchronized int compareLocations(String a, String b) {
		return Integer.compare(toOffset(a), toOffset(b));
	}

	/** The location of a bookmark string, or null when it is not a location in this book. */
	public synchronized RMLocation getLocationFromBookmark(String bookmark) {
		try {
			return new RMLocation(toOffset(bookmark));
		} catch (RuntimeException e) {
			return null;
		}
	}

	public synchronized RMContentIterator getContentIterator(RMLocation location) {
		return new RMContentIterator(m_text, location.getOffset());
	}

	public synchronized String getTextAtLocation(String start, String end) {
		int a = toOffset(start);
		int b = toOffset(end);
		return m_text.substring(Math.min(a, b), Math.max(a, b));
	}

	/**
	 * The {start, end} locations of the first case-insensitive match at or after fromLocation
	 * (null = start of the book), or null when there is none.
	 */
	public synchronized String[] findText(String fromLocation, String query) {
		int from = (fromLocation == null) ? 0 : toOffset(fromLocation);
		int length = query.length();
		for (int i = from; i + length <= m_text.length(); i++) {
			if (m_text.regionMatches(true, i, query, 0, length)) {
				return new String[] { toLocation(i), toLocation(i + length) };
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- pages

	/** Pages are laid out when first needed, after the reader has set margins and font size. */
	public synchronized boolean createRenderer() {
		return m_loaded;
	}

	public synchronized PagingMode getPageMode() {
		return m_pageMode;
	}

	public synchronized void setPageMode(PagingMode mode) {
		m_pageMode = mode;
		m_pages = null;
	}

	public synchronized boolean inStandardPDFMode() {
		return m_mimeType == RMMimeTypes.PDF && m_pageMode == PagingMode.HARD_PAGES;
	}

	public synchronized boolean inReflowedPDFMode() {
		return m_mimeType == RMMimeTypes.PDF && m_pageMode == PagingMode.FLOW_PAGES;
	}

	public synchronized void setFontSize(double size) {
		m_fontSize = size;
		m_pages = null;
	}

	public synchronized double getFontSize() {
		return m_fontSize;
	}

	public synchronized void setMargins(double top, double right, double bottom, double left) {
		m_margins = new double[] { top, right, bottom, left };
		m_pages = null;
	}

	public synchronized void setPageNumberDisplay(boolean show) {
		m_showPageNumbers = show;
	}

	public synchronized Matrix getNavigationMatrix() {
		return new Matrix(m_navigationMatrix);
	}

	public synchronized void setNavigationMatrix(Matrix matrix) {
		if (matrix == null) {
			m_navigationMatrix.reset();
		} else {
			m_navigationMatrix.set(matrix);
		}
	}

	/** The size of the current page: the display for flowing pages, the PDF page for hard pages. */
	public synchronized RectF getNaturalSize() {
		Page page = currentPage();
		return new RectF(0, 0, page.width, page.height);
	}

	public synchronized String getCurrentLocation() {
		return toLocation(currentPage().start);
	}

	public synchronized void jumpToLocation(String location) {
		List<Page> pages = pages();
		m_currentOffset = toOffset(location);
		m_currentPage = pageIndexOf(pages, m_currentOffset);
	}

	public synchronized String getStartOfCurrentScreen() {
		return toLocation(currentPage().start);
	}

	public synchronized String getEndOfCurrentScreen() {
		return toLocation(currentPage().end);
	}

	/** 0-based. */
	public synchronized int getCurrentPageNumber() {
		pages();
		return m_currentPage;
	}

	public synchronized int getPageCount() {
		return pages().size();
	}

	public synchronized void jumpToPage(int pageNumber) {
		List<Page> pages = pages();
		m_currentPage = Math.max(0, Math.min(pageNumber, pages.size() - 1));
		m_currentOffset = pages.get(m_currentPage).start;
	}

	/** 0-based number of the page holding the location. */
	public synchronized int getPageNumberForLocation(String location) {
		return pageIndexOf(pages(), toOffset(location));
	}

	/** Paints the current page's lines, fitted to the surface, through the navigation matrix. */
	public synchronized void draw(RMSurface surface) {
		Page page = currentPage();
		Bitmap bitmap = surface.getBitmap();
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		float fit = Math.min(bitmap.getWidth() / page.width, bitmap.getHeight() / page.height);
		Matrix matrix = new Matrix(m_navigationMatrix);
		matrix.postScale(fit, fit);
		canvas.concat(matrix);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextSize(page.textSize);
		for (Line line : page.lines) {
			canvas.drawText(m_text, line.start, line.end, line.x, line.top + page.textSize, paint);
		}
		if (m_showPageNumbers) {
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(page.textSize * 0.8f);
			String number = (m_currentPage + 1) + " / " + m_pages.size();
			canvas.drawText(number, page.width / 2, page.height - page.footer / 2, paint);
		}
	}

	/** The links on the current page, their boxes in page coordinates. */
	public synchronized RMLinkInfo[] getPageLinks() {
		Page page = currentPage();
		List<RMLinkInfo> links = new ArrayList<RMLinkInfo>();
		for (Link link : m_links) {
			List<RectF> rects = boxes(page, link.start, link.end);
			if (!rects.isEmpty()) {
				links.add(new RMLinkInfo(rects.toArray(new RectF[rects.size()]), link.data, link.type));
			}
		}
		return links.toArray(new RMLinkInfo[links.size()]);
	}

	/** The boxes of the range's text on the current page, in display coordinates. */
	public synchronized ArrayList<RectF> getTextBoxes(String start, String end) {
		Page page = currentPage();
		ArrayList<RectF> rects = boxes(page, toOffset(start), toOffset(end));
		Matrix toDisplay = displayMatrix(page);
		for (RectF rect : rects) {
			toDisplay.mapRect(rect);
		}
		return rects;
	}

	/** The location of the character at the display point, or "" when there is none. */
	public synchronized String hitTest(float x, float y, int flags) {
		int offset = hitOffset(currentPage(), x, y, flags);
		return (offset < 0) ? "" : toLocation(offset);
	}

	/**
	 * The word at the display point on the page: handles of its hit, start and end locations
	 * (left 0 when no word is there) and its bounds {left, top, right, bottom} on the display and
	 * on the page.
	 */
	public synchronized void getWordBoundary(float x, float y, int flags, long[] outLocations,
			double[] outWordBoundsDevice, double[] outWordBoundsDocument, int pageNumber, boolean unused) {
		List<Page> pages = pages();
		if (pageNumber < 0 || pageNumber >= pages.size()) {
			return;
		}
		Page page = pages.get(pageNumber);
		int hit = hitOffset(page, x, y, flags);
		if (hit < 0 || !Character.isLetterOrDigit(m_text.charAt(hit))) {
			return;
		}
		int start = hit;
		int end = hit + 1;
		while (start > 0 && Character.isLetterOrDigit(m_text.charAt(start - 1))) {
			start--;
		}
		while (end < m_text.length() && Character.isLetterOrDigit(m_text.charAt(end))) {
			end++;
		}
		outLocations[0] = RMLocation.register(hit);
		outLocations[1] = RMLocation.register(start);
		outLocations[2] = RMLocation.register(end);

		RectF bounds = null;
		for (RectF rect : boxes(page, start, end)) {
			if (bounds == null) {
				bounds = rect;
			} else {
				bounds.union(rect);
			}
		}
		if (bounds != null) {
			copyBounds(bounds, outWordBoundsDocument);
			displayMatrix(page).mapRect(bounds);
			copyBounds(bounds, outWordBoundsDevice);
		}
	}

	private static void copyBounds(RectF rect, double[] out) {
		out[0] = rect.left;
		out[1] = rect.top;
		out[2] = rect.right;
		out[3] = rect.bottom;
	}

	// ---------------------------------------------------------------- layout

	private static class Line {
		final int start;
		final int end;
		final float x;
		final float top;

		Line(int start, int end, float x, float top) {
			this.start = start;
			this.end = end;
			this.x = x;
			this.top = top;
		}
	}

	private static class Page {
		final int start;
		int end;
		final float width;
		final float height;
		final float textSize;
		final float footer;
		final List<Line> lines = new ArrayList<Line>();

		Page(int start, float width, float height, float textSize) {
			this.start = start;
			this.width = width;
			this.height = height;
			this.textSize = textSize;
			this.footer = textSize * LINE_SPACING;
		}
	}

	private Page currentPage() {
		return pages().get(m_currentPage);
	}

	private List<Page> pages() {
		if (m_pages == null) {
			m_pages = layout();
			m_currentPage = pageIndexOf(m_pages, m_currentOffset);
		}
		return m_pages;
	}

	private static int pageIndexOf(List<Page> pages, int offset) {
		int index = 0;
		while (index + 1 < pages.size() && pages.get(index + 1).start <= offset) {
			index++;
		}
		return index;
	}

	private List<Page> layout() {
		List<Page> pages = new ArrayList<Page>();
		DisplayMetrics dm = RMSDK_JNI.getDisplayMetrics();
		boolean hardPages = inStandardPDFMode();
		// Font sizes and margins are in sp/dp for flowing pages, in points on a PDF page
		float scale = hardPages ? 1.0f : m_dpi / 160.0f;
		float[] margins = new float[4];
		for (int i = 0; i < 4; i++) {
			margins[i] = (float) m_margins[i] * scale;
		}
		for (int i = 0; i < m_sectionStarts.size(); i++) {
			int start = m_sectionStarts.get(i);
			int end = (i + 1 < m_sectionStarts.size()) ? m_sectionStarts.get(i + 1) : m_text.length();
			if (hardPages) {
				// One page per PDF page: the text shrinks until the page's text fits on it
				RectF size = m_pdfPageSizes.get(i);
				float textSize = (float) m_fontSize;
				List<Page> fitted = new ArrayList<Page>();
				layoutSection(start, end, size.width(), size.height(), textSize, margins, fitted);
				while (fitted.size() > 1 && textSize > 2.0f) {
					textSize *= 0.85f;
					fitted.clear();
					layoutSection(start, end, size.width(), size.height(), textSize, margins, fitted);
				}
				pages.add(fitted.get(0));
			} else {
				layoutSection(start, end, dm.widthPixels, dm.heightPixels, (float) m_fontSize * scale, margins, pages);
			}
		}
		if (pages.isEmpty()) {
			pages.add(new Page(0, dm.widthPixels, dm.heightPixels, (float) m_fontSize * scale));
		}
		for (int i = 0; i < pages.size(); i++) {
			pages.get(i).end = (i + 1 < pages.size()) ? pages.get(i + 1).start : m_text.length();
		}
		return pages;
	}

	/** Cuts the text [start, end) into lines at spaces and the lines into pages. */
	private void layoutSection(int start, int end, float width, float height, float textSize, float[] margins, List<Page> out) {
		Page page = new Page(start, width, height, textSize);
		out.add(page);
		float advance = textSize * CHAR_ADVANCE;
		float lineHeight = textSize * LINE_SPACING;
		int columns = Math.max(1, (int) ((width - margins[1] - margins[3]) / advance));
		int rows = Math.max(1, (int) ((height - margins[0] - margins[2] - page.footer) / lineHeight));
		int position = start;
		while (position < end) {
			int paragraphEnd = m_text.indexOf('\n', position);
			if (paragraphEnd < 0 || paragraphEnd > end) {
				paragraphEnd = end;
			}
			while (position < paragraphEnd) {
				int lineEnd = Math.min(position + columns, paragraphEnd);
				if (lineEnd < paragraphEnd) {
					int space = m_text.lastIndexOf(' ', lineEnd);
					if (space > position) {
						lineEnd = space + 1;
					}
				}
				if (page.lines.size() == rows) {
					page = new Page(position, width, height, textSize);
					out.add(page);
				}
				page.lines.add(new Line(position, lineEnd, margins[3], margins[0] + page.lines.size() * lineHeight));
				position = lineEnd;
			}
			position = paragraphEnd + 1;
		}
	}

	/** Page coordinates to display coordinates: the navigation matrix, then the fit to the display. */
	private Matrix displayMatrix(Page page) {
		DisplayMetrics dm = RMSDK_JNI.getDisplayMetrics();
		float fit = Math.min(dm.widthPixels / page.width, dm.heightPixels / page.height);
		Matrix matrix = new Matrix(m_navigationMatrix);
		matrix.postScale(fit, fit);
		return matrix;
	}

	/** The boxes, in page coordinates, of the text [start, end) on the page's lines. */
	private static ArrayList<RectF> boxes(Page page, int start, int end) {
		ArrayList<RectF> rects = new ArrayList<RectF>();
		float advance = page.textSize * CHAR_ADVANCE;
		float lineHeight = page.textSize * LINE_SPACING;
		for (Line line : page.lines) {
			int from = Math.max(start, line.start);
			int to = Math.min(end, line.end);
			if (from < to) {
				rects.add(new RectF(line.x + (from - line.start) * advance, line.top,
						line.x + (to - line.start) * advance, line.top + lineHeight));
			}
		}
		return rects;
	}

	private int hitOffset(Page page, float x, float y, int flags) {
		Matrix toPage = new Matrix();
		displayMatrix(page).invert(toPage);
		float[] point = { x, y };
		toPage.mapPoints(point);
		float advance = page.textSize * CHAR_ADVANCE;
		float lineHeight = page.textSize * LINE_SPACING;
		for (Line line : page.lines) {
			if (point[1] >= line.top && point[1] < line.top + lineHeight) {
				int column = (int) Math.floor((point[0] - line.x) / advance);
				if (column >= 0 && column < line.end - line.start) {
					return line.start + column;
				}
				if ((flags & RMHitTestFlags.SELECT) != 0) {
					return (column < 0) ? line.start : line.end - 1;
				}
				return -1;
			}
		}
		return -1;
	}

	// ---------------------------------------------------------------- PDF

	/** Reads the PDF; a missing or wrong password leaves a state error and m_needsPassword set. */
	private boolean loadPdf(File file, String password) {
		try (PDDocument document = (password == null) ? Loader.loadPDF(file) : Loader.loadPDF(file, password)) {
			m_text = "";
			m_sectionStarts.clear();
			m_pdfPageSizes.clear();
			m_links.clear();
			m_tocRoot = null;
			PDDocumentInformation info = document.getDocumentInformation();
			m_packageMetadata.clear();
			putMetadata("title", info.getTitle());
			putMetadata("creator", info.getAuthor());
			putMetadata("description", info.getSubject());
			putMetadata("language", document.getDocumentCatalog().getLanguage());

			PDFTextStripper stripper = new PDFTextStripper();
			StringBuilder text = new StringBuilder();
			for (int i = 1; i <= document.getNumberOfPages(); i++) {
				m_sectionStarts.add(text.length());
				PDRectangle box = document.getPage(i - 1).getMediaBox();
				m_pdfPageSizes.add(new RectF(0, 0, box.getWidth(), box.getHeight()));
				stripper.setStartPage(i);
				stripper.setEndPage(i);
				String separator = "";
				for (String line : stripper.getText(document).split("\\r?\\n|\\r")) {
					line = collapse(line);
					if (line.length() > 0) {
						text.append(separator).append(line);
						separator = "\n";
					}
				}
				text.append('\n');
			}
			m_text = text.toString();
			return true;
		} catch (InvalidPasswordException e) {
			m_needsPassword = true;
			if (m_stateErrors.isEmpty()) {
				m_stateErrors.add("E_PDF_STD_SECURITY_PASSWORD " + errorData());
			}
		} catch (IOException e) {
			m_processErrors.add("E_PDF_INTERNAL_ERROR " + errorData());
		}
		return false;
	}

	private void putMetadata(String name, String value) {
		if (value != null && value.trim().length() > 0 && !m_packageMetadata.containsKey(name)) {
			m_packageMetadata.put(name, collapse(value));
		}
	}

	// ---------------------------------------------------------------- EPUB

	/** A link: the text [start, end) goes to data, a location in this book (type 1) or a URL (2). */
	private static class Link {
		final int start;
		final int end;
		final String target;
		int type;
		String data;

		Link(int start, int end, String target) {
			this.start = start;
			this.end = end;
			this.target = target;
		}
	}

	private static class TocNode {
		String title;
		String href;
		final List<TocNode> children = new ArrayList<TocNode>();
	}

	private boolean loadEpub(File file) {
		try (ZipFile zip = new ZipFile(file)) {
			String container = readEntry(zip, "META-INF/container.xml");
			final String[] opfPath = new String[1];
			if (container != null) {
				scan(container, new MarkupHandler() {
					public void startTag(String name, Map<String, String> attributes) {
						if (name.equals("rootfile") && opfPath[0] == null) {
							opfPath[0] = attributes.get("full-path");
						}
					}
				});
			}
			String opf = (opfPath[0] != null) ? readEntry(zip, opfPath[0]) : null;
			if (opf == null) {
				m_processErrors.add("E_PKG_NO_ROOT " + errorData());
				return false;
			}
			OpfReader opfReader = new OpfReader(directoryOf(opfPath[0]));
			scan(opf, opfReader);
			m_packageMetadata.clear();
			m_packageMetadata.putAll(opfReader.metadata);
			if (opfReader.uniqueIdentifier != null) {
				m_packageMetadata.put("identifier", opfReader.uniqueIdentifier);
			}
			m_declaredRightToLeft = "rtl".equalsIgnoreCase(opfReader.pageProgression);

			StringBuilder text = new StringBuilder();
			Map<String, Integer> targets = new HashMap<String, Integer>();
			List<TocNode> chapterTitles = new ArrayList<TocNode>();
			m_sectionStarts.clear();
			m_links.clear();
			for (String idref : opfReader.spine) {
				String href = opfReader.hrefs.get(idref);
				String xhtml = (href != null) ? readEntry(zip, href) : null;
				if (xhtml == null) {
					continue;
				}
				ChapterReader chapter = new ChapterReader(href, text, targets);
				m_sectionStarts.add(text.length());
				targets.put(href, text.length());
				scan(xhtml, chapter);
				text.append('\n');
				String title = (chapter.firstHeading != null) ? chapter.firstHeading : collapse(chapter.title);
				if (title != null && title.length() > 0) {
					TocNode node = new TocNode();
					node.title = title;
					node.href = href;
					chapterTitles.add(node);
				}
			}
			m_text = text.toString();

			for (Link link : m_links) {
				if (link.target.matches("(?i)(https?|mailto):.*")) {
					link.type = RMLinkInfo.TYPE_URL;
					link.data = link.target;
				} else if (targets.containsKey(link.target)) {
					link.type = RMLinkInfo.TYPE_LOCATION;
					link.data = toLocation(targets.get(link.target));
				}
			}
			for (int i = m_links.size() - 1; i >= 0; i--) {
				if (m_links.get(i).data == null) {
					m_links.remove(i);
				}
			}

			// TOC: the NCX, else the EPUB 3 navigation document, else the chapters' titles
			List<TocNode> toc = new ArrayList<TocNode>();
			String ncxHref = (opfReader.tocId != null) ? opfReader.hrefs.get(opfReader.tocId) : null;
			boolean isNcx = ncxHref != null;
			String tocHref = isNcx ? ncxHref : opfReader.navHref;
			String tocDocument = (tocHref != null) ? readEntry(zip, tocHref) : null;
			if (tocDocument != null) {
				TocReader reader = new TocReader(directoryOf(tocHref), isNcx);
				scan(tocDocument, reader);
				toc = reader.entries;
			}
			if (toc.isEmpty()) {
				toc = chapterTitles;
			}
			RMTocItem root = new RMTocItem(null, null);
			addTocItems(root, toc, targets);
			m_tocRoot = (root.getChildCount() > 0) ? root : null;
			return true;
		} catch (IOException e) {
			m_processErrors.add("E_PKG_NO_ROOT " + errorData());
			return false;
		}
	}

	private static void addTocItems(RMTocItem parent, List<TocNode> nodes, Map<String, Integer> targets) {
		for (TocNode node : nodes) {
			Integer offset = (node.href != null) ? targets.get(node.href) : null;
			if (offset == null) {
				offset = (node.href != null) ? targets.get(node.href.split("#")[0]) : null;
			}
			if (offset != null && node.title != null && node.title.length() > 0) {
				RMTocItem item = new RMTocItem(node.title, toLocation(offset));
				parent.addChild(item);
				addTocItems(item, node.children, targets);
			} else {
				addTocItems(parent, node.children, targets);
			}
		}
	}

	private static String readEntry(ZipFile zip, String name) throws IOException {
		ZipEntry entry = zip.getEntry(name);
		if (entry == null) {
			return null;
		}
		try (InputStream in = zip.getInputStream(entry)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String directoryOf(String path) {
		int slash = path.lastIndexOf('/');
		return (slash < 0) ? "" : path.substring(0, slash + 1);
	}

	/** The zip path of href (percent-decoded, fragment kept) seen from the directory dir. */
	private static String resolve(String dir, String href) {
		String path = Uri.decode(href.trim());
		String fragment = null;
		int hash = path.indexOf('#');
		if (hash >= 0) {
			fragment = path.substring(hash + 1);
			path = path.substring(0, hash);
		}
		if (path.length() == 0) {
			path = dir;
		} else if (path.startsWith("/")) {
			path = path.substring(1);
		} else {
			path = dir + path;
		}
		Deque<String> parts = new ArrayDeque<String>();
		for (String part : path.split("/")) {
			if (part.equals("..")) {
				parts.pollLast();
			} else if (part.length() > 0 && !part.equals(".")) {
				parts.addLast(part);
			}
		}
		String resolved = String.join("/", parts);
		return (fragment != null) ? resolved + "#" + fragment : resolved;
	}

	private static String collapse(CharSequence text) {
		return (text == null) ? null : text.toString().replaceAll("\\s+", " ").trim();
	}

	private static class OpfReader extends MarkupHandler {
		final String dir;
		final Map<String, String> hrefs = new HashMap<String, String>();
		final List<String> spine = new ArrayList<String>();
		final Map<String, String> metadata = new HashMap<String, String>();
		String uniqueIdentifierId;
		String uniqueIdentifier;
		String tocId;
		String navHref;
		String pageProgression;
		private boolean inMetadata;
		private String element;
		private String elementId;
		private StringBuilder elementText;

		OpfReader(String dir) {
			this.dir = dir;
		}

		@Override
		public void startTag(String name, Map<String, String> attributes) {
			if (name.equals("package")) {
				uniqueIdentifierId = attributes.get("unique-identifier");
			} else if (name.equals("metadata")) {
				inMetadata = true;
			} else if (inMetadata && " title creator publisher language description identifier ".contains(" " + name + " ")) {
				element = name;
				elementId = attributes.get("id");
				elementText = new StringBuilder();
			} else if (name.equals("item") && attributes.get("id") != null && attributes.get("href") != null) {
				String href = resolve(dir, attributes.get("href"));
				hrefs.put(attributes.get("id"), href);
				String properties = attributes.get("properties");
				if (properties != null && (" " + properties + " ").contains(" nav ")) {
					navHref = href;
				}
			} else if (name.equals("spine")) {
				tocId = attributes.get("toc");
				pageProgression = attributes.get("page-progression-direction");
			} else if (name.equals("itemref") && attributes.get("idref") != null) {
				spine.add(attributes.get("idref"));
			}
		}

		@Override
		public void endTag(String name) {
			if (name.equals("metadata")) {
				inMetadata = false;
			} else if (name.equals(element)) {
				String value = collapse(elementText);
				if (value.length() > 0) {
					if (!metadata.containsKey(name)) {
						metadata.put(name, value);
					}
					if (name.equals("identifier") && elementId != null && elementId.equals(uniqueIdentifierId)) {
						uniqueIdentifier = value;
					}
				}
				element = null;
				elementText = null;
			}
		}

		@Override
		public void text(String text) {
			if (elementText != null) {
				elementText.append(text);
			}
		}
	}

	/** Reads an NCX navMap, or the toc nav of an EPUB 3 navigation document. */
	private static class TocReader extends MarkupHandler {
		final String dir;
		final boolean ncx;
		final List<TocNode> entries = new ArrayList<TocNode>();
		private final Deque<TocNode> open = new ArrayDeque<TocNode>();
		private boolean inToc;
		private StringBuilder title;

		TocReader(String dir, boolean ncx) {
			this.dir = dir;
			this.ncx = ncx;
			inToc = ncx;
		}

		@Override
		public void startTag(String name, Map<String, String> attributes) {
			if (!ncx && name.equals("nav")) {
				String type = attributes.get("epub:type");
				inToc = type != null && (" " + type + " ").contains(" toc ");
			}
			if (!inToc) {
				return;
			}
			if (name.equals(ncx ? "navpoint" : "li")) {
				TocNode node = new TocNode();
				if (open.isEmpty()) {
					entries.add(node);
				} else {
					open.peek().children.add(node);
				}
				open.push(node);
			} else if (!open.isEmpty() && open.peek().title == null
					&& (ncx ? name.equals("text") : (name.equals("a") || name.equals("span")))) {
				title = new StringBuilder();
			}
			String href = attributes.get(ncx ? "src" : "href");
			if (!open.isEmpty() && href != null && name.equals(ncx ? "content" : "a")) {
				open.peek().href = resolve(dir, href);
			}
		}

		@Override
		public void endTag(String name) {
			if (!ncx && name.equals("nav")) {
				inToc = false;
			} else if (inToc && name.equals(ncx ? "navpoint" : "li")) {
				open.poll();
			} else if (title != null && (ncx ? name.equals("text") : (name.equals("a") || name.equals("span")))) {
				open.peek().title = collapse(title);
				title = null;
			}
		}

		@Override
		public void text(String text) {
			if (title != null) {
				title.append(text);
			}
		}
	}

	/** Appends one XHTML chapter's text: blocks become lines, runs of white space one space. */
	private class ChapterReader extends MarkupHandler {
		final String path;
		final StringBuilder out;
		final Map<String, Integer> targets;
		final int chapterStart;
		String firstHeading;
		StringBuilder title;
		private int skipDepth;
		private boolean inTitle;
		private boolean needBreak;
		private boolean needSpace;
		private int headingStart = -1;
		private int linkStart;
		private String linkHref;

		ChapterReader(String path, StringBuilder out, Map<String, Integer> targets) {
			this.path = path;
			this.out = out;
			this.targets = targets;
			this.chapterStart = out.length();
		}

		/** The offset the next visible character will get. */
		private int nextOffset() {
			boolean separator = out.length() > chapterStart && (needBreak || needSpace);
			return out.length() + (separator ? 1 : 0);
		}

		@Override
		public void startTag(String name, Map<String, String> attributes) {
			if (name.equals("title")) {
				inTitle = true;
				title = new StringBuilder();
			}
			if (name.equals("head") || name.equals("script") || name.equals("style")) {
				skipDepth++;
			}
			if (skipDepth > 0) {
				return;
			}
			if (BLOCK_ELEMENTS.contains(" " + name + " ")) {
				needBreak = true;
			}
			String id = attributes.get("id");
			if (id != null) {
				targets.put(path + "#" + id, nextOffset());
			}
			if (name.equals("a") && attributes.get("href") != null) {
				linkStart = nextOffset();
				linkHref = attributes.get("href");
			}
			if (name.matches("h[1-6]") && firstHeading == null) {
				headingStart = nextOffset();
			}
		}

		@Override
		public void endTag(String name) {
			if (name.equals("title")) {
				inTitle = false;
			}
			if (name.equals("head") || name.equals("script") || name.equals("style")) {
				skipDepth--;
				return;
			}
			if (skipDepth > 0) {
				return;
			}
			if (name.equals("a") && linkHref != null) {
				if (out.length() > linkStart) {
					String target;
					if (linkHref.matches("(?i)[a-z][a-z0-9+.-]*:.*")) {
						target = linkHref;
					} else if (linkHref.startsWith("#")) {
						target = path + linkHref;
					} else {
						target = resolve(directoryOf(path), linkHref);
					}
					m_links.add(new Link(linkStart, out.length(), target));
				}
				linkHref = null;
			}
			if (name.matches("h[1-6]") && headingStart >= 0) {
				String heading = collapse(out.substring(Math.min(headingStart, out.length())));
				if (heading.length() > 0) {
					firstHeading = heading;
				}
				headingStart = -1;
			}
			if (BLOCK_ELEMENTS.contains(" " + name + " ")) {
				needBreak = true;
			}
		}

		@Override
		public void text(String text) {
			if (inTitle) {
				title.append(text);
			}
			if (skipDepth > 0) {
				return;
			}
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (Character.isWhitespace(c)) {
					needSpace = true;
					continue;
				}
				if (out.length() > chapterStart) {
					if (needBreak) {
						out.append('\n');
					} else if (needSpace) {
						out.append(' ');
					}
				}
				needBreak = false;
				needSpace = false;
				out.append(c);
			}
		}
	}

	// ---------------------------------------------------------------- markup scanner

	/** Receives the tags (lower-case local names) and the entity-decoded text of a markup file. */
	private static class MarkupHandler {
		public void startTag(String name, Map<String, String> attributes) {
		}

		public void endTag(String name) {
		}

		public void text(String text) {
		}
	}

	private static void scan(String markup, MarkupHandler handler) {
		int i = 0;
		int n = markup.length();
		while (i < n) {
			int lt = markup.indexOf('<', i);
			if (lt < 0) {
				lt = n;
			}
			if (lt > i) {
				handler.text(decodeEntities(markup.substring(i, lt)));
			}
			if (lt >= n) {
				break;
			}
			if (markup.startsWith("<!--", lt)) {
				int end = markup.indexOf("-->", lt + 4);
				i = (end < 0) ? n : end + 3;
				continue;
			}
			if (markup.startsWith("<![CDATA[", lt)) {
				int end = markup.indexOf("]]>", lt);
				handler.text(markup.substring(lt + 9, (end < 0) ? n : end));
				i = (end < 0) ? n : end + 3;
				continue;
			}
			int gt = lt + 1;
			char quote = 0;
			while (gt < n && (quote != 0 || markup.charAt(gt) != '>')) {
				char c = markup.charAt(gt);
				if (quote == 0 && (c == '"' || c == '\'')) {
					quote = c;
				} else if (c == quote) {
					quote = 0;
				}
				gt++;
			}
			String tag = markup.substring(lt + 1, Math.min(gt, n)).trim();
			i = gt + 1;
			if (tag.startsWith("?") || tag.startsWith("!") || tag.length() == 0) {
				continue;
			}
			if (tag.startsWith("/")) {
				handler.endTag(localName(tag.substring(1).trim()));
				continue;
			}
			boolean empty = tag.endsWith("/");
			if (empty) {
				tag = tag.substring(0, tag.length() - 1);
			}
			int nameEnd = 0;
			while (nameEnd < tag.length() && !Character.isWhitespace(tag.charAt(nameEnd))) {
				nameEnd++;
			}
			String name = localName(tag.substring(0, nameEnd));
			Map<String, String> attributes = new HashMap<String, String>();
			Matcher m = ATTRIBUTE.matcher(tag.substring(nameEnd));
			while (m.find()) {
				String value = (m.group(3) != null) ? m.group(3) : m.group(4);
				attributes.put(m.group(1).toLowerCase(), decodeEntities(value));
			}
			handler.startTag(name, attributes);
			if (empty) {
				handler.endTag(name);
			}
		}
	}

	private static String localName(String name) {
		int colon = name.indexOf(':');
		return ((colon < 0) ? name : name.substring(colon + 1)).toLowerCase();
	}

	private static String decodeEntities(String s) {
		int amp = s.indexOf('&');
		if (amp < 0) {
			return s;
		}
		StringBuilder out = new StringBuilder(s.length());
		int i = 0;
		while (amp >= 0) {
			out.append(s, i, amp);
			int semi = s.indexOf(';', amp);
			String entity = (semi > amp && semi - amp <= 10) ? s.substring(amp + 1, semi) : null;
			String decoded = null;
			if (entity != null) {
				try {
					if (entity.startsWith("#x") || entity.startsWith("#X")) {
						decoded = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
					} else if (entity.startsWith("#")) {
						decoded = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
					}
				} catch (IllegalArgumentException e) {
					decoded = null;
				}
				if (entity.equals("amp")) {
					decoded = "&";
				} else if (entity.equals("lt")) {
					decoded = "<";
				} else if (entity.equals("gt")) {
					decoded = ">";
				} else if (entity.equals("quot")) {
					decoded = "\"";
				} else if (entity.equals("apos")) {
					decoded = "'";
				} else if (entity.equals("nbsp")) {
					decoded = "\u00a0";
				}
			}
			if (decoded != null) {
				out.append(decoded);
				i = semi + 1;
			} else {
				out.append('&');
				i = amp + 1;
			}
			amp = s.indexOf('&', i);
		}
		out.append(s, i, s.length());
		return out.toString();
	}
}
