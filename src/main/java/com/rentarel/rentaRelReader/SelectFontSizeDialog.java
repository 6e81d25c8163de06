package com.rentarel.rentaRelReader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Dialog with one " Aa " label per entry of R.array.text_sizes, each drawn at that size. Tapping a
 * label reports its position in that array to the host activity.
 */
public class SelectFontSizeDialog extends DialogFragment {
	
	private Context context;
	private LinearLayout fontButtons;
	private HorizontalScrollView buttonScroller;
	
	public static final int FONT_BUTTON_DEFAULT_COLOR = Color.GRAY;
	public static final int FONT_BUTTON_SELECTED_COLOR = Color.WHITE;
	public static final int FONT_BUTTON_MIN_WIDTH = 63;
	public static final int FONT_BUTTON_MIN_HEIGHT = 63;
	public static final String FONT_BUTTON_LABEL_TEXT = " Aa ";
	
	
	/* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface OnSelectFontSizeListener {
        public void onFontSizeSelected(int sizeIndex);
    }
	
    // Use this instance of the interface to deliver action events
    private OnSelectFontSizeListener mCallback;
	
	/**
	 * The host must implement OnSelectFontSizeListener. Otherwise this throws ClassCastException
	 * at attach time rather than on the first tap.
	 */
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Store the Activity context for use in this Fragment
        context = activity;
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the OnSelectFontSizeListener so we can send events to the host
            mCallback = (OnSelectFontSizeListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnSelectFontSizeListener");
        }
    }
    
    /**
     * A convenience method to reset all the font buttons to their default state.
     * Currently sets all buttons to FONT_BUTTON_DEFAULT_COLOR 
     */
    private void resetFontButtons() {
    	// Every child is cast to TextView; onCreateView adds only TextViews to this row.
    	int childCount = fontButtons.getChildCount();
    	for (int i = 0; i < childCount; i++) {
    		((TextView) fontButtons.getChildAt(i)).setTextColor(FONT_BUTTON_DEFAULT_COLOR);	
    	}
    }
    
    /**
     * Sets the selected font index to FONT_BUTTON_SELECTED_COLOR.
     * Used when a font button is clicked, or on initialization to indicate the current font size
     * @param index - font button index to set
     */
    private void setFontButton( int index ) {
    	((TextView) fontButtons.getChildAt(index)).setTextColor(FONT_BUTTON_SELECTED_COLOR);
    }
    
    /**
     * Reads font size values from the text_sizes array in the apps resources, parses them to doubles, and constructs
     * an ArrayList of them.
     * @return - an ArrayList<Double> of font sizes, parsed from the values in the apps text_sizes resource.
     */
    private ArrayList<Double> parseFontSizeArray() {
    	// Array order defines the indices sent to the listener and read back from "fontSize". An
    	// entry that is not a number makes parseDouble throw NumberFormatException.
    	String[] sizeList = getResources().getStringArray(R.array.text_sizes);
    	ArrayList<Double> sizes = new ArrayList<Double>();
    	for (String size : sizeList) {
    		sizes.add(Double.parseDouble(size));
    	}
    	return sizes;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_selectfontsize, container, false);
		
		final int initialSizeIndex;
		// get references to view elements
		fontButtons = (LinearLayout) view.findViewById(R.id.font_size_linear_layout);
		buttonScroller = (HorizontalScrollView) view.findViewById(R.id.font_button_scroll_view);
		
		// setup the button layout params
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		
		// pull the font sizes from resources
		ArrayList<Double> sizes = parseFontSizeArray();
		
		// create buttons
		int fontSizeIndex = 0;
		for (double size : sizes) {
			TextView tv = new TextView(context);
			tv.setText( FONT_BUTTON_LABEL_TEXT, TextView.BufferType.SPANNABLE );
			tv.setGravity( Gravity.BOTTOM );
			// The one-argument setTextSize treats the value as scaled pixels (sp).
			tv.setTextSize((float) size);	// setTextSize takes one param float, so cast double down to float
			tv.setMinWidth(FONT_BUTTON_MIN_WIDTH);
			tv.setMinHeight(FONT_BUTTON_MIN_HEIGHT);
			// The tag equals the child's position in fontButtons, so the click handler and the
			// preference index share one numbering.
			tv.setTag(fontSizeIndex);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clear every label first so only the tapped one stays highlighted.
					resetFontButtons();
					((TextView) v).setTextColor(FONT_BUTTON_SELECTED_COLOR);
					int selectedSizeIndex = (Integer)v.getTag();
					mCallback.onFontSizeSelected(selectedSizeIndex);
				}
			});
			fontButtons.addView(tv, params);
			fontSizeIndex++;
		}
		
		// handle font button selection when user re-opens the font menu
		SharedPreferences viewerPreferences = context.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
		// The stored value is used directly as a child index, so it must be from 0 to the number
		// of text_sizes entries minus one. When nothing is stored, 5 is used.
		initialSizeIndex = viewerPreferences.getInt("fontSize", 5); // FIXME Magic Number!
		resetFontButtons();
		setFontButton(initialSizeIndex);
		
		// scroll to currently selected font button
		ViewTreeObserver viewTreeObserver = fontButtons.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			// This listener stays registered, so the scroll below repeats on every later layout
			// pass of the row.
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// get the dimensions of the currently selected button
					TextView tv = (TextView) fontButtons.getChildAt(initialSizeIndex);
					// Scrolls so that about two button widths show left of the selection. Example:
					// left 300, width 60 gives scrollTo(180). HorizontalScrollView clamps a
					// negative result to 0.
					int x = tv.getLeft();
					int w = tv.getWidth();
					// scroll horizontally toward the selected button
					buttonScroller.scrollTo(x - (w *2), 0);	// FIXME figure out the correct offset 
				}
			});
		} 
		
		
		return view;
	}

}
