/*
 * Shows an about dialog. onCreateView inflates the layout, shows the company name and a line built
 * from the app name and its version, and wires a text button that shows or hides the additional
 * contributions section. The views it stores in fields are then read by the click listener.
 */
package com.rentarel.rentaRelReader;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutFragment extends DialogFragment {

    /**
     * Set in onCreateView and read by the click listener to toggle the contributions section.
     */
    private TextView additionalContributions = null;
    private LinearLayout additionalContributionsLayout = null;
    private TextView privacyPolicy = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragView = inflater.inflate(R.layout.fragment_about, container, false);

        additionalContributions = (TextView)fragView.findViewById(R.id.about_additional_contributions_button);
        additionalContributions.setOnClickListener(new AdditionalContributionsOnClickListener());
        additionalContributionsLayout = (LinearLayout)fragView.findViewById(R.id.about_additional_contributions);
        
        // Company Name
        TextView textViewCompanyName = (TextView) fragView.findViewById(R.id.about_company_name);
        
        String strText = getString(R.string.company_name);
        
        // Shows the company name only when the string is non-null; otherwise GONE keeps the view
        // from taking layout space.
        if (strText != null) {
        	textViewCompanyName.setText(strText);
        	textViewCompanyName.setVisibility(View.VISIBLE);
        } else {
        	textViewCompanyName.setVisibility(View.GONE);
        }
        
        // Name
        TextView textView = (TextView) fragView.findViewById(R.id.about_name);
        
        // Application name and version
        StringBuilder appName = new StringBuilder(getString(R.string.app_name));
        // Example: app name "Reader" and version "2.1" give "Reader 2.1".
        appName.append(" ");
        appName.append(getString(R.string.productVersionNum));
        
        textView.setText(appName.toString());
        
        return fragView;
    }
    
    @Override
	public void onPause() {
		super.onPause();
	}

	private class AdditionalContributionsOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Skips the toggle if either view was never found or set.
			if (additionalContributions != null && additionalContributionsLayout != null) {
				// Only GONE becomes VISIBLE; VISIBLE or INVISIBLE becomes GONE, so each click
				// flips the section.
				if (additionalContributionsLayout.getVisibility() == View.GONE) {
					additionalContributionsLayout.setVisibility(View.VISIBLE);
				} else {
					additionalContributionsLayout.setVisibility(View.GONE);
				}
			}
		}
	}
}
