// Stand-in for net.londatiga.android.ActionItem (the NewQuickAction3D popup library, not served by any
// registry). Written from the callers in ReadActivity: one entry of a QuickAction popup.
package net.londatiga.android;

public class ActionItem {
	private final int mActionId;
	private final String mTitle;

	public ActionItem(int actionId, String title) {
		mActionId = actionId;
		mTitle = title;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getTitle() {
		return mTitle;
	}
}
