/*
 * Shows a bundled HTML terms page in a web view, optionally with an accept button, and reports the
 * user's choice through the activity result. Launch extras decide whether the action bar offers
 * back navigation and whether the accept button is wired up or hidden. The page is reloaded on
 * each start.
 */
package ch.galmevel.windooble.android.ui.terms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.util2.AndroidUtils;

import ch.galmevel.windooble.android.R;

/**
 * An activity showing terms and conditions.
 * 
 */
public class TermsActivity extends AppCompatActivity {

	/**
	 * Boolean extra that enables back navigation in the action bar; when it is absent, the back
	 * option is off.
	 */
	public static final String EXTRA_BACK = TermsActivity.class.getName() + ".EXTRA_BACK";
	public static final String EXTRA_ACCEPT = TermsActivity.class.getName() + ".EXTRA_ACCEPT";

	private WebView webView;

	private void onAccept() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onSupportNavigateUp() {
		// The activity is finished with RESULT_OK only when the superclass does not handle up
		// navigation; that is the same result as pressing accept.
		if (!super.onSupportNavigateUp()) {
			setResult(RESULT_OK);
			finish();
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent launchIntent = getIntent();

		setContentView(R.layout.activity_terms);

		AndroidUtils.setUpActionBar(this, R.string.activity_title_terms, launchIntent != null
				&& launchIntent.getBooleanExtra(EXTRA_BACK, false));
		webView = (WebView) findViewById(R.id.web_view);

		Button accept = (Button) findViewById(R.id.accept);
		// The accept extra defaults to true, but a null launch intent still hides the button.
		if (launchIntent != null && launchIntent.getBooleanExtra(EXTRA_ACCEPT, true)) {
			accept.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onAccept();
				}
			});
		} else {
			accept.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		webView.loadUrl("file:///android_asset/terms-en.html");
	}
}
