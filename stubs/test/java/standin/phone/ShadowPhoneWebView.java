/*
 * Stand-in for the phone's WebView engine where Robolectric's ShadowWebView differs from it: the engine
 * ignores restoreState(null) (a fragment restores its view state with a null bundle on first creation),
 * while ShadowWebView throws. Everything else is Robolectric's ShadowWebView. Registered for every test
 * in src/test/resources/robolectric.properties.
 */
package standin.phone;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPhoneWebView extends ShadowWebView {
    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        // The engine returns null (nothing restored) for a null bundle.
        return inState == null ? null : super.restoreState(inState);
    }
}
