/*
 * Shows a web page map, whose address comes from a string resource, in a WebView with JavaScript
 * and automatic image loading enabled. The page is loaded in onStart, and WebView state is saved
 * and restored with the fragment's instance state.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import ch.galmevel.windooble.android.R;

public class MapFragment extends Fragment {
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        webView = (WebView) rootView.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        return rootView;
    }

    /**
     * Saves WebView state into the same bundle onViewStateRestored restores from.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    /**
     * The map URL is loaded every time onStart runs.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadMap();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This runs before onStart, whose loadMap call then loads the map URL again.
        webView.restoreState(savedInstanceState);
    }

    private void loadMap() {
        webView.loadUrl(getString(R.string.galmevel_map_url));
    }
}
