/*
 * Shows the stored community account's username, provider name and provider icon, and lets the
 * user log out. onCreate creates the account manager and wires the button, and onResume fills the
 * views from the stored preferences each time the screen comes back. Logging out clears the stored
 * account, syncs the installation info and closes the screen with RESULT_LOGGED_OUT. Navigating up
 * closes it with RESULT_OK unless the superclass has already handled the navigation.
 */
package ch.galmevel.windooble.android.ui.settings;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import app.util2.AndroidUtils;

public class CommunityAccountInfoActivity extends AppCompatActivity {

    /**
     * Result code sent back by logOut; its value 1 differs from RESULT_OK (-1) and RESULT_CANCELED
     * (0), so the caller can tell a logout from a normal close.
     */
    public static final int RESULT_LOGGED_OUT = 1;

    private TextView accountIdentifierTextView;
    private ImageView accountImageView;
    private TextView accountTypeTextView;
    private Button accountLogOutButton;

    private CommunityAccountManager accountManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager must exist before onResume, which calls updateViews and reads account data
        // through it.
        accountManager = new CommunityAccountManager(this);

        setContentView(R.layout.activity_community_account_info);
        AndroidUtils.setUpActionBar(this, R.string.activity_title_community_account_info);

        accountIdentifierTextView = (TextView) findViewById(R.id.account_identifier);
        accountImageView = (ImageView) findViewById(R.id.account_image);
        accountTypeTextView = (TextView) findViewById(R.id.account_type);
        accountLogOutButton = (Button) findViewById(R.id.account_log_out);

        accountLogOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logOut();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing here rather than in onCreate picks up account changes made while this screen
        // was in the background.
        updateViews();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // If the superclass handled up navigation, its result is returned and no result code is
        // set here; otherwise the screen closes itself with RESULT_OK.
        boolean result = super.onSupportNavigateUp();
        if (result) {
            return result;
        }
        setResult(RESULT_OK);
        finish();
        return true;
    }

    /**
     * setResult must come before finish so the caller receives RESULT_LOGGED_OUT and not a default
     * result.
     */
    private void logOut() {

        // Reset account data
        accountManager.deleteAccountData();

        // Sync the installation after the account data is gone
        ((Application) getApplication()).getInstallationInfo().sync(this);

        Toast.makeText(this, getString(R.string.community_account_logged_out_notice), Toast.LENGTH_LONG).show();

        // Quit activity and inform caller
        setResult(RESULT_LOGGED_OUT);
        finish();
    }

    private void updateViews() {
        // The username is null when none is stored, which leaves the text view empty.
        accountIdentifierTextView.setText(accountManager.getAccountUsername());

        final CommunityAccountManager.Provider provider = accountManager.getAccountProvider();
        // With no stored provider the type text is cleared and the image keeps whatever it showed
        // before.
        if (provider == null) {
            accountTypeTextView.setText(null);
            return;
        }
        accountTypeTextView.setText(provider.getTranslatedName(this));

        // -1 means no icon; each of the four Provider constants has a case, so the check below
        // skips only a constant that lacks one.
        int imageResId = -1;
        switch (provider) {
            case FACEBOOK:
                imageResId = R.drawable.ic_facebook;
                break;
            case TWITTER:
                imageResId = R.drawable.ic_twitter;
                break;
            case GOOGLE:
                imageResId = R.drawable.ic_google;
                break;
            case GALMEVEL:
                imageResId = R.drawable.ic_account_circle_black_24dp;
                break;
        }

        if (imageResId != -1) {
            accountImageView.setImageDrawable(AndroidUtils.getDrawable(this, imageResId));
        }
    }
}
