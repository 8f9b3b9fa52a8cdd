/*
 * A WebView for the text viewer that only passes its context to WebView.
 */
package jp.ne.obnonia.txt.viewer;

import android.content.Context;
import android.webkit.WebView;

/**
 * 
 * テキストビューア用 WebView
 *
 */
public class ViewerWebView extends WebView {

    public ViewerWebView(Context context) {
        super(context);
    }
}
