/*
 * Tracks which apps in a fixed family of related viewer and editor apps are installed, and builds
 * the intents and dialogs that launch or download them. The constructor copies bundled asset files
 * into the app's files area, then starts a background scan that asks PackageManager about every
 * MY_PKG_ENTRY, fills mAppInfoMap, sets the volatile ready flag and calls the listener if one is
 * set. Intent, URL and dialog methods check isReady() first and return null before the scan ends,
 * while getStartActivityIntent polls for up to about three seconds. Separate counters kept in
 * common preferences decide when an interstitial ad or a review request should appear.
 */
package jp.ne.obnonia.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends BaseUtil, which supplies mContext, mWrapper, getStringIdentifier and the common
 * preference load and save calls used below.
 */
public class UtilPkgManager extends BaseUtil {

	private static final String TAG = "UtilPkgManager";

	private static final String SHOW_INTERSTITIAL_AD_COUNT_KEY = "ShowInterstitialAdCount";
	/**
	 * Length of the interstitial cycle: the stored counter runs 0 to 4 and the ad shows once per
	 * five calls.
	 */
	private static final int    SHOW_INTERSTITIAL_AD_COUNT_MAX = 5;

	private static final String SHOW_NEW_APP_COUNT_KEY         = "ShowNewAppCount";
	private static final int    SHOW_NEW_APP_COUNT_MAX         = 5;

	private static final String SHOW_REVIEW_REQUEST_COUNT_KEY  = "ShowReviewRequestCount";
	/**
	 * Starting value of the review countdown, so the request appears on the tenth call.
	 */
	private static final int    SHOW_REVIEW_REQUEST_COUNT_MAX  = 10;


	// Download要求された時のリスナ
	private IfsPkgManager mIfsPkgManager = null;

	// 自パッケージ
	private MY_PKG_ENTRY mCurrentPkg;

	// 定数
	private static final int WAIT_READY_RETRY_INTERVAL = 100;
	/**
	 * With a 100 ms interval and 30 retries, getStartActivityIntent blocks the calling thread for
	 * at most about 3 seconds.
	 */
	private static final int WAIT_READY_RETRY_COUNT = 30;

	// メンバ変数
	private volatile boolean mIsReady;

	// Marketアプリ検索URL
	public static final String PKG_SEARCH_URL = "market://details?id=";

	private static final String APP_TEXT_VIEWER    = "Text Viewer";
	private static final String APP_CSV_VIEWER     = "CSV Viewer";
	private static final String APP_IMAGE_VIEWER   = "Image Viewer";
	private static final String APP_HTML_VIEWER    = "Html Viewer";
	private static final String APP_PACKAGE_MANAGER = "PackageManager";
	private static final String APP_CSV_MODIFY     = "CSV Modify";
	/**
	 * Keyed by full activity class name, and holds only entries whose package was found by the
	 * scan. It is filled on the background thread before mIsReady is set, so a thread that first
	 * sees isReady() return true also sees the finished map.
	 */
	private Map<String, ApplicationInfo> mAppInfoMap = new HashMap<String, ApplicationInfo>();

	// パッケージリスト
	public enum MY_PKG_ENTRY {
		/**
		 * Each entry pairs an activity class name with the action used to start it and the app
		 * name shown in the download dialog. Entries that share a class but differ in action share
		 * one map key, which holds the same package's info.
		 */
		TextViewerActionView("jp.ne.obnonia.txt.viewer.TextViewerActivity",      Intent.ACTION_VIEW, APP_TEXT_VIEWER),
		TextViewer          ("jp.ne.obnonia.txt.viewer.TextViewerActivity",      Intent.ACTION_MAIN, APP_TEXT_VIEWER),
		TextSubViewer       ("jp.ne.obnonia.txt.viewer.TextViewerSubActivity",   Intent.ACTION_VIEW, APP_TEXT_VIEWER),
		TextPreference      ("jp.ne.obnonia.txt.viewer.TextPreferenceActivity",  Intent.ACTION_VIEW, APP_TEXT_VIEWER),
		
		CsvMainViewer       ("jp.ne.obnonia.csv.viewer.CsvViewerMainActivity",   Intent.ACTION_MAIN, APP_CSV_VIEWER),
		CsvMainViewerActionView("jp.ne.obnonia.csv.viewer.CsvViewerMainActivity",Intent.ACTION_VIEW, APP_CSV_VIEWER),
		CsvViewer           ("jp.ne.obnonia.csv.viewer.CsvViewerActivity",       Intent.ACTION_VIEW, APP_CSV_VIEWER),
		CsvPreference       ("jp.ne.obnonia.csv.viewer.CsvPreferenceActivity",   Intent.ACTION_VIEW, APP_CSV_VIEWER),

		CsvModifyMainViewer ("jp.ne.obnonia.csv.modify.CsvModifyMainActivity",   Intent.ACTION_MAIN, APP_CSV_MODIFY),
		CsvModifyMainViewerActionView("jp.ne.obnonia.csv.modify.CsvModifyMainActivity",Intent.ACTION_VIEW, APP_CSV_MODIFY),
		CsvModifyViewer     ("jp.ne.obnonia.csv.modify.CsvModifyActivity",       Intent.ACTION_VIEW, APP_CSV_MODIFY),
		CsvModifyEditorViewer("jp.ne.obnonia.csv.modify.CsvEditorActivity",      Intent.ACTION_VIEW, APP_CSV_MODIFY),
		CsvModifyPreference ("jp.ne.obnonia.csv.modify.CsvPreferenceActivity",   Intent.ACTION_VIEW, APP_CSV_MODIFY),

		HtmlMainViewer      ("jp.ne.obnonia.html.viewer.HtmlViewerMainActivity", Intent.ACTION_MAIN, APP_HTML_VIEWER),
		HtmlMainViewerActionView("jp.ne.obnonia.html.viewer.HtmlViewerMainActivity", Intent.ACTION_VIEW, APP_HTML_VIEWER),
		HtmlViewer          ("jp.ne.obnonia.html.viewer.HtmlViewerActivity",     Intent.ACTION_VIEW, APP_HTML_VIEWER),
		PackageManager      ("jp.ne.obnonia.pkgmgr.PackageManagerActivity",      Intent.ACTION_MAIN, APP_PACKAGE_MANAGER),

		CsvCoreMainViewer   ("jp.ne.obnonia.csv.viewer.core.CsvViewerMainActivity", Intent.ACTION_MAIN, APP_CSV_VIEWER),
		CsvCoreMainViewerActionView("jp.ne.obnonia.csv.viewer.core.CsvViewerMainActivity", Intent.ACTION_VIEW, APP_CSV_VIEWER),
		CsvCoreViewer       ("jp.ne.obnonia.csv.viewer.core.CsvViewerActivity",  Intent.ACTION_VIEW, APP_CSV_VIEWER),
		CsvCorePreference   ("jp.ne.obnonia.csv.viewer.core.CsvPreferenceActivity", Intent.ACTION_VIEW, APP_CSV_VIEWER),

		ImageMainViewer     ("jp.ne.obnonia.image.viewer.ImageViewerMainActivity", Intent.ACTION_MAIN, APP_IMAGE_VIEWER),
		ImageMainViewerActionView("jp.ne.obnonia.image.viewer.ImageViewerMainActivity", Intent.ACTION_VIEW, APP_IMAGE_VIEWER),
		ImageViewer         ("jp.ne.obnonia.image.viewer.ImageViewerActivity",   Intent.ACTION_VIEW, APP_IMAGE_VIEWER),
		ImagePreference     ("jp.ne.obnonia.image.viewer.ImagePreferenceActivity",Intent.ACTION_VIEW, APP_IMAGE_VIEWER),

		/**
		 * Has no class or package, so it is handled by getStartAnythingIntent as an implicit view
		 * intent rather than through the installed-package map.
		 */
		AnythingView		(null,											   Intent.ACTION_VIEW, null),

		;

		// プライベートフィールド
		private String mField;
		private String mPkgName;
		private String mAction;
		private String mAppName;

		// コンストラクタ
		MY_PKG_ENTRY(String value, String action, String appName) {
			// The activity class name is stored as given, and the package is everything before its
			// last dot. For example, "jp.ne.obnonia.txt.viewer.TextViewerActivity" gives
			// "jp.ne.obnonia.txt.viewer". AnythingView has no class, so its package name stays null.
			mField = value;
			if (mField != null) {
				mPkgName = mField.substring(0, mField.lastIndexOf('.'));
			}
			mAction = action;
			mAppName = appName;
		}

		@Override
		public String toString() {
			// Returns the activity class name, or null for AnythingView. It serves as the
			// mAppInfoMap key and as the class name in explicit intents.
			return mField;
		}

		public String getPkgName() {
			return mPkgName;
		}
		
		public String getAction() {
			return mAction;
		}

		public String getAppName() {
			return mAppName;
		}
	}

	// コンストラクタ
	public UtilPkgManager(Context context, String tag, MY_PKG_ENTRY pkg) {
		super(tag, context, new ContextWrapper(context), pkg.toString(), false);
		Log.i(TAG, "UtilPkgManager() key=" + pkg);

		// メンバ変数初期化
		mCurrentPkg = pkg;
		mIsReady = false;
		mIfsPkgManager = null;
		mWebView = null;
		// ライセンス本文とスタイルシートが無ければ、アセットからファイル領域へコピーする
		for (String name : new String[] { APACHE_LICENSE_TEXT, UtilText2Html.DEFAULT_TEXT_CSS, UtilText2Html.TEXT_FLAP_CSS }) {
			// Copies only files that are missing. The license text copied here is the file that
			// getAboutAppContentsUri later reads.
			copyAssetIfMissing(name);
		}
		// 非同期でインストールパッケージ解析タスク開始
		AnalysInstallPackageTask task = new AnalysInstallPackageTask();
		// Until this scan finishes, isReady() is false and most public methods return null.
		task.execute(mCurrentPkg);
	}


	// about app ダイアログ
	public static final String APACHE_LICENSE = "Apache License 2.0";
	public static final String APACHE_LICENSE_TEXT = "LICENSE-2.0.txt";
	public static final String APACHE_LICENSE_HTML = "LICENSE-2.0.html";
	private WebView mWebView;
	/**
	 * Returns null if the scan has not finished or if the license HTML could not be built. Each
	 * call regenerates the HTML file and a new WebView, and a toast is shown before the layout is
	 * built.
	 */
	public AlertDialog CreateAboutAppDialog() {
		// 準備ができていなければエラー
		if (!isReady()) {
			Log.e(TAG, "CreateAboutAppDialog() Error!! not ready!!");
			return null;
		}

		String message = mContext.getString(getStringIdentifier(mContext, "dlg_title_apache_license"));
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

		LinearLayout layout = createComponents();
		if (layout == null) {
			Log.e(TAG, "CreateAboutAppDialog() Error!! createComponents failed.");
			return null;
		}

		AlertDialog dialog = new AlertDialog.Builder(mContext)
			.setTitle(APACHE_LICENSE)
			.setView(layout)
			.create();

		return dialog;
	}

	// アセットをファイル領域へコピー(既にある場合は何もしない)
	private void copyAssetIfMissing(String name) {
		File file = new File(mWrapper.getFilesDir(), name);
		// An existing copy is never replaced, even if the bundled asset differs.
		if (file.exists()) {
			return;
		}
		try {
			InputStream in = mContext.getAssets().open(name);
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int size;
			// read returns -1 at end of stream, which ends the loop.
			while ((size = in.read(buffer)) > 0) {
				fos.write(buffer, 0, size);
			}
			fos.close();
			in.close();
		} catch (IOException e) {
			// The error is only logged, so the constructor goes on and still starts the scan.
			Log.e(TAG, "copyAssetIfMissing() Error!! name=" + name + " e=" + e);
		}
	}

	// Notifyリスナセット
	public void setNotifyListener(IfsPkgManager ifs) {
		// The listener gets notifyReady only if it is set before the scan finishes; a later caller
		// should check isReady() instead. It also receives both download dialog button clicks.
		mIfsPkgManager = ifs;
	}

	// 準備ができたかの判定
	public boolean isReady() {
		return mIsReady;
	}


	// パッケージダウンロード用インテント作成
	public Intent getDownloadPackageIntent(MY_PKG_ENTRY pkg) {
		// Null when the scan has not finished or the entry is not one of the downloadable main
		// entries.
		String url = getDownloadPackageUrl(pkg);
		Intent intentVIEW = null;
		if (url != null) {
			Uri uri = Uri.parse(url);
			intentVIEW = new Intent(Intent.ACTION_VIEW, uri);
		}
		return intentVIEW;
	}

	// アクティビティ起動用インテント作成
	public Intent getStartActivityIntent(MY_PKG_ENTRY pkg, Uri data, String type) {

		Intent intent = null;

		switch(pkg) {
		// Skips both the readiness wait and the installed check, since this entry has no package
		// to look up.
		case AnythingView:
			intent = getStartAnythingIntent(pkg, data, type);
			break;
		default:
			// 指定されたパッケージが存在するかチェック
			// 準備が終わるまで待つ
			int count = WAIT_READY_RETRY_COUNT;
			// Checks readiness before each sleep, so there are at most 30 sleeps and none when the
			// scan is already done.
			while ((count-- > 0) && !isReady()) {
				try {
					Thread.sleep(WAIT_READY_RETRY_INTERVAL);
				} catch (InterruptedException e) {
					// An interrupt is only printed, and polling continues.
					e.printStackTrace();
				}
			}

			// インストールパッケージ解析ができたかの判定
			if (!isReady()) {
				Log.e(TAG, "getStartActivityIntent() Error!! not ready!!");
				break;
			}

			// 指定のパッケージが存在するかチェック
			ApplicationInfo ai = mAppInfoMap.get(pkg.toString());
			if (ai == null) {
				Log.w(TAG, "getStartActivityIntent() " + pkg + " is not installed.");
				break;
			}

			// インテント設定
			intent = new Intent(pkg.getAction());
			// Builds an explicit component from the entry. For TextViewer this is package
			// "jp.ne.obnonia.txt.viewer", class "jp.ne.obnonia.txt.viewer.TextViewerActivity" and
			// action MAIN.
			intent.setClassName(pkg.getPkgName(), pkg.toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setDataAndType(data, type);
			break;
		}

		// Null when the scan did not finish within the wait or the package is not installed.
		return intent;
	}

	////////////////////////////////////////////////////////////////
	// ショーインタースティシャル広告カウンタ管理
	////////////////////////////////////////////////////////////////

	public boolean isShowInterstitialAd() {
		boolean isShow = false;
		int count = loadCommonPreferences(SHOW_INTERSTITIAL_AD_COUNT_KEY);
		// The stored count cycles through 0 to 4. The ad shows only when it reads 0, which is the
		// second call (nothing stored reads -1) and then every 5th call. A stored 4 becomes 5 here
		// and wraps back to 0.
		if (count == 0) {
			isShow = true;
		}

		// プリファレンス更新
		if (++count >= SHOW_INTERSTITIAL_AD_COUNT_MAX) {
			count = 0;
		}
		Log.w(TAG, "isShowInterstitialAd() isShow=" + isShow + " count=" + count);
		saveCommonPreferences(SHOW_INTERSTITIAL_AD_COUNT_KEY, count);
		return isShow;
	}

	////////////////////////////////////////////////////////////////
	// NewApp通知カウンタ管理
	////////////////////////////////////////////////////////////////
	// NewApp通知は常に表示しない
	public boolean isShowNewAppDialog() {
		// Ignores the stored counter.
		return false;
	}

	// NewApp通知を表示しない
	public void setDisableNewAppDialog() {
		// Writes 0 under the new-app key, a value isShowNewAppDialog never reads.
		saveCommonPreferences(SHOW_NEW_APP_COUNT_KEY, 0);
	}

	////////////////////////////////////////////////////////////////
	// ReviewRequsetカウンタ管理
	////////////////////////////////////////////////////////////////
	public boolean isShowReviewRequestDialog() {
		boolean isShow = false;
		int count = loadCommonPreferences(SHOW_REVIEW_REQUEST_COUNT_KEY);
		// Worked trace: with nothing stored the value read is -1, which becomes 10 and is saved as
		// 9, returning false. Each later call saves one less, and the tenth call turns 1 into 0
		// and returns true. After that the stored 0 makes every call return false without writing.
		if (count != 0) {
			if (count == -1) {
				count = SHOW_REVIEW_REQUEST_COUNT_MAX;
			}
			count--;
			Log.w(TAG, "isShowReviewRequestDialog() count=" + count);
			saveCommonPreferences(SHOW_REVIEW_REQUEST_COUNT_KEY, count);
			if (count == 0) {
				isShow = true;
			}
		}
		return isShow;
	}


	/////////////////////////////////////////////////////////////////
	// マーケットからのダウンロードURL
	/////////////////////////////////////////////////////////////////
	// インストールパッケージのダウンロードURL
	private String getDownloadPackageUrl(MY_PKG_ENTRY pkg) {
		// 準備ができていなければnull
		String url = null;		
		if (isReady()) {
			switch(pkg) {
			case CsvCoreMainViewer:
			case CsvMainViewer:
			case TextViewer:
			case HtmlMainViewer:
			case CsvModifyMainViewer:
				url = PKG_SEARCH_URL + pkg.getPkgName();
				break;
			default:
				Log.e(TAG, "getDownloadPackageUrl() unexpected value. pkg=" + pkg);
				break;
			}
		}
		return url;
	}

	// Apache2.0 ライセンス本文取得
	private String getAboutAppContentsUri() {

		// Builds the path of the license text that the constructor copied into the files area.
		StringBuilder sb = new StringBuilder(512);

		// 入力ファイル名作成
		sb.append(mWrapper.getFilesDir().getAbsolutePath());
		sb.append("/");
		sb.append(APACHE_LICENSE_TEXT);
		String file = new File(sb.toString()).getPath();
		Log.i(TAG, "getAboutAppContentsUri() file=" + file);

		// TXTファイル準備
		UtilText textHdl = new UtilText(mContext, TAG, STORE_MODE.SD_CARD, file);

		// テキストファイルを開く
		RET_STATUS ret = textHdl.open(file, IO_MODE.READ, "UTF-8");
		if (ret != RET_STATUS.SUCCESS) {
			Log.e(TAG, " Error!! textHdl.open()");
			return null;
		}

		// テキストファイルを行であらかじめ読み込む
		List<String> dataArray = new ArrayList<String>();
		String record;
		// Every line is read into memory first, so the line count can be passed to writeBegin
		// before any data is written.
		while ((record = textHdl.read(null, 0L, null)) != null) {
			dataArray.add(record);
		}

		// テキストファイルを閉じる
		textHdl.close();

		// HTMLファイル準備
		UtilText2Html htmlHdl = new UtilText2Html(mContext, TAG, file, false);

		// htmlファイルを開く
		ret = htmlHdl.writeBegin(APACHE_LICENSE_HTML, false, false, UtilHtml.TEXT_CNV_TYPE.ESC_HTML, dataArray.size());
		if (ret != RET_STATUS.SUCCESS) {
			Log.e(TAG, " Error!! htmlHdl.writeBegin() ret=" + ret);
			return null;
		}

		// htmlファイルを書き込み
		for(String srcData: dataArray) {
			ret = htmlHdl.writeData(srcData);
			if (ret != RET_STATUS.SUCCESS) {
				Log.e(TAG, " Error!! htmlHdl.writeData() ret=" + ret);
				// Any write failure returns null, which createComponents and CreateAboutAppDialog
				// pass on as failure.
				return null;				
			}
		}

		// htmlファイルを閉じる
		ret = htmlHdl.writeEnd();
		if (ret != RET_STATUS.SUCCESS) {
			Log.e(TAG, " Error!! htmlHdl.writeEnd() ret=" + ret);
			return null;
		}

		// 出力ファイルのURIを返す
		Uri uri = htmlHdl.getUri();
		// The result is a URI string that the WebView can load directly.
		return (uri == null) ? null : uri.toString();
	}

	// Apache2.0 ライセンスダイアログのコンテンツ作成
	private LinearLayout createComponents() {

		// WebView作成
		mWebView = new WebView(mContext);
		WebSettings ws = mWebView.getSettings();
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Wide viewport, overview mode and an initial scale of 1 fit the page to the view width.
		// No-cache mode makes the newly written file load instead of an older copy.
		mWebView.setInitialScale(1);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// パスを取得
		String strUri = getAboutAppContentsUri();
		// Aborts before the layout is built, so the dialog is never shown with an empty WebView.
		if (strUri == null) {
			Log.e(TAG, "createComponents() getAboutAppContentsUri is failed.");
			return null;
		}

		// URLセット
		mWebView.loadUrl(strUri);

		// LayoutにWebViewをセット
		LinearLayout layout = new LinearLayout(mContext);
		mWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(mWebView);
		return layout;
	}

	/**
	 * AsyncTaskにてインストールパッケージ解析
	 */
	private class AnalysInstallPackageTask extends AsyncTask<MY_PKG_ENTRY, Integer, BaseUtil.RET_STATUS> {
		// 本体処理
		@Override
		protected BaseUtil.RET_STATUS doInBackground(MY_PKG_ENTRY... params) {
			// Runs the installed-package scan on the AsyncTask worker thread.
			return analysInstallPackage(params[0]);
		}

		// 後処理(無し)
		@Override
		protected void onPostExecute(BaseUtil.RET_STATUS status) {
		}
	}

	/**
	 * インストールされているパッケージの一覧を解析
	 * 
	 * @return RET_STATUS
	 */
	private RET_STATUS analysInstallPackage(MY_PKG_ENTRY curPkg) {

		PackageManager pm = mContext.getPackageManager();

		// インストールされているパッケージを一通り検索
		MY_PKG_ENTRY[] entrys = MY_PKG_ENTRY.values();
		for (MY_PKG_ENTRY entry : entrys) {
			try {
				// An entry whose package is not installed throws NameNotFoundException and gets no
				// map entry.
				ApplicationInfo ai = pm.getApplicationInfo(entry.getPkgName(), 0);
				mAppInfoMap.put(entry.toString(), ai);
			} catch (PackageManager.NameNotFoundException e) {
				// 未インストールのパッケージは無視
			}
		}

		// 準備OK
		mIsReady = true;

		// notify通知
		if (mIfsPkgManager != null) {
			// Called on the worker thread, so a listener that touches views must post to the UI
			// thread itself.
			mIfsPkgManager.notifyReady();
		}
		return RET_STATUS.SUCCESS;
	}

	/**
	 * No component is set, so the system picks the handling activity from the action, data and
	 * type alone.
	 */
	private Intent getStartAnythingIntent(MY_PKG_ENTRY pkg, Uri data, String type) {

		// インテントを設定
		Intent intent = new Intent(pkg.getAction());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setDataAndType(data, type);
		return intent;
	}

	

	// ダウンロード確認ダイアログ作成
	public AlertDialog CreateDownloadConfirmDialog(final MY_PKG_ENTRY pkg) {
		// 準備ができていなければエラー
		if (!isReady()) {
			Log.e(TAG, "CreateDownloadConfirmDialog() Error!! not ready!!");
			return null;
		}

		LinearLayout layout = new LinearLayout(mContext);
		layout.setBackgroundColor(Color.WHITE);
		LinearLayout baseLayout = new LinearLayout(mContext);
		baseLayout.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(mContext);
		tv.setPadding(20, 10, 20, 10);

		StringBuilder sb = new StringBuilder(256);
		// The message is the entry's app name, a space, then the localized text, for example "Text
		// Viewer " followed by the download prompt.
		sb.append(pkg.getAppName()).append(" ");				
		sb.append(mContext.getString(getStringIdentifier(mContext, "download_dlg_message")));
		
		tv.setText(sb.toString());
		tv.setTextColor(Color.BLACK);
		baseLayout.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

		layout.addView(baseLayout, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

		final String title = mContext.getString(getStringIdentifier(mContext, "download_dlg_title"));
		AlertDialog dialog = new AlertDialog.Builder(mContext)
			.setTitle(title)
			.setView(layout)
			.setPositiveButton(getStringIdentifier(mContext, "yes"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					if (mIfsPkgManager != null) mIfsPkgManager.onClickByDownLoadDlg(which, pkg);
				}
			})
			.setNegativeButton(getStringIdentifier(mContext, "no"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					if (mIfsPkgManager != null) mIfsPkgManager.onClickByDownLoadDlg(which, pkg);
				}
			})
			.create();
		return dialog;
	}
}
