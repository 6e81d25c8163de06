// Stand-in for org.curiouscreature.android.shelves.view.ShelvesView (the Shelves sample's bookshelf
// grid, not served by any registry). LibraryActivity only inflates it from XML and uses it as a
// GridView (adapter, item clicks, context menus), so a plain GridView subclass is enough.
package org.curiouscreature.android.shelves.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ShelvesView extends GridView {
	public ShelvesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
