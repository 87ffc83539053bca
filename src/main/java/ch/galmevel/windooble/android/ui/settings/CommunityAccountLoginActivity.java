/*
 * Hosts a WebView with JavaScript enabled that shows the community signup page, built by
 * WeathercloudUrls from the path /signup and loaded each time the activity starts. Navigations
 * inside the page are intercepted: the local address prefix is swapped for the configured web URL,
 * and the result loads in the same view with the shared header map. WebView history is saved and
 * restored with the activity state, and the up button acts like back.
 */
package ch.galmevel.windooble.android.ui.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import ch.galmevel.windooble.android.R;

import java.util.HashMap;
import java.util.Map;

import app.util2.AndroidUtils;
import app.util2.WeathercloudUrls;

public class CommunityAccountLoginActivity extends AppCompatActivity {
    private WebView webView;
    /**
     * Raw map of extra request headers, created empty in onCreate and passed with both loads in
     * this activity.
     */
    private Map headers;

    private WebView setUpWebView() {
        WebView view = (WebView) findViewById(R.id.web_view);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setLoadsImagesAutomatically(true);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String signupUrlWithServerUrl = url.replace("http://localhost:9000",
                        getString(R.string.weathercloud_web_url));
                view.loadUrl(signupUrlWithServerUrl, headers);
                // Returning true tells WebView the app has handled the navigation, so only the
                // load above takes effect.
                return true;
            }
        });
        view.setWebChromeClient(new WebChromeClient());

        return view;
    }

    private void loadSignupPage() {
        webView.loadUrl(WeathercloudUrls.buildWebUrl(this, "/signup"), headers);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_account_login);
        AndroidUtils.setUpActionBar(this, R.string.pref_community_account_label);

        webView = setUpWebView();

        // Assigning this after setUpWebView works because the client reads the field only when a
        // navigation happens, which is after onCreate.
        headers = new HashMap();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this after onStart, so the restored history is applied after the signup
        // page load has already started.
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from the background, so the signup page is
        // loaded again each time.
        loadSignupPage();
    }
}
