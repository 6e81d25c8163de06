package com.rentarel.rentaRelReader;

import android.os.Parcelable;
import android.view.View;

/**
 * Supplies the page views a PageTurner shows. Shaped like a ViewPager's PagerAdapter, but the pages
 * are keyed by location string instead of by index, and only the page at the book's current
 * position is built.
 */
public abstract class PageTurnerAdapter {

	/**
	 * Builds the page for the book's current screen. The book must already be positioned there.
	 * Returns the object that stands for the page (the PageTurner shows it as its page view).
	 */
	public abstract Object instantiateCurrentItem(View container);

	/** The page at the given location has been taken off the container. */
	public abstract void destroyItem(View container, String location, Object object);

	public abstract boolean isViewFromObject(View view, Object object);

	public abstract void restoreState(Parcelable state, ClassLoader loader);

	public abstract Parcelable saveState();
}
