/*
 * A three-screen prompt asking the user to rate the app. Each instance shows one screen, chosen by
 * the "RMA_SCREEN" argument that newInstance sets. A click dismisses the current dialog, then
 * either shows a new instance for the next screen or leaves the app. "Yes" leads to the rate-it
 * screen and "No" leads to the email-us screen. The rate button opens the app store page, and the
 * email button starts a send intent.
 */
package com.lorlemex.core.overview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintUtils;

public class RateMyAppDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment. Arguments
	 * come only from newInstance.
	 */
	public RateMyAppDialog() {
		// Do nothing
	}

	public Dialog onCreateDialog(Bundle savedStateInstance) {

		// The dialog has no title bar and closes on a touch outside it. Its content comes from
		// onCreateView.
		Dialog rmaDialog = new Dialog(getActivity());
		rmaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		rmaDialog.setCanceledOnTouchOutside(true);

		return rmaDialog;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstance) {
		View v = null;
		// getArguments is non-null only for instances made through newInstance. An unrecognized
		// screen name leaves v null, so no content view is supplied.
		String screen = getArguments().getString("RMA_SCREEN");

		if (screen != null) {
			if (screen.equals("rma_question")) {

				v = inflater.inflate(R.layout.mint_rate_my_app_question,
						container, false);
				Button yesButton = (Button) v.findViewById(R.id.yes_button);
				yesButton.setOnClickListener(this);
				Button noButton = (Button) v.findViewById(R.id.no_button);
				noButton.setOnClickListener(this);
			} else if (screen.equals("rma_rate_us")) {
				v = inflater.inflate(R.layout.mint_rate_my_app_rate_it,
						container, false);
				Button rateButton = (Button) v.findViewById(R.id.rate_it_btn);
				rateButton.setOnClickListener(this);
			} else if (screen.equals("rma_email_us")) {
				v = inflater.inflate(R.layout.mint_rate_my_app_email_us,
						container, false);
				Button rateButton = (Button) v.findViewById(R.id.email_us_btn);
				rateButton.setOnClickListener(this);
			}
		}
		return v;

	}

	public static RateMyAppDialog newInstance(String screen) {
		Bundle args = new Bundle();
		args.putString("RMA_SCREEN", screen);

		RateMyAppDialog f = new RateMyAppDialog();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onClick(View v) {
		// The next dialog is shown through the same fragment manager after the current one is
		// dismissed, so only one screen is visible at a time.
		this.dismiss();
		Activity parent = getActivity();

		int id = v.getId();
		if (id == R.id.yes_button) {
			DialogFragment rateIt = newInstance("rma_rate_us");
			rateIt.show(getFragmentManager(), "rate_us_dialog");
		} else if (id == R.id.no_button) {
			DialogFragment emailUs = newInstance("rma_email_us");
			emailUs.show(getFragmentManager(), "email_us_dialog");

		} else if (id == R.id.rate_it_btn) {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse(MintUtils
					.getAppPageInAppStore(getActivity())));
			// The store intent starts only if some activity can handle it; otherwise a toast is
			// shown.
			if (parent.getPackageManager().resolveActivity(marketIntent,
					PackageManager.MATCH_DEFAULT_ONLY) != null) {
				parent.startActivity(marketIntent);
			}else {
			    MintUtils.showToast(parent, "No App store found", true);
			}

		} else if (id == R.id.email_us_btn) {
			// The recipient address is preset, and the text/plain type lets the user pick a
			// text-sending app.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_EMAIL,
					new String[]{"feedback@support.example"});
			emailIntent.setType("text/plain");
			parent.startActivity(emailIntent);
		}

	}
}
