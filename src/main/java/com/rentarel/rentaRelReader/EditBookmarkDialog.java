package com.rentarel.rentaRelReader;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Dialog to edit one bookmarks row. A bookmark's note (its label) is editable; a highlight shows
 * its highlighted text and an editable note. Save hands the values back to the host activity.
 */
public class EditBookmarkDialog extends DialogFragment {

	private static final String ARG_BOOK_ID = "bookID";
	private static final String ARG_BOOKMARK_TYPE = "bookmarkType";
	private static final String ARG_CONTENT = "content";
	private static final String ARG_NOTE = "note";
	private static final String ARG_START_LOCATION = "startLocation";
	private static final String ARG_END_LOCATION = "endLocation";

	/* The activity that shows this dialog must implement this interface to receive the edited
	 * values. */
	public interface EditBookmarkDialogListener {
		public void onFinishedEditBookmarkDialog(String bookID, String bookmarkType,
				String highlightContent, String noteContent, String startLocation,
				String endLocation);
	}

	private EditBookmarkDialogListener mCallback;
	private EditText mBookmarkText;
	private EditText mNoteText;

	/**
	 * Needed by Android to re-create the fragment; the values come back from the arguments.
	 */
	public EditBookmarkDialog() {
	}

	public EditBookmarkDialog(String bookID, String bookmarkType, String content, String note,
			String startLocation, String endLocation) {
		Bundle args = new Bundle();
		args.putString(ARG_BOOK_ID, bookID);
		args.putString(ARG_BOOKMARK_TYPE, bookmarkType);
		args.putString(ARG_CONTENT, content);
		args.putString(ARG_NOTE, note);
		args.putString(ARG_START_LOCATION, startLocation);
		args.putString(ARG_END_LOCATION, endLocation);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (EditBookmarkDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement EditBookmarkDialogListener");
		}
	}

	private boolean isHighlight() {
		return "highlight".equals(getArguments().getString(ARG_BOOKMARK_TYPE));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_editbookmark, container, false);
		final Bundle args = getArguments();

		mBookmarkText = (EditText) view.findViewById(R.id.bookmark_edit_text);
		mNoteText = (EditText) view.findViewById(R.id.txt_highlight_note_text);
		TextView highlightedText = (TextView) view.findViewById(R.id.lbl_highlighted_text);
		View highlightGroup = view.findViewById(R.id.edit_highlight);

		// The edit boxes keep what the user typed across re-creation, so they are filled only the
		// first time.
		if (isHighlight()) {
			getDialog().setTitle(R.string.edit_highlight);
			mBookmarkText.setVisibility(View.GONE);
			highlightedText.setText(args.getString(ARG_CONTENT));
			if (savedInstanceState == null) {
				mNoteText.setText(args.getString(ARG_NOTE));
			}
		} else {
			getDialog().setTitle(R.string.edit_bookmark);
			highlightGroup.setVisibility(View.GONE);
			if (savedInstanceState == null) {
				mBookmarkText.setText(args.getString(ARG_NOTE));
			}
		}

		Button save = (Button) view.findViewById(R.id.save_btn);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String note = (isHighlight() ? mNoteText : mBookmarkText).getText().toString();
				mCallback.onFinishedEditBookmarkDialog(args.getString(ARG_BOOK_ID),
						args.getString(ARG_BOOKMARK_TYPE), args.getString(ARG_CONTENT), note,
						args.getString(ARG_START_LOCATION), args.getString(ARG_END_LOCATION));
				dismiss();
			}
		});

		Button cancel = (Button) view.findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}
}
