/*
 * Runs the main screen of a file browser for text-like files. It hands this app's layout, icon and
 * menu resource IDs to the shared explorer base class, and it decides which companion package
 * opens a selected file or is offered for download. The package manager is created before the
 * banner setup and the common setup, because both use it. The ad view and the new-app banner are
 * added only when the activity was not started with a view intent. The ad view is then resumed,
 * paused and destroyed along with the activity.
 */
package jp.ne.obnonia.txt.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import jp.ne.obnonia.tools.AdmobLayout;
import jp.ne.obnonia.tools.BaseExplorerActivity;
import jp.ne.obnonia.tools.BaseUtil;
import jp.ne.obnonia.tools.BaseUtil.FILE_TYPE;
import jp.ne.obnonia.tools.UtilPkgManager;
import jp.ne.obnonia.tools.UtilPkgManager.MY_PKG_ENTRY;

/**
 * Main Class: Text Viewerのメインアクティビティ.
 */
public class TextViewerActivity  extends BaseExplorerActivity {
	/** ログ表示用タグ. */
	private static final String TAG = "TextViewerActivity";

	/** 広告表示用レイアウト. */
	private AdmobLayout mAdmob = null;

	/** パッケージマネージャ. */
	private UtilPkgManager mPkgMgr = null;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");

		super.onCreate(savedInstanceState);

		// Must come before createAdvertising, which finds the main layout by ID in this content
		// view.
		setContentView(R.layout.activity_text_viewer_main);	// 画面描画

		// パッケージマネージャを作成する。
		mPkgMgr = new UtilPkgManager(this, TAG, MY_PKG_ENTRY.TextViewer);

		// 広告を作成する。
		createAdvertising();

		// 各ライブラリで使用するリソースIDをHashMapに設定する。
		Map<String, Integer> resRidMap = new HashMap<String, Integer>();
		// The keys are constants not declared here, and each one is paired with a resource of this
		// app. The shared code can then reach this app's views, icons and menus without using its
		// R class directly.
		resRidMap.put(R_ID_BTN_MYROOT_SET,			R.id.btnMyrootSet);
		resRidMap.put(R_ID_FILE_NAME,				R.id.fileName);
		resRidMap.put(R_ID_FILE_NAME_LIST_VIEW,		R.id.fileNamesListView);
		resRidMap.put(R_ID_FILE_SIZE,				R.id.fileSize);
		resRidMap.put(R_ID_FILE_TIME,				R.id.fileTime);
		resRidMap.put(R_ID_ICON_IMAGE,				R.id.iconImage);
		resRidMap.put(R_ID_PATH_LABEL,				R.id.pathLabel);
		resRidMap.put(R_LAYOUT_LIST_ROW,			R.layout.list_row);
		resRidMap.put(R_DRAWABLE_IC_CSV_FILE48,		R.drawable.ic_csv_file_48);
		resRidMap.put(R_DRAWABLE_IC_FOLDER48,		R.drawable.ic_folder_48);
		resRidMap.put(R_DRAWABLE_IC_HTML_FILE48,	R.drawable.ic_html_file_48);
		resRidMap.put(R_DRAWABLE_IC_TEXT_FILE48,	R.drawable.ic_text_file_48);
		resRidMap.put(R_DRAWABLE_IC_UNKNOWN48,		R.drawable.ic_unknown_file_48);
		resRidMap.put(R_DRAWABLE_IC_ZIP_FILE48,		R.drawable.ic_zip_file_48);
		resRidMap.put(R_ID_MENU_MYROOT,				R.id.menu_myroot);
		resRidMap.put(R_ID_MENU_PREFERENCES,		R.id.menu_preferences);
		resRidMap.put(R_ID_MENU_ABOUT_APP,			R.id.menu_about_app);
		resRidMap.put(R_ID_MENU_FINISH,				R.id.menu_finish);
		resRidMap.put(R_MENU_EXPLORER,				R.menu.explorer);

		// Runs last so the map is complete, and receives the same package manager the banner
		// dialog uses.
		onCreateCommon(resRidMap, mPkgMgr);	// 共通の処理を呼び出す。
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Google Analytics用のタグ発行
		MeasurementGAManager.sendGAScreen(this, getLocalClassName());
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");

		super.onResume();

		// mAdmob stays null when the activity was launched with ACTION_VIEW, so every lifecycle
		// hook checks it first.
		if (mAdmob != null) mAdmob.resume();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause()");

		// The ad is paused before super.onPause, mirroring onResume, where it is resumed after
		// super.
		if (mAdmob != null) mAdmob.pause();

		super.onPause();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");

		if (mAdmob != null) mAdmob.destroy();

		super.onDestroy();
	}

	/* (非 Javadoc)
	 * @see jp.ne.obnonia.tools.BaseExplorerActivity#getStartTargetPkgEntry(jp.ne.obnonia.tools.BaseUtil.FILE_TYPE, jp.ne.obnonia.tools.BaseExplorerActivity.EVENT_TYPE)
	 */
	@Override
	protected MY_PKG_ENTRY getStartTargetPkgEntry(FILE_TYPE fileType, EVENT_TYPE eventType) {
		// Returns null after logging a warning for any type other than CSV, HTML or text. For
		// example, a CSV item on a normal click maps to TextSubViewer, while a long click maps to
		// CsvMainViewerActionView.
		MY_PKG_ENTRY targetPkgEntry = null;
		switch (fileType) {
		case E_CSV_FILE:
			targetPkgEntry = MY_PKG_ENTRY.TextSubViewer;
			if (eventType == EVENT_TYPE.ON_ITEM_LONG_CLICK) {	// 選択されたファイルがCSV形式の場合で長押し時の設定
				targetPkgEntry = MY_PKG_ENTRY.CsvMainViewerActionView;
			}
			break;
		case E_HTML_FILE:
			targetPkgEntry = MY_PKG_ENTRY.TextSubViewer;
			if (eventType == EVENT_TYPE.ON_ITEM_LONG_CLICK) {	// 選択されたファイルがHTML形式の場合で長押し時の設定
				targetPkgEntry = MY_PKG_ENTRY.HtmlMainViewerActionView;
			}
			break;
		case E_TEXT_FILE:
			targetPkgEntry = MY_PKG_ENTRY.TextSubViewer;
			break;
		default:
			Log.w(TAG, "getStartTargetPkgEntry() not_support_file="+fileType);
			break;
		}
		return targetPkgEntry;
	}

	/* (非 Javadoc)
	 * @see jp.ne.obnonia.tools.BaseExplorerActivity#getDownloadPkgEntry(jp.ne.obnonia.tools.BaseUtil.FILE_TYPE, jp.ne.obnonia.tools.BaseExplorerActivity.EVENT_TYPE)
	 */
	@Override
	protected MY_PKG_ENTRY getDownloadPkgEntry(FILE_TYPE fileType, EVENT_TYPE eventType) {
		// Only CSV and HTML have a download target, so text files and all other types return null.
		MY_PKG_ENTRY targetPkgEntry = null;
		switch (fileType) {
		case E_CSV_FILE:
			targetPkgEntry = MY_PKG_ENTRY.CsvMainViewer;
			break;
		case E_HTML_FILE:
			targetPkgEntry = MY_PKG_ENTRY.HtmlMainViewer;
			break;
		default:
			Log.w(TAG, "getDownloadPkgEntry() not_support_file="+fileType);
			break;
		}
		return targetPkgEntry;
	}

	/* (非 Javadoc)
	 * @see jp.ne.obnonia.tools.BaseExplorerActivity#getPreferenceActivityIntent(jp.ne.obnonia.tools.UtilPkgManager)
	 */
	@Override
	protected Intent getPreferenceActivityIntent(UtilPkgManager pkgMgr) {
		return pkgMgr.getStartActivityIntent(MY_PKG_ENTRY.TextPreference, null, null);
	}

	/**
	 * 広告を作成する。
	 */
	private void createAdvertising() {
		// In view mode neither the banner nor the ad is added, which leaves mAdmob null.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {	// 閲覧モードで起動された場合
			Log.w(TAG, " Do not ad delivery. Because view mode.");
		}
		else {
			final LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);
			// The banner button is added before the ad view, so it comes first in the layout's
			// child order.
			if (mPkgMgr.isShowNewAppDialog()) {
				final Button btn = new Button(this);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAdNewAppDialog(layout, btn);
					}
				});
				btn.setBackgroundResource(R.drawable.release_banner);
				layout.addView(btn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
	
			// The ad view is kept in a field so the lifecycle hooks can pause, resume and destroy
			// it.
			mAdmob = new AdmobLayout(this, null);
			mAdmob.create(this, "ca-app-pub-0000000000000000/0000000000");
			layout.addView(mAdmob);
		}
	}

	/**
	 * 新アプリ案内ダイアログを表示する。
	 */
	private void showAdNewAppDialog(final LinearLayout layout, final Button btn) {
		// Dialog strings are looked up by resource name at runtime through
		// BaseUtil.getStringIdentifier rather than through R.string fields.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(BaseUtil.getStringIdentifier(this, "Whats_new")));
		dialogBuilder.setMessage(getString(BaseUtil.getStringIdentifier(this, "new_app_released")));
		// Declining stores the opt-out through the package manager and removes the banner button
		// from the current layout at once.
		dialogBuilder.setNegativeButton(getString(BaseUtil.getStringIdentifier(this, "not_show_ads")), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mPkgMgr.setDisableNewAppDialog();
				layout.removeView(btn);
			}
		});
		dialogBuilder.setPositiveButton(getString(BaseUtil.getStringIdentifier(this, "installation")), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Asks for the download page of CsvModifyMainViewer. If no intent can be built,
				// only an error is logged and nothing starts.
				Intent intent = mPkgMgr.getDownloadPackageIntent(MY_PKG_ENTRY.CsvModifyMainViewer);
				if (intent == null) {
					Log.e(TAG, " Error!! Intent of the download site could not be created.");
				}
				else {
					startActivity(intent);
				}
			}
		});
		AlertDialog alertDialog = dialogBuilder.create();
		// Tapping outside the dialog does not dismiss it, but the back key still cancels it
		// because cancelable is left at its default.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}
}
