/*
 * Passes each WebView load progress value (0 to 100) to the IfsViewerActivity given at
 * construction, after the default handling; with a null activity only the default handling runs.
 */
package jp.ne.obnonia.txt.viewer;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.ne.obnonia.tools.IfsViewerActivity;

/**
 * 
 * テキストビューア用 WebChromeClient
 *
 */
public class ViewerWebChromeClient extends WebChromeClient {
    protected IfsViewerActivity mIfsActivity;

    public ViewerWebChromeClient(IfsViewerActivity ifsActivity) {
        super();
        mIfsActivity = ifsActivity;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        super.onProgressChanged(view, progress);
        
        if (mIfsActivity != null) {
            mIfsActivity.onProgressChanged(progress);
        }
    }
}
