package com.rentarel.rentaRelReader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Shows the privacy policy and the EULA. Accepting stores the acceptance and the EULA version in
 * the viewer preferences (LibraryActivity checks both before it proceeds); either answer is
 * reported to the host activity.
 */
public class PrivacyFragment extends DialogFragment {

	/* The activity that shows this dialog must implement this interface to learn the answer. */
	public interface onPrivacyPolicyFragmentDismissedListener {
		public void onPrivacyPolicyFragmentDismissed(boolean accepted);
	}

	private onPrivacyPolicyFragmentDismissedListener mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (onPrivacyPolicyFragmentDismissedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement onPrivacyPolicyFragmentDismissedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_privacy, container, false);

		Button accept = (Button) view.findViewById(R.id.accept_eula);
		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = getActivity().getSharedPreferences(
						DLReaderApplication.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
				editor.putBoolean(DLReaderApplication.PREF_ACCEPTED_PRIVACY_EULA, true);
				editor.putInt(DLReaderApplication.EULA_VERSION, getResources().getInteger(R.integer.eulaVersion));
				editor.putLong(DLReaderApplication.PREF_DATE_ACCEPTED_PRIVACY_EULA, System.currentTimeMillis());
				editor.commit();
				mCallback.onPrivacyPolicyFragmentDismissed(true);
			}
		});

		Button decline = (Button) view.findViewById(R.id.decline_eula);
		decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onPrivacyPolicyFragmentDismissed(false);
			}
		});

		return view;
	}
}
