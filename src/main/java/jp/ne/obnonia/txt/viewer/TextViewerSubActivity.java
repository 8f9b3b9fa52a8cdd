/*
 * Opens a text file named by the launching intent's data path, turns it into a local HTML page in
 * the background and shows that page in a WebView. If the path does not exist as a plain file,
 * UtilZip is asked to produce a single file for it, and that result becomes mFile. Encoding,
 * line-number and line-flap settings are loaded per file path, with global preferences as
 * defaults. CreateLocalHtmlAsyncTask reads them through getParam() and reports back through the
 * IfsViewerActivity and IfsAsyncTask callbacks. Those callbacks only post messages to mHandler,
 * which does the UI work on the activity's thread and drops messages while paused. The options
 * menu and the encoding dialog change settings and set mIsConfigChange, which is the one gate for
 * re-running the conversion.
 */
package jp.ne.obnonia.txt.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.ne.obnonia.tools.BaseUtil;
import jp.ne.obnonia.tools.IfsAsyncTask;
import jp.ne.obnonia.tools.IfsPkgManager;
import jp.ne.obnonia.tools.IfsViewerActivity;
import jp.ne.obnonia.tools.ReviewRequestDialogFragment;
import jp.ne.obnonia.tools.UtilEncode;
import jp.ne.obnonia.tools.UtilHtml;
import jp.ne.obnonia.tools.UtilPkgManager;
import jp.ne.obnonia.tools.UtilText;
import jp.ne.obnonia.tools.UtilText2Html;
import jp.ne.obnonia.tools.UtilZip;

/**
 * テキストビューアのサブアクティビティ
 * 
 * 指定されたファイルからローカルhtmlを生成し、WebViewで表示するActivity
 * 
 */
public class TextViewerSubActivity extends Activity implements IfsPkgManager, 
        IfsViewerActivity, IfsAsyncTask {
    private static final String TAG = "TextViewerSubActivity";
    
    private Context mContext;
    /**
     * True when the page must be rebuilt. It is set in onCreate, by menu toggles and by an
     * encoding change, and cleared only after MSG_END_CREATE_LOCAL_HTML_URI loads the page, so
     * onResume rebuilds only when something changed.
     */
    private boolean mIsConfigChange;
    /**
     * Line count reported by the conversion through setDataCnt(); shown as the total number of
     * lines in showConfigToast().
     */
    private long    mDataCnt;
    private long    mFileSize;
    private File mFile;
    private UtilHtml.TEXT_CNV_TYPE mCnvType;
    private UtilEncode mEncodeHdl;
    /**
     * The three settings are kept as strings in the form stored in preferences; needLineNumber()
     * and needLineFlap() turn them into booleans.
     */
    private String mEncodeType;
    private String mLineNumberType;
    private String mLineFlapType;

    private UtilPkgManager mPkgMgr;

    /**
     * Handler message codes. onPause() removes codes from MSG_END_CREATE_LOCAL_HTML_URI up to, but
     * not including, MSG_MAX_VALUE, so MSG_MAX_VALUE must stay one past the last real code.
     */
    public static final int MSG_CANCEL_CREATE_LOCAL_HTML_URI = 0;
    public static final int MSG_END_CREATE_LOCAL_HTML_URI    = 1;
    public static final int MSG_WEB_PROGRESS_VALUE           = 2;
    public static final int MSG_ACTIVITY_FINISH              = 3;
    public static final int MSG_OUT_OF_MEMORY_ERROR          = 4;
    public static final int MSG_MAX_VALUE                    = 5;

    public static final String PRE_KEY_LINE_NUMBER  = "lineNumber";
    public static final String PRE_KEY_LINE_FLAP    = "lineFlap";
    public static final String PRE_KEY_CNV_TYPE     = "cnvType";
    public static final String PRE_KEY_ENCODE       = "encode";

    private WebView mWebView;
    private WebChromeClient mWcc;
    private WebViewClient mWvc;
    private UtilText2Html mHtmlHdl;
    
    private int mProgressValue;
    private Uri mUri;
    /**
     * Static, so one flag is shared by every instance of this activity; volatile because the
     * posting callbacks may run on other threads.
     */
    private static volatile boolean mIsPause;

    private CreateLocalHtmlAsyncTask mCreateLocalHtmlAsyncTask;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the activity. Every background result reaches the UI only through this handler.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message that arrives while paused is consumed and lost. For example, if
            // MSG_END_CREATE_LOCAL_HTML_URI is dropped, mIsConfigChange is still true, so
            // onResume() starts the conversion again.
            if (mIsPause) {
                // 一時停止中は何もしない(ログ出力だけする)
                Log.w(TAG, "Worning!! Recv Message in Pausing. msg.what=" + msg.what);
            } else {
                switch (msg.what) {
                case MSG_CANCEL_CREATE_LOCAL_HTML_URI:
                    Log.d(TAG, "Recv Message is MSG_CANCEL_CREATE_LOCAL_HTML_URI.");
                    mCreateLocalHtmlAsyncTask = null;
                    showStopLoadToast();
                    break;

                case MSG_END_CREATE_LOCAL_HTML_URI:
                    Log.d(TAG, "Recv Message is MSG_END_CREATE_LOCAL_HTML_URI.");
                    mCreateLocalHtmlAsyncTask = null;
                    // mUri was stored by onPostExecute() before this message was posted.
                    if ((mUri != null) && (mWebView != null)) {
                        mProgressValue = 0;
                        mWebView.loadUrl(mUri.toString());
                        showConfigToast();
                        // Cleared only here, after a successful load, so a failed or cancelled
                        // build leaves the rebuild pending.
                        mIsConfigChange = false;
                    } else {
                        Log.e(TAG, "Error!! mUri or mWebView is null.");
                        finish();
                    }
                    break;

                case MSG_WEB_PROGRESS_VALUE:
                    mProgressValue = msg.arg1;
                    // WebView progress is 0 to 100, while the window progress bar takes 0 to
                    // 10000; 45 becomes 4500.
                    setProgress(mProgressValue * 100);
                    if (mProgressValue == 100) {
                        Log.d(TAG, "Recv Message is MSG_WEB_PROGRESS_VALUE. mProgressValue=" + mProgressValue);
                    }
                    break;

                case MSG_ACTIVITY_FINISH:
                    Log.d(TAG, "Recv Message is MSG_ACTIVITY_FINISH.");
                    finish();
                    break;
                
                case MSG_OUT_OF_MEMORY_ERROR:
                    Log.d(TAG, "Recv Message is MSG_OUT_OF_MEMORY_ERROR.");
                    showOutOfMemoryDialog();
                    break;

                default:
                    Log.d(TAG, "Recv Message is UNKNOWN.");
                    break;
                }
            }
        }
    };

    //  Interstitial広告の作成
    private InterstitialAd interstitialAd;
    /**
     * True only after an interstitial ad object was created, which keeps showInterstitialAd() from
     * touching a null interstitialAd; it is consumed on the first show attempt.
     */
    private boolean mIsShowInterstitialAd = false;
    
    /**
     * Called once from onCreate(). When mPkgMgr is null, the else branch runs and the ad is still
     * created.
     */
    private void createInterstitialAd() {
        // Interstitial広告処理
        // 表示カウンタに達していなければ作らない
        if ((mPkgMgr != null)
            && (!mPkgMgr.isShowInterstitialAd())) {
            Log.i(TAG, "Interstitial ad don't show because counter unreached.");
        } else {
            mIsShowInterstitialAd = true;

            // Interstitial広告の取得
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            // 広告のロードが完了したときの処理を登録
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.i(TAG, "createInterstitialAd onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    String errorReason = "";
                    // An error code not listed here leaves errorReason empty in the log message.
                    switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        errorReason = "Internal error";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        errorReason = "Invalid request";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        errorReason = "Network Error";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        errorReason = "No fill";
                        break;
                    }
                    String message = String.format("createInterstitialAd onAdFailedToLoad (%s)", errorReason);
                    Log.e(TAG, message);
                }
           });
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);

            Log.i(TAG, "interstitialAd.loadAd()");
        }
    }
    
    /**
     * Runs from onDestroy(). If the ad has not finished loading by then, it is skipped rather than
     * waited for.
     */
    private void showInterstitialAd() {
        if (mIsShowInterstitialAd) {
            mIsShowInterstitialAd = false;

            // Interstitial広告の表示
            if (interstitialAd.isLoaded()) {
                Log.i(TAG, "Interstitial ad show!!");
                interstitialAd.show();
            } else {
                Log.i(TAG, "Interstitial ad was not ready to be shown.");
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        mContext = this;

        // Starts true so the first onResume() triggers the initial conversion.
        mIsConfigChange = true;
        mDataCnt = 0;
        mFileSize = 0;
        mFile = null;
        mCnvType = UtilHtml.TEXT_CNV_TYPE.NORMAL;
        mEncodeHdl = new UtilEncode(this);
        mHtmlHdl = null;
        
        mPkgMgr = new UtilPkgManager(this, TAG, UtilPkgManager.MY_PKG_ENTRY.TextSubViewer);

        // Window features must be requested before setContentView(), or the platform throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_text_viewer);

        // The WebView is built before the file check, so onDestroy() has a view to tear down even
        // when the activity finishes early.
        createComponents();

        Uri uri = getIntent().getData();
        // The path in the intent data is URL-decoded as UTF-8 before being used as a file path.
        String uriDstPath = BaseUtil.getDecodeURL(uri.getPath(), "UTF-8");
        mFile = new File(uriDstPath);
        // preConversionFile() may replace mFile with a file produced by UtilZip, so everything
        // below uses that resolved file.
        if (preConversionFile(mFile) == false) {
            Log.e(TAG, "Error!! Target file is not exist.");
            finish();
        } else if (mFile == null) {
            Log.e(TAG, " Error!! intent is invalid data.");
            finish();
        } else {
            // Settings are keyed by the resolved path. The same key is used by
            // saveOpenFileAttribute().
            loadOpenFileAttribute(mFile.getPath());
            
            mCnvType = UtilHtml.getTextType(mFile);

            // Appends the file name to the current title, e.g. a title "Viewer" and file "a.txt"
            // give "Viewer [a.txt]".
            StringBuilder sb = new StringBuilder(getTitle());
            sb.append(" [");
            sb.append(mFile.getName());
            sb.append("]");
            setTitle(sb.toString());

            if (mPkgMgr.isShowReviewRequestDialog()) {
                Intent intent = mPkgMgr.getDownloadPackageIntent(UtilPkgManager.MY_PKG_ENTRY.TextViewer);
                // レビュー依頼ダイアログを生成
                ReviewRequestDialogFragment dialog = ReviewRequestDialogFragment.newInstance(intent.getData().toString());
                dialog.show(getFragmentManager(), "dialog");

                // 計測送信
                MeasurementGAManager.sendGAEvent(this,
                        "show_dialog",
                        "review_request",
                        ""); // ラベルは無し
            }

            // Interstitial処理準備
            createInterstitialAd();
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // 画面表示計測送信
        MeasurementGAManager.sendGAScreen(this, this.getLocalClassName());
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // オプションメニュー初期化処理
        getMenuInflater().inflate(R.menu.activity_text_viewer, menu);

        return true;
    }
    
    /**
     * Called when the background conversion ends. htmlState is not used; the URI is stored first,
     * then the handler loads it on the UI thread.
     */
    @Override
    public void onPostExecute(UtilHtml.HTML_STATE htmlState, Uri uri) {
        mUri = uri;
        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                                        MSG_END_CREATE_LOCAL_HTML_URI,
                                        0, // dummy
                                        0), // dummy
                                        0); // no second        
    }
    
    @Override
    public void onActivityFinish() {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                                        MSG_ACTIVITY_FINISH,
                                        0, // dummy
                                        0), // dummy
                                        0); // no second
    }
    
    
    @Override
    public void onCancel() {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                                        MSG_CANCEL_CREATE_LOCAL_HTML_URI,
                                        0, // dummy
                                        0), // dummy
                                        0); // no second
    }

    /**
     * Progress updates are posted with a 100 ms delay instead of at once.
     */
    @Override
    public void onProgressChanged(int newProgress) {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                                        MSG_WEB_PROGRESS_VALUE,
                                        newProgress,
                                        0), // dummy
                                        100); // 100ms
    }

    @Override
    public void onNotifyOutOfMemory() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_OUT_OF_MEMORY_ERROR));
    }
    
    /**
     * Settings handed to the conversion task: line number and line flap as booleans, the text type
     * found in onCreate(), and the encoding name.
     */
    @Override
    public Map<String, Object> getParam() {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(PRE_KEY_LINE_NUMBER,needLineNumber());
        param.put(PRE_KEY_LINE_FLAP, needLineFlap());
        param.put(PRE_KEY_CNV_TYPE, mCnvType);
        param.put(PRE_KEY_ENCODE, mEncodeType);
        return param;
    }

    @Override
    public void setParam(Map<String, Object> param) {
        Log.w(TAG, "setParam() Warning!! not support.");
    }

    /**
     * Keeps the created converter in mHtmlHdl as well as returning it; debug mode is always off
     * here.
     */
    @Override
    public UtilHtml createHtmlHdl(String fname) {
        mHtmlHdl = new UtilText2Html(mContext, TAG, fname, isDebugMode());
        return mHtmlHdl;
    }

    @Override
    public void setDataCnt(long dataCnt) {
        mDataCnt = dataCnt;
    }

    @Override
    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }
    
    /**
     * Sets the pause flag first, so messages the handler still receives are ignored. The loop then
     * clears queued codes 1 to 4; a queued cancel message (code 0) stays in the queue.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
        
        mIsPause = true;

        // 以下削除したメッセージのキュー
        // MSG_END_CREATE_LOCAL_HTML_URI,
        // MSG_WEB_PROGRESS_VALUE,
        // MSG_ACTIVITY_FINISH,
        // MSG_OUT_OF_MEMORY_ERROR
        for (int cntMsg = MSG_END_CREATE_LOCAL_HTML_URI; cntMsg < MSG_MAX_VALUE; cntMsg++) {
            mHandler.removeMessages(cntMsg);
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        // Cleared before starting the task, so its messages are not dropped.
        mIsPause = false;

        // 設定変更があればローカルhtmlの作成を開始
        sendMessageStartCreateLocalHtmlUri();
    }
    
    /**
     * Cancels any running conversion, fully detaches and destroys the WebView, and only then tries
     * to show the interstitial ad.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");

        // AsyncTask処理のキャンセル処理
        if (mCreateLocalHtmlAsyncTask != null) {
            Log.i(TAG, " mCreateLocalHtmlAsyncTask.cancel(true)");
            mCreateLocalHtmlAsyncTask.cancel(true);
        }

        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.clearFormData();
            mWebView.clearView();
            mWebView.setVisibility(View.GONE);
            mWebView.setWebChromeClient(null);
            mWcc = null;
            mWebView.setWebViewClient(null);
            mWvc = null;
            unregisterForContextMenu(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        
        showInterstitialAd();
        
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // オプションメニューのアイテムが選択された時の処理
        switch (item.getItemId()) {
        case R.id.menu_encode:
            MeasurementGAManager.sendGAEvent(this,
                    "option_menu",
                    "menu_encode",
                    "");
            showSettingEncodeDialog();
            break;
        case R.id.menu_line_number:
            MeasurementGAManager.sendGAEvent(this,
                    "option_menu",
                    "menu_line_number",
                    "");
            // Flips the line-number setting: an enabled string gives isEnable true, and
            // getString(false) stores the disabled string. The rebuild then starts right away.
            mLineNumberType = UtilText.LINE_NUMBER_TYPE.getString(!UtilText.LINE_NUMBER_TYPE.isEnable(mLineNumberType));
            mIsConfigChange = true;
            sendMessageStartCreateLocalHtmlUri();
            break;
        case R.id.menu_line_flap:
            MeasurementGAManager.sendGAEvent(this,
                    "option_menu",
                    "menu_line_flap",
                    "");
            // Flips the line-flap setting string and starts the rebuild in the same way.
            mLineFlapType= UtilText.LINE_FLAP_TYPE.getString(!UtilText.LINE_NUMBER_TYPE.isEnable(mLineFlapType));
            mIsConfigChange = true;
            sendMessageStartCreateLocalHtmlUri();
            break;
        default:
            break;
        }
        return true;
    }
    
    
    @Override
    public void notifyReady() {
        Log.w(TAG, "notifyReady() Warning!! not support.");
    }

    @Override
    public void onClickByDownLoadDlg(int which, UtilPkgManager.MY_PKG_ENTRY entry) {
        Log.w(TAG, "onClickByDownLoadDlg() Warning!! not support.");
    }

    /**
     * Stores encoding, line number and line flap under the file path. The text conversion type is
     * not saved, because it is worked out again from the file each time.
     */
    @Override
    public void saveOpenFileAttribute(String path) {
        Log.i(TAG, "saveOpenFileAttribute() key=" + path);
        
        BaseUtil.savePreference(path, PRE_KEY_ENCODE, mEncodeType, this);
        BaseUtil.savePreference(path, PRE_KEY_LINE_NUMBER, mLineNumberType, this);
        BaseUtil.savePreference(path, PRE_KEY_LINE_FLAP, mLineFlapType, this);
    }
    
    private void showOutOfMemoryDialog() {
        Log.e(TAG, "showOutOfMemoryDialog()");
        finish();
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }
    
    /**
     * Converts the stored string to a boolean for getParam().
     */
    private boolean needLineNumber() {
        return UtilText.LINE_NUMBER_TYPE.isEnable(mLineNumberType);
    }
    
    private boolean needLineFlap() {
        return UtilText.LINE_FLAP_TYPE.isEnable(mLineFlapType);
    }
    
    /**
     * Does nothing unless mIsConfigChange is set. Each call creates a new task, because an
     * AsyncTask can execute only once. The reference is kept so onDestroy() can cancel the task
     * and the handler can clear it.
     */
    private void sendMessageStartCreateLocalHtmlUri() {
        if (mIsConfigChange) {
            if (mFile == null) {
                Log.e(TAG, "Error!! mFile is null.");
                finish();
            } else {
                mCreateLocalHtmlAsyncTask = new CreateLocalHtmlAsyncTask(this, this, UtilHtml.HTML_STATE.NORMAL);
                mCreateLocalHtmlAsyncTask.execute(mFile);
            }
        }
    }
    
    /**
     * Builds a ViewerWebView in code with zoom gestures, no zoom buttons, overview layout and no
     * cache. The progress client reports back to this activity.
     */
    private void createComponents() {
        // WebViewの作成と設定
        mWebView = new ViewerWebView(this);
        final WebSettings webSetting = mWebView.getSettings();
        webSetting.setUseWideViewPort(true);
        // ズーム機能は有効にし、標準のズーム用ボタンは非表示にする
        webSetting.setBuiltInZoomControls(true);
        webSetting.setDisplayZoomControls(false);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setPluginState(WebSettings.PluginState.ON);
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.setInitialScale(100);
        //メインウィンドウに表示 その他WebViewClientを設定する場合
        mWcc = new ViewerWebChromeClient(this);
        mWebView.setWebChromeClient(mWcc);
        mWvc = new WebViewClient();
        mWebView.setWebViewClient(mWvc);
        // レイアウト上のテンポラリWebViewを取り除き、
        // LayoutParamsを設定したWebViewに置き換える
        WebView tempWebView = (WebView)findViewById(R.id.webView1);
        LinearLayout tempLayout = (LinearLayout)tempWebView.getParent();
        tempLayout.removeAllViews();
        mWebView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        tempLayout.addView(mWebView);
    }

    /**
     * ファイル実在チェック<br>
     * ・ファイルが存在しない場合、エラートーストを表示
     */
    private boolean preConversionFile(File srcFile) {
        // A null file fails with a toast, and an existing file passes as is. Otherwise
        // UtilZip.generateSingleFile() is tried on the path. A null result, or a result that does
        // not exist, fails with a toast showing the path. Success stores the generated file in
        // mFile and returns true.
        boolean isRet = true;
        
        if (srcFile == null) {
            Log.e(TAG, "preConversionFile() Error!! srcFile is null.");
            String err = getString(BaseUtil.getStringIdentifier(this, "can_not_be_opened_file"));
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
            isRet = false;
        } else if (srcFile.exists()) {
            isRet = true;
        } else {
            UtilZip hdl = new UtilZip(this, TAG, BaseUtil.STORE_MODE.SD_CARD, "preConversionFile", this);
            File file = hdl.generateSingleFile(srcFile.getPath());
            if (file == null) {
                Log.e(TAG, "preConversionFile() Error!! zipHdle.generateSingleFile() file=" + srcFile.getPath());
                StringBuilder sb = new StringBuilder(256);
                sb.append(getString(BaseUtil.getStringIdentifier(this, "can_not_be_opened_file")));
                sb.append("\n file=" + srcFile.getPath());
                Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
                isRet = false;
            } else if (file.exists() == false) {
                Log.e(TAG, "preConversionFile() Error!! file not exists. file=" + file.getPath());
                StringBuilder sb = new StringBuilder(256);
                sb.append(getString(BaseUtil.getStringIdentifier(this, "can_not_be_opened_file")));
                sb.append("\n path=" + file.getPath());
                Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
                isRet = false;
            } else {
                mFile = file;
                isRet = true;
            }
        }
        
        return isRet;
    }
    
    /**
     * The global preferences give the defaults, with the first entry of each type list, or the
     * encoder's default, when unset. A stored global encoding that the encoder rejects falls back
     * to the default. Per-file values saved under the path then override these defaults.
     */
    private void loadOpenFileAttribute(String fname) {
        Log.i(TAG, "loadOpenFileAttribute() key=" + fname);
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String defLineNumber = sp.getString(getString(R.string.pref_line_number_key), UtilText.getLineNumberType().get(0));
        String defLineFlap = sp.getString(getString(R.string.pref_line_flap_key), UtilText.getLineFlapType().get(0));
        String defEncode = sp.getString(getString(R.string.pref_encode_key), mEncodeHdl.getDefaultEncode());
        if (mEncodeHdl.isValid(defEncode) == false) {
            defEncode = mEncodeHdl.getDefaultEncode();
        }

        // 現在の設定値を取得
        mEncodeType = BaseUtil.loadPreference(fname, PRE_KEY_ENCODE, defEncode, this);
        mLineNumberType = BaseUtil.loadPreference(fname, PRE_KEY_LINE_NUMBER, defLineNumber,  this);
        mLineFlapType = BaseUtil.loadPreference(fname, PRE_KEY_LINE_FLAP, defLineFlap, this);
    }

    /**
     * Picking an item changes mEncodeType and sets mIsConfigChange at once, and only if the
     * encoding differs. OK starts the rebuild. If the dialog closes without OK, the change is kept
     * and the rebuild waits for the next sendMessageStartCreateLocalHtmlUri() call, such as in
     * onResume().
     */
    private void showSettingEncodeDialog() {
        Log.d(TAG, "showSettingEncodeDialog()");
        
        final String[] items = mEncodeHdl.getArray();
        int checkItem = mEncodeHdl.getIndex(mEncodeType);
        
        String title = getString(R.string.select_encode);

        new AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(items, checkItem,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 選択されたエンコードが変わった場合のみ設定変更とする
                            String encode = mEncodeHdl.getString(which);
                            if (encode.equals(mEncodeType) == false) {
                                mIsConfigChange = true; // 設定変更をセット
                                mEncodeType = encode;
                                Log.i(TAG, " mEncodeType=" + mEncodeType);
                            }
                        }
                    }
            )
            .setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            sendMessageStartCreateLocalHtmlUri();
                        }
                    }
            )
            .show();
    }
    
    private void showConfigToast() {
        // Each stored setting string is mapped to its enum index, and then to the constant through
        // values(), to get a localized label.
        String msg = getString(R.string.configuration)
            + "\n\n\t" + getString(R.string.encode) + " : " + mEncodeType
            + "\n\t" + getString(R.string.line_number) + " : " + getLineNumberTypeString(UtilText.LINE_NUMBER_TYPE.values()[UtilText.LINE_NUMBER_TYPE.getIndex(mLineNumberType)])
            + "\n\t" + getString(R.string.line_flap) + " : " + getLineFlapTypeString(UtilText.LINE_FLAP_TYPE.values()[UtilText.LINE_FLAP_TYPE.getIndex(mLineFlapType)])
            + "\n\t" + getString(R.string.total_number_of_lines) + " : " + mDataCnt
        ;
        
        Toast.makeText(mContext,
                msg,
                Toast.LENGTH_SHORT
        ).show();
        
    }
    
    /**
     * Returns null for any constant other than the two handled cases.
     */
    private String getLineNumberTypeString(UtilText.LINE_NUMBER_TYPE type) {
        String ret = null;
        switch(type) {
        case ENABLE:
            ret = getString(R.string.enable);
            break;
        case DISABLED:
            ret = getString(R.string.disabled);
            break;
        }
        
        return ret;
    }
    
    private String getLineFlapTypeString(UtilText.LINE_FLAP_TYPE type) {
        String ret = null;
        switch(type) {
        case ENABLE:
            ret = getString(R.string.enable);
            break;
        case DISABLED:
            ret = getString(R.string.disabled);
            break;
        }
        
        return ret;
    }
    
    private void showStopLoadToast() {
        if (mContext != null) {
            Toast.makeText(mContext,
                    getString(R.string.cancel_load_file),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Progress reporting to this activity is not used: no steps, maximum 0, and it never reports
     * itself as cancelled.
     */
    @Override
    public void notifyProgress(int cntLimit, int cnt) {
        // なにもしない
    }

    @Override
    public int getMaxProgressValue() {
        return 0;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void onCancel(boolean mayInterruptIfRunning) {
        // なにもしない
    }

}
