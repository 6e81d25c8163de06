// Stands in for the native rendering SDK's table-of-contents entry.
package com.rentarel.rentaRelReader.jni;

import java.util.ArrayList;
import java.util.List;

public class RMTocItem {
	private final String m_title;
	private final String m_location;
	private final List<RMTocItem> m_children = new ArrayList<RMTocItem>();

	RMTocItem(String title, String location) {
		m_title = title;
		m_location = location;
	}

	void addChild(RMTocItem child) {
		m_children.add(child);
	}

	public String getTitle() {
		return m_title;
	}

	/** A location for PageTurner.setCurrentPage. */
	public String getLocation() {
		return m_location;
	}

	public int getChildCount() {
		return m_children.size();
	}

	public RMTocItem getChild(int i) {
		return m_children.get(i);
	}
}
