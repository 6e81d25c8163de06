// Stand-in for net.londatiga.android.QuickAction (the NewQuickAction3D popup library, not served by any
// registry). Written from the callers in ReadActivity: a PopupWindow with one button per ActionItem,
// shown next to a rectangle of the anchor view; a click reports the item and closes the popup.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private final Context mContext;
	private final List<ActionItem> mItems = new ArrayList<ActionItem>();
	private final PopupWindow mWindow;
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	/** The items always show in a row; ReadActivity asks for that (orientation 0, horizontal). */
	public QuickAction(Context context, int orientation) {
		mContext = context;
		mWindow = new PopupWindow(context);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (mDismissListener != null) {
					mDismissListener.onDismiss();
				}
			}
		});
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	public void addActionItem(ActionItem item) {
		mItems.add(item);
	}

	public void removeAllActionItems() {
		mItems.clear();
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	/**
	 * Shows the items above the given rectangle (coordinates of the anchor view), or below it when
	 * there is no room above.
	 */
	public void show(View anchor, RectF rect) {
		LinearLayout bar = new LinearLayout(mContext);
		bar.setBackgroundColor(Color.DKGRAY);
		for (int i = 0; i < mItems.size(); i++) {
			final int pos = i;
			final ActionItem item = mItems.get(i);
			Button button = new Button(mContext);
			button.setText(item.getTitle());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mItemClickListener != null) {
						mItemClickListener.onItemClick(QuickAction.this, pos, item.getActionId());
					}
					dismiss();
				}
			});
			bar.addView(button);
		}
		mWindow.setContentView(bar);

		bar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int width = bar.getMeasuredWidth();
		int height = bar.getMeasuredHeight();

		int[] origin = new int[2];
		anchor.getLocationOnScreen(origin);
		int x = origin[0] + Math.round(rect.centerX()) - width / 2;
		x = Math.max(0, Math.min(x, origin[0] + anchor.getWidth() - width));
		int y = origin[1] + Math.round(rect.top) - height;
		if (y < origin[1]) {
			y = origin[1] + Math.round(rect.bottom);
		}
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}
}
