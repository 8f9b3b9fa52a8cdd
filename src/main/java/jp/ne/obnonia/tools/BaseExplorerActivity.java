/*
 * An abstract Android activity that lists the files of a folder, opens supported files in separate
 * viewer apps through UtilPkgManager, and can open a zip archive to browse its extracted contents.
 * A subclass passes onCreateCommon a map of resource names to R ids, and it supplies the
 * preferences intent. Folder listings and unzips run in AsyncTasks. Their results reach mHandler
 * as messages, which apply them on the main thread. While paused, those messages are held and then
 * replayed by onResume. The current folder, the folder inside the zip and the my-root path are
 * kept in fields and in the default SharedPreferences. MODE decides which folder path the back key
 * and taps act on.
 */
package jp.ne.obnonia.tools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.ne.obnonia.tools.UtilPkgManager.MY_PKG_ENTRY;

/**
 * Serves as the click and long-click listener of its own list view and passes itself to
 * UtilPkgManager and UtilZip. onCreateCommon looks up views with findViewById, so a subclass must
 * set its content view before calling it.
 */
public abstract class BaseExplorerActivity extends Activity implements
AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, IfsPkgManager, IfsAsyncTask {
	/* --- static member --- */
	private static final String TAG = "BaseExplorerActivity";

	/**
	 * Request code sent with requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private final static int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 0;

	/**
	 * Message codes for mHandler. onPause removes codes from MSG_UNZIP_PROCESS_CANCEL up to
	 * MSG_MAX_VALUE exclusive, so MSG_MAX_VALUE must stay one past the last code.
	 */
	private static final int MSG_UNZIP_PROCESS_COMPLETE = 0;
	private static final int MSG_UNZIP_PROCESS_CANCEL = 1;
	private static final int MSG_CREATE_FILES_COMPLETE = 2;
	private static final int MSG_CREATE_FILES_CANCEL = 3;
	public static final int MSG_MAX_VALUE = 4;

	/**
	 * These are resource names, not ids; each is looked up in mResourceMap, which the subclass
	 * fills with the matching R values.
	 */
	protected static final String R_DRAWABLE_IC_FOLDER48 = "ic_folder_48";
	protected static final String R_DRAWABLE_IC_UNKNOWN48 = "ic_unknown_file_48";
	protected static final String R_DRAWABLE_IC_CSV_FILE48 = "ic_csv_file_48";
	protected static final String R_DRAWABLE_IC_HTML_FILE48 = "ic_html_file_48";
	protected static final String R_DRAWABLE_IC_TEXT_FILE48 = "ic_text_file_48";
	protected static final String R_DRAWABLE_IC_ZIP_FILE48 = "ic_zip_file_48";

	/**
	 * Layout and view names; a name missing from mResourceMap makes its Integer lookup null and
	 * the unboxing throw.
	 */
	protected static final String R_LAYOUT_LIST_ROW = "list_row";
	protected static final String R_ID_BTN_MYROOT_SET = "btnMyrootSet";
	protected static final String R_ID_PATH_LABEL = "pathLabel";
	protected static final String R_ID_FILE_NAME_LIST_VIEW = "fileNamesListView";
	protected static final String R_ID_FILE_NAME = "fileName";
	protected static final String R_ID_FILE_SIZE = "fileSize";
	protected static final String R_ID_FILE_TIME = "fileTime";
	protected static final String R_ID_ICON_IMAGE = "iconImage";

	/**
	 * Menu resource and item names, resolved through mResourceMap in onCreateOptionsMenu and
	 * onOptionsItemSelected.
	 */
	protected static final String R_MENU_EXPLORER = "explorer";
	protected static final String R_ID_MENU_MYROOT = "menu_myroot";
	protected static final String R_ID_MENU_PREFERENCES = "menu_preferences";
	protected static final String R_ID_MENU_ABOUT_APP = "menu_about_app";
	protected static final String R_ID_MENU_FINISH = "menu_finish";

	/**
	 * Keys in the default SharedPreferences for the normal-mode folder, the my-root value and the
	 * folder inside a zip.
	 */
	private static final String PRE_KEY_MYDIR = "PreMydir";
	private static final String PRE_KEY_MYROOT = "PreMyroot";
	private static final String PRE_KEY_MYZIPDIR = "PreMyZipdir";

	/* --- inner class --- */
	protected enum LIST_ITEM {
		/**
		 * Keys of the per-row maps, used through toString(). FILE_NOTHING appears only in the
		 * placeholder row of an empty folder, and that row has neither FILE_NAME nor FILE_TYPE.
		 */
		FILE_NAME, FILE_SIZE, FILE_TYPE, FILE_TIME, FILE_NOTHING, ;
	}

	/**
	 * The user action that asked for a viewer. ON_ITEM_LONG_CLICK makes CSV and HTML files open in
	 * the text viewer.
	 */
	public enum EVENT_TYPE {
		ON_CREATE, ON_ITEM_CLICK, ON_ITEM_LONG_CLICK, ;
	}

	/*
	 * AsyncTask Define
	 */
	private enum PROC_ASYNC_TASK {
		/**
		 * Records which background task is running, so onCancel can post the matching cancel
		 * message.
		 */
		TASK_CREATE_FILE, TASK_UNZIP_FILE, TASK_NOTHING,
	}

	/*
	 * マイルートの状態を表す保存値.
	 */
	private enum MY_ROOT_PATH {
		/**
		 * These strings share mMyRootPath and its preference with real folder paths. INIT means
		 * never set, which shows the first-run button. INVALID means the user removed it. Any
		 * other value is a folder path.
		 */
		INIT("INIT_MY_ROOT_PATH"),
		INVALID("INVALID_MY_ROOT_PATH"),
		VALID("VAILD_MY_ROOT_PATH");

		private String mField;

		MY_ROOT_PATH(String value) {
			mField = value;
		}

		@Override
		public String toString() {
			return mField;
		}
	}

	/*
	 * ListViewの表示位置復元用.
	 */
	private class RestoreListViewFocus {
		/**
		 * Adapter position of the first visible row and the pixel offset of its top, so that
		 * setSelectionFromTop can restore the exact scroll.
		 */
		int mTopPosition;
		int mTopPositionY;

		/**
		 * Created just before a viewer starts, and consumed once by onCreateFilesComplete after
		 * the next listing.
		 */
		public RestoreListViewFocus(ListView lv) {
			mTopPosition = lv.getFirstVisiblePosition();
			mTopPositionY = lv.getChildAt(0).getTop();
		}

		public int getTopPosition() {
			return mTopPosition;
		}

		public int getTopPositionY() {
			return mTopPositionY;
		}
	}

	/**
	 * MODE_NORMAL browses mDirPath. MODE_ZIP browses mZipDirPath inside the extraction area of the
	 * opened archive.
	 */
	private enum MODE {
		MODE_NORMAL, MODE_ZIP,
	}

	/**
	 * Fills each row itself in getView from the row map through a ViewHolder instead of using
	 * SimpleAdapter's own binding.
	 */
	private class FileListAdapter extends SimpleAdapter {
		private Context context;

		public FileListAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
		}

		/**
		 * One entry of the type-to-icon table: a file type and its drawable id.
		 */
		private class IconImageMap {
			public BaseUtil.FILE_TYPE mType;
			public int mIconId;

			IconImageMap(BaseUtil.FILE_TYPE type, int id) {
				mType = type;
				mIconId = id;
			}
		}

		/**
		 * Rebuilds the table on each call and searches it in order. A type that is not in the
		 * table, null included, yields 0.
		 */
		private int getIconResId(BaseUtil.FILE_TYPE type) {
			// ファイルタイプ毎のアイコンIDのテーブル.
			IconImageMap[] map_list = {
					new IconImageMap(BaseUtil.FILE_TYPE.E_DIR,
							mResourceMap.get(R_DRAWABLE_IC_FOLDER48)),
					new IconImageMap(BaseUtil.FILE_TYPE.E_CSV_FILE,
							mResourceMap.get(R_DRAWABLE_IC_CSV_FILE48)),
					new IconImageMap(BaseUtil.FILE_TYPE.E_HTML_FILE,
							mResourceMap.get(R_DRAWABLE_IC_HTML_FILE48)),
					new IconImageMap(BaseUtil.FILE_TYPE.E_IMAGE_FILE,
							mResourceMap.get(R_DRAWABLE_IC_HTML_FILE48)),
					new IconImageMap(BaseUtil.FILE_TYPE.E_TEXT_FILE,
							mResourceMap.get(R_DRAWABLE_IC_TEXT_FILE48)),
					new IconImageMap(BaseUtil.FILE_TYPE.E_ZIP_FILE,
							mResourceMap.get(R_DRAWABLE_IC_ZIP_FILE48)),
					new IconImageMap(BaseUtil.FILE_TYPE.E_UNKNOWN_FILE,
							mResourceMap.get(R_DRAWABLE_IC_UNKNOWN48)), };
			int nRet = 0;

			for (IconImageMap map : map_list) {
				if (map.mType == type) {
					nRet = map.mIconId;
					break;
				}
			}

			return nRet;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row already carries the ViewHolder stored as its tag when it was first
			// inflated, so findViewById runs only for new rows.
			ViewHolder holder = null;

			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(
						mResourceMap.get(R_LAYOUT_LIST_ROW), null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView
						.findViewById(mResourceMap.get(R_ID_FILE_NAME));
				holder.tvSize = (TextView) convertView
						.findViewById(mResourceMap.get(R_ID_FILE_SIZE));
				holder.tvTime = (TextView) convertView
						.findViewById(mResourceMap.get(R_ID_FILE_TIME));
				holder.ivIcon = (ImageView) convertView
						.findViewById(mResourceMap.get(R_ID_ICON_IMAGE));
				convertView.setTag(holder);
			}

			// Items are the HashMaps built by getFileListAdapter, hence the unchecked cast.
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
			/*
			 * ファイルが存在しない場合.
			 */
			String noFile = (String) map.get(LIST_ITEM.FILE_NOTHING.toString());
			// The placeholder row shows the "no files" text with the unknown-file icon.
			if (noFile != null) {
				holder.tvName.setText(noFile);
				holder.ivIcon
						.setImageResource(getIconResId(BaseUtil.FILE_TYPE.E_UNKNOWN_FILE));
			}
			/*
			 * ファイルが存在する場合.
			 */
			else {
				// Directory rows have no FILE_SIZE entry, so the size view is given null, which a
				// TextView shows as empty text.
				File file = (File) map.get(LIST_ITEM.FILE_NAME.toString());
				holder.tvName.setText(file.getName());
				holder.tvSize.setText((String) map.get(LIST_ITEM.FILE_SIZE
						.toString()));
				holder.tvTime.setText((String) map.get(LIST_ITEM.FILE_TIME
						.toString()));
				BaseUtil.FILE_TYPE type = (BaseUtil.FILE_TYPE) map
						.get(LIST_ITEM.FILE_TYPE.toString());
				holder.ivIcon.setImageResource(getIconResId(type));
			}

			return convertView;
		}
	}

	/**
	 * Caches the four child views of a row so that recycled rows skip the lookups.
	 */
	private static class ViewHolder {
		TextView tvName;
		TextView tvSize;
		TextView tvTime;
		ImageView ivIcon;
	}

	/* --- member --- */
	protected String mDirPath = null;
	/**
	 * The file handed in through ACTION_VIEW. When it is non-null, onResume and the back key
	 * finish the activity.
	 */
	private File mRequestFile = null;
	/**
	 * The progress dialog of the current background task. destoryProgressDialog sets it back to
	 * null.
	 */
	private ProgressDialog mDialog;

	private MODE mMode;
	/**
	 * Created anew for each archive opened in setMode. Its cache directory becomes the zip root on
	 * success.
	 */
	private UtilZip mZipHdl;
	private UtilPkgManager mPkgMgr;
	private String mMyRootPath = MY_ROOT_PATH.INIT.toString();
	/**
	 * null in normal mode, because setMode(MODE_NORMAL) clears it.
	 */
	private String mZipDirPath;
	/**
	 * Set after the user is sent to a download page. onResume then builds a new UtilPkgManager.
	 */
	private boolean mNeedRefreshPkgMgr;
	/**
	 * These flags are written on AsyncTask worker threads and read on the main thread, hence
	 * volatile.
	 */
	private volatile boolean mIsProcAsyncTask;
	private volatile boolean mIsCancel;
	private volatile boolean mIsPause;
	/**
	 * Copies of the handler messages that arrive while paused. The list is only touched on the
	 * main thread.
	 */
	private final List<Message> mPausedMessages = new ArrayList<Message>();
	private PROC_ASYNC_TASK mProcAsyncTask;
	/**
	 * The folder before the last navigation. onCreateFilesCancel puts it back when a listing is
	 * cancelled.
	 */
	private String mPrevDirPath;
	private Map<String, Integer> mResourceMap;
	/**
	 * The scroll position to restore after the next listing, or null.
	 */
	private RestoreListViewFocus mRestoreFocus;

	/*
	 * onCreate().
	 */
	protected void onCreateCommon(Map<String, Integer> resRid,
			UtilPkgManager pkgMgr) {
		// Copies the entries into a new map, so the caller's later changes to resRid have no
		// effect here.
		mResourceMap = new HashMap<String, Integer>();
		for (Map.Entry<String, Integer> entry : resRid.entrySet()) {
			mResourceMap.put(entry.getKey(), entry.getValue());
		}

		mZipHdl = null;
		mMode = MODE.MODE_NORMAL;
		// MODE_NORMAL with a null path starts no task; it only clears mZipDirPath.
		setMode(mMode, null); // INIT MODE.
		mZipDirPath = null;

		mPkgMgr = pkgMgr;
		// Registers this activity as the package manager's listener, which receives notifyReady
		// and onClickByDownLoadDlg.
		mPkgMgr.setNotifyListener(this);
		mNeedRefreshPkgMgr = false;

		mIsProcAsyncTask = false;
		mIsCancel = false;
		mProcAsyncTask = PROC_ASYNC_TASK.TASK_NOTHING;

		mPrevDirPath = null;
		mRestoreFocus = null;

		/* Android M 以降のPermissionsチェック対応 */
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Permission already granted, so setup continues now. Otherwise it continues from
			// onRequestPermissionsResult, and only if the user grants the permission.
			onCreateCommon();

		} else {
			// Both branches make the same request, and the answer arrives in
			// onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.READ_EXTERNAL_STORAGE)) {

				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
								REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);

			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
								REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);

			}
		}

	}

	/**
	 * Either serves an external view request and finishes, or wires up the my-root button and
	 * clears the cache directories before browsing.
	 */
	private void onCreateCommon() {
		// 外部からファイル表示を要求された場合は、ビューアを起動して終了する.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri resolveUri = getIntent().getData();

			// A content URI is copied into a private file by createContentFile. A file URI is used
			// as its path. An https URI is only logged, which leaves mRequestFile null.
			if (resolveUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
				mRequestFile = createContentFile(resolveUri, getIntent()
						.getType());
			} else if (resolveUri.getScheme().equals(
					ContentResolver.SCHEME_FILE)) {
				mRequestFile = new File(resolveUri.getPath());
			} else if (resolveUri.getScheme().equals("https")) {
				Log.w(TAG, "not support scheme [https]");
			}

			// Only the viewer types are opened. save is false because no browsed folder needs to
			// be remembered.
			switch (BaseUtil.getFileType(mRequestFile)) {
			case E_CSV_FILE:
			case E_HTML_FILE:
			case E_TEXT_FILE:
			case E_IMAGE_FILE:
				startViewActivity(mRequestFile, false, EVENT_TYPE.ON_CREATE);
				break;

			default:
				Toast.makeText(
						this,
						getString(BaseUtil.getStringIdentifier(this,
								STR_R_STRING_NOT_SUPPORT_FILE)),
						Toast.LENGTH_SHORT).show();
				break;
			}

			// The activity finishes in every case of this branch, after the viewer has been
			// started or the toast shown.
			finish(); /* 終了して、コントロールを返す */
			return;
		}

		Button btn = (Button) findViewById(mResourceMap.get(R_ID_BTN_MYROOT_SET));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingMyrootDialog(mDirPath);
			}
		});

		// Kept hidden here. onResume shows it only while my-root is still INIT.
		btn.setVisibility(View.GONE);

		BaseUtil.deleteAllCacheDir(this);
	}

	@Override
	public void notifyReady() {
		// do nothing;
	}

	/**
	 * @see jp.ne.obnonia.tools.IfsPkgManager#onClickByDownLoadDlg(int,
	 *      UtilPkgManager.MY_PKG_ENTRY)
	 */
	@Override
	public void onClickByDownLoadDlg(int which, MY_PKG_ENTRY pkg) {
		// Only the positive button acts: it opens the download page and marks the package manager
		// for rebuilding on the next onResume.
		Log.i(TAG, "onClickByDownLoadDlg() which=" + which);

		if (which == DialogInterface.BUTTON_POSITIVE) {
			Intent intent = mPkgMgr.getDownloadPackageIntent(pkg);
			if (intent == null) {
				Log.e(TAG, " Error!! Intent of the download site could not be created.");
			} else {
				startActivity(intent);
				mNeedRefreshPkgMgr = true;
			}
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android
	 * .widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Log.d(TAG, "onItemLongClick()");
		// The list's items are the row maps, so the file and type are read from the FILE_NAME and
		// FILE_TYPE keys.
		ListView lv = (ListView) parent;

		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) lv
				.getItemAtPosition(position);
		File file = (File) (map.get(LIST_ITEM.FILE_NAME.toString()));
		BaseUtil.FILE_TYPE fileType = (BaseUtil.FILE_TYPE) (map
				.get(LIST_ITEM.FILE_TYPE.toString()));
		// The placeholder row has neither key, so a long press on it stops here.
		if ((file == null) || (fileType == null)) {
			Log.e(TAG, "onItemLongClick() file or filetype is null.");
			return false;
		}

		switch (fileType) {
		case E_CSV_FILE:
		case E_HTML_FILE:
		case E_TEXT_FILE:
		case E_IMAGE_FILE:
			// Saves the scroll position, so the list comes back to the same place when it is
			// rebuilt after the viewer.
			mRestoreFocus = new RestoreListViewFocus(lv);
			startViewActivity(file, true, EVENT_TYPE.ON_ITEM_LONG_CLICK);
			break;

		default:
			break;
		}

		// Returns false in every case, reporting the long press as not consumed.
		return false;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(TAG, "onItemClick()");

		// Taps are ignored while a listing or an unzip is running.
		if (mIsProcAsyncTask) {
			Log.w(TAG, "onItemClick() Worning!! mIsCreatingFileList="
					+ mIsProcAsyncTask);
			return;
		}
		ListView lv = (ListView) parent;

		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) lv
				.getItemAtPosition(position);
		File file = (File) (map.get(LIST_ITEM.FILE_NAME.toString()));
		BaseUtil.FILE_TYPE fileType = (BaseUtil.FILE_TYPE) (map
				.get(LIST_ITEM.FILE_TYPE.toString()));
		// Reached for the placeholder row and for any row whose type addFileList did not record.
		if ((file == null) || (fileType == null)) {
			Log.e(TAG, " Error!! target item is null.");
			return;
		}

		switch (fileType) {
		case E_CSV_FILE:
		case E_HTML_FILE:
		case E_TEXT_FILE:
		case E_IMAGE_FILE:
			mRestoreFocus = new RestoreListViewFocus(lv);
			startViewActivity(file, true, EVENT_TYPE.ON_ITEM_CLICK);
			break;

		case E_DIR:
			switch (getMode()) {
			case MODE_NORMAL:
				// Keeps the old folder for rollback. For example, in /sdcard/Docs a tap on Work
				// gives mPrevDirPath /sdcard/Docs and mDirPath /sdcard/Docs/Work.
				mPrevDirPath = mDirPath;
				mDirPath = file.getPath();
				createFileList(mDirPath);
				break;

			case MODE_ZIP:
				// The same step in zip mode, applied to the folder inside the archive.
				mPrevDirPath = mZipDirPath;
				mZipDirPath = file.getPath();
				createFileList(mZipDirPath);
				break;

			default:
				break;
			}
			break;

		case E_ZIP_FILE:
			// Starts the unzip task. The mode changes only when the task succeeds, in
			// onUnzipProcessComplete.
			setMode(MODE.MODE_ZIP, file.getPath());
			break;

		default:
			Toast.makeText(
					this,
					getString(BaseUtil.getStringIdentifier(this,
							STR_R_STRING_NOT_SUPPORT_FILE)),
					Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/*
	 * ファイルタイプをリスト項目のmapへ設定する.
	 * 
	 * return true リストに追加する. false リストに追加しない.
	 */
	protected boolean addFileList(BaseUtil.FILE_TYPE fileType,
			Map<String, Object> map) {
		// isAdd is never changed here. An override that returns false makes getFileListAdapter
		// skip the entry completely.
		boolean isAdd = true;

		switch (fileType) {
		case E_CSV_FILE:
			map.put(LIST_ITEM.FILE_TYPE.toString(),
					BaseUtil.FILE_TYPE.E_CSV_FILE);
			break;

		case E_HTML_FILE:
			map.put(LIST_ITEM.FILE_TYPE.toString(),
					BaseUtil.FILE_TYPE.E_HTML_FILE);
			break;

		case E_TEXT_FILE:
			map.put(LIST_ITEM.FILE_TYPE.toString(),
					BaseUtil.FILE_TYPE.E_TEXT_FILE);
			break;

		case E_IMAGE_FILE:
			map.put(LIST_ITEM.FILE_TYPE.toString(),
					BaseUtil.FILE_TYPE.E_IMAGE_FILE);
			break;

		case E_DIR:
			map.put(LIST_ITEM.FILE_TYPE.toString(), BaseUtil.FILE_TYPE.E_DIR);
			break;
		case E_ZIP_FILE:
			map.put(LIST_ITEM.FILE_TYPE.toString(),
					BaseUtil.FILE_TYPE.E_ZIP_FILE);
			break;

		case E_UNKNOWN_FILE:
			map.put(LIST_ITEM.FILE_TYPE.toString(),
					BaseUtil.FILE_TYPE.E_UNKNOWN_FILE);
			break;

		// A type outside these cases leaves FILE_TYPE unset. Clicks on such a row then fail the
		// null check in the click handlers.
		default:
			break;
		}
		return isAdd;
	}

	/*
	 * キーイベントを処理する.
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is handled here without calling super, and the method returns false for it.
		// Other keys go to super.
		boolean nRet = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Log.d(TAG, "onKeyDown() KEYCODE_BACK");

			// プログレスダイアログ表示中は何もしない.
			if ((mDialog != null) && mDialog.isShowing()) {
				break;
			}

			if (mDirPath == null) {
				Log.e(TAG, "onKeyDown() mDirPath is null.");

			} else {
				// 外部から表示要求されたファイルの場合は終了する.
				if (mRequestFile != null) {
					finish();
				}

				switch (getMode()) {
				case MODE_NORMAL:
					// Leaving my-root or the filesystem root finishes the activity. For example,
					// with my-root /sdcard/Docs, back from /sdcard/Docs finishes, while back from
					// /sdcard/Docs/Work lists /sdcard/Docs.
					File dir = new File(mDirPath);

					// 「戻る」キーにて、マイルート／ルート 以上の階層は表示しない.
					if ((dir == null)
							|| mMyRootPath.equals(dir.getPath())
							|| BaseUtil.isRootPath(dir)) {
						finish();
					} else {
						mPrevDirPath = mDirPath;
						mDirPath = dir.getParent();
						createFileList(mDirPath);
					}

					break;

				case MODE_ZIP:
					// Moves up one level inside the archive and keeps the old folder in
					// mPrevDirPath for rollback.
					mPrevDirPath = mZipDirPath;
					File dir2 = new File(mZipDirPath);

					mZipDirPath = dir2.getParent();

					String baseDir = this.getCacheDir().getPath();

					// Going up from a folder directly inside the app cache directory leaves zip
					// mode and lists mDirPath again. setMode clears mZipDirPath.
					if (baseDir.equals(mZipDirPath)) {
						// ZIPモード解除し、一つ上のフォルダへ
						setMode(MODE.MODE_NORMAL, null);
						createFileList(mDirPath);

					} else {
						createFileList(mZipDirPath);
					}

					break;

				default:
					break;
				}
			}

			break;

		default:
			nRet = super.onKeyDown(keyCode, event);
			break;
		}

		return nRet;
	}

	/**
	 * @Override onCreateOptionsMenu().
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// The menu resource id comes from the name-to-id map.
		inflater.inflate(mResourceMap.get(R_MENU_EXPLORER), menu);
		return true;
	}

	/**
	 * @Override onOptionsItemSelected().
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each of the four names must be in mResourceMap, since unboxing a missing entry throws a
		// NullPointerException.
		int menu_myroot = mResourceMap.get(R_ID_MENU_MYROOT);
		int menu_preferences = mResourceMap.get(R_ID_MENU_PREFERENCES);
		int menu_about_app = mResourceMap.get(R_ID_MENU_ABOUT_APP);
		int menu_finish = mResourceMap.get(R_ID_MENU_FINISH);
		int id = item.getItemId();

		if (id == menu_myroot) {
			showSettingMyrootDialog(mDirPath);

		} else if (id == menu_preferences) {
			Intent intent = getPreferenceActivityIntent(mPkgMgr);
			if (intent != null) {
				startActivity(intent);
			}

		} else if (id == menu_about_app) {
			AlertDialog dlg = mPkgMgr.CreateAboutAppDialog();
			if (dlg != null) {
				dlg.show();
			}

		} else if (id == menu_finish) {
			finish();

		} else {
			// Items not handled above go to the subclass hook. The method returns true in every
			// case.
			onOptionsItemSelectedEx(id);
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_PERMISSION_READ_EXTERNAL_STORAGE: {
			// grantResults can be empty if the request was interrupted, so its length is checked
			// first.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permision is granted.
				onCreateCommon();
			}

			break;
		}
		default:
			break;
		}

		// Dismisses any showing progress dialog, whatever the request code.
		destoryProgressDialog();
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.ne.obnonia.tools.IfsAsyncTask#isCancelled()
	 */
	@Override
	public boolean isCancelled() {
		// Reports the flag that the dialog's Cancel button sets and that the listing loops check.
		return mIsCancel;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.ne.obnonia.tools.IfsAsyncTask#onCancel(boolean)
	 */
	@Override
	public void onCancel(boolean mayInterruptIfRunning) {
		// Posts the cancel message for the kind of task running. The handler dismisses the dialog,
		// and for a listing it also restores the previous folder.
		switch (mProcAsyncTask) {
		case TASK_CREATE_FILE:
			mHandler.sendMessage(mHandler.obtainMessage(MSG_CREATE_FILES_CANCEL));
			break;

		case TASK_UNZIP_FILE:
			mHandler.sendMessage(mHandler.obtainMessage(MSG_UNZIP_PROCESS_CANCEL));
			break;

		default:
			break;
		}

		// 処理をキャンセルしました!!
		int resId = BaseUtil.getStringIdentifier(this, STR_R_STRING_CANCEL_PROCESS);
		// A zero resource id means the string was not found, and then no toast is shown.
		if ( resId != 0 ) {
			Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void notifyProgress(int maxValue, int value) {
		// implemented by child class.
	}

	/**
	 * Default used when a subclass does not override it.
	 */
	@Override
	public int getMaxProgressValue() {
		// implemented by child class.
		return 0;
	}

	/*
	 * onOptionsItemSelected()で、マイルート・設定・アプリについて・終了
	 * 以外のメニューが選択された場合に呼ばれる. 派生クラスでOverrideする.
	 */
	protected void onOptionsItemSelectedEx(int itemId) {
		// Default hook. A subclass overrides it to act on its extra menu items.
		Log.w(TAG, "onOptionsItemSelectedEx() Warning!! not support.");
	}

	/**
	 * @Override onResume().
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// From here on, mHandler processes messages directly instead of keeping them.
		this.mIsPause = false;

		/*
		 * 外部から表示要求されたファイルの場合は終了する.
		 */
		if (mRequestFile != null) {
			// A viewer started for an external request has returned, so the activity ends.
			finish();
			return;
		}

		/*
		 * PkgMgrの更新が必要な場合、再生成する.
		 */
		if (mNeedRefreshPkgMgr) {
			// Rebuilds the package manager after a download page was shown and registers this
			// activity as its listener again.
			mPkgMgr = new UtilPkgManager(this,
					BaseExplorerActivity.class.getSimpleName(), MY_PKG_ENTRY.CsvViewer);
			mPkgMgr.setNotifyListener(this);
		}

		// A listing that ended while paused is shown and its folder saved before the paths are
		// read back.
		handlePausedMessages(false);

		// Missing preferences fall back: both folder paths to the SD card directory, and my-root
		// to INIT.
		mDirPath = loadDirPath();
		mZipDirPath = loadZipDirPath();
		mMyRootPath = loadMyRootPath();

		// An unzip that ended while paused lists its archive now, after the saved paths are read.
		handlePausedMessages(true);

		// 初回起動時のみマイルート設定ボタンを表示させる.
		if (mMyRootPath.equals(MY_ROOT_PATH.INIT.toString())) {
			// First run: my-root has never been set or removed, so the button offering to set it
			// is shown.
			Button btn = (Button) findViewById(mResourceMap.get(R_ID_BTN_MYROOT_SET));
			btn.setVisibility(View.VISIBLE);
		}

		/*
		 * ファイルリストを表示する.
		 */
		switch (getMode()) {
		case MODE_NORMAL:
			// Only normal mode lists again here. In zip mode the list on screen is kept, or the
			// list comes from a replayed unzip result.
			createFileList(mDirPath);
			break;

		default:
			break;
		}
	}

	/**
	 * @Override onPause().
	 */
	@Override
	protected void onPause() {
		super.onPause();

		this.mIsPause = true;

		// Removes queued messages with codes 1 to 3. A queued unzip-complete message, code 0,
		// remains, and if it is delivered while paused it is kept in mPausedMessages.
		for (int i = MSG_UNZIP_PROCESS_CANCEL; i < MSG_MAX_VALUE; i++) {
			mHandler.removeMessages(i);
		}
	}

	/*
	 * マイルートの設定ダイアログを表示する.
	 */
	protected void showSettingMyrootDialog(final String dirPath) {
		// When my-root is INIT or INVALID, the dialog offers to set it to dirPath. Otherwise it
		// offers to remove the current root.
		Log.d(TAG, "showSettingMyrootDialog()");
		StringBuffer sb = new StringBuffer();

		if ( mMyRootPath.equals(MY_ROOT_PATH.INIT.toString())
			|| mMyRootPath.equals(MY_ROOT_PATH.INVALID.toString())) {
			// 設定確認メッセージ.
			sb.append(getString(BaseUtil.getStringIdentifier(this,
					STR_R_STRING_DLG_MSG_MYROOT_SET)));
			sb.append("\n\n ");
			sb.append(dirPath);

		} else {
			// 解除確認メッセージ.
			sb.append(getString(BaseUtil.getStringIdentifier(this,
					STR_R_STRING_DLG_MSG_MYROOT_REMOVE)));
			sb.append("\n\n ");
			sb.append(mMyRootPath);
		}

		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle(
				getString(BaseUtil.getStringIdentifier(this,
						STR_R_STRING_DLG_TITLE_MYROOT))) // 設定／解除
		.setMessage(sb.toString())
		.setPositiveButton(
				getString(BaseUtil.getStringIdentifier(this, STR_R_STRING_YES)),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The state is checked again when the button is clicked, and the result
						// decides between setting and removing.
						if (	(mMyRootPath.equals(MY_ROOT_PATH.INIT.toString()))
							||  (mMyRootPath.equals(MY_ROOT_PATH.INVALID.toString())) ) {
							// The first-run button exists only while the state is INIT, so it is
							// hidden only in that case.
							if ( mMyRootPath.equals(MY_ROOT_PATH.INIT.toString())){
								Button btn = (Button) findViewById(mResourceMap
										.get(R_ID_BTN_MYROOT_SET));
								btn.setVisibility(View.GONE);
							}

							// Stores the folder that was shown when the dialog opened, which the
							// final dirPath parameter captured.
							mMyRootPath = dirPath;
							saveMyRootPath(mMyRootPath);

						} else {
							// 設定を無効とする.
							mMyRootPath = MY_ROOT_PATH.INVALID.toString();
							// Removal stores INVALID, not INIT, so the first-run button stays
							// hidden on later resumes.
							saveMyRootPath(mMyRootPath);
							Log.i(TAG, " Remove!! saveMyRootPath() mMyRootPath="
									+ mMyRootPath);
						}
					}
				})
		.setNegativeButton(
				getString(BaseUtil.getStringIdentifier(this, STR_R_STRING_NO)),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// ignore();
					}
				}).show();
	}

	/**
	 * Chooses the app that opens a file. A null result means unsupported, and startViewActivity
	 * then shows a toast. For example, a CSV file maps to CsvViewer on a tap and to TextViewer on
	 * a long press.
	 */
	protected MY_PKG_ENTRY getStartTargetPkgEntry(
			BaseUtil.FILE_TYPE fileType, EVENT_TYPE eventType) {
		MY_PKG_ENTRY targetPkgEntry = null;

		switch (fileType) {
		case E_CSV_FILE:
			/*
			 * ロングクリック時はテキストビューアで開く.
			 */
			targetPkgEntry = MY_PKG_ENTRY.CsvViewer;
			if (eventType == EVENT_TYPE.ON_ITEM_LONG_CLICK) {
				targetPkgEntry = MY_PKG_ENTRY.TextViewer;
			}
			break;

		case E_HTML_FILE:
			/*
			 * ロングクリック時はテキストビューアで開く.
			 */
			targetPkgEntry = MY_PKG_ENTRY.HtmlViewer;
			if (eventType == EVENT_TYPE.ON_ITEM_LONG_CLICK) {
				targetPkgEntry = MY_PKG_ENTRY.TextViewer;
			}
			break;

		case E_TEXT_FILE:
			targetPkgEntry = MY_PKG_ENTRY.TextViewer;
			break;

		case E_IMAGE_FILE:
			targetPkgEntry = MY_PKG_ENTRY.ImageViewer;
			break;

		default:
			// 未対応のファイルタイプ.
			Log.w(TAG, "getStartTargetPkgEntry() not_support_file=" + fileType);
			break;
		}

		return targetPkgEntry;
	}

	/**
	 * Used when no launch intent exists for the start entry. CSV and HTML map to different entries
	 * than in getStartTargetPkgEntry, and a long press again picks TextViewer.
	 */
	protected MY_PKG_ENTRY getDownloadPkgEntry(
			BaseUtil.FILE_TYPE fileType, EVENT_TYPE eventType) {
		MY_PKG_ENTRY targetPkgEntry = null;

		switch (fileType) {
		case E_CSV_FILE:
			targetPkgEntry = MY_PKG_ENTRY.CsvMainViewer;
			if (eventType == EVENT_TYPE.ON_ITEM_LONG_CLICK) {
				targetPkgEntry = MY_PKG_ENTRY.TextViewer;
			}
			break;

		case E_HTML_FILE:
			targetPkgEntry = MY_PKG_ENTRY.HtmlMainViewer;
			if (eventType == EVENT_TYPE.ON_ITEM_LONG_CLICK) {
				targetPkgEntry = MY_PKG_ENTRY.TextViewer;
			}
			break;

		case E_TEXT_FILE:
			targetPkgEntry = MY_PKG_ENTRY.TextViewer;
			break;

		case E_IMAGE_FILE:
			targetPkgEntry = MY_PKG_ENTRY.ImageViewer;
			break;

		default:
			// 未対応のファイルタイプ.
			Log.w(TAG, "getDownloadPkgEntry() not_support_file=" + fileType);
			break;
		}

		return targetPkgEntry;
	}

	/**
	 * Returns false for every type here. Only non-directory entries reach it, so an override can
	 * hide files but not folders.
	 */
	protected boolean isHideFile(BaseUtil.FILE_TYPE fileType) {
		boolean isHide = false;

		/*
		 * Hide不要
		 */

		return isHide;
	}

	/*
	 * 指定ファイルパスのFileListを作成する.
	 */
	private void createFileList(String path) {
		// A null path is logged, and nothing is listed.
		if (path == null) {
			Log.e(TAG, "createFileList() Error!! path is null.");
			return;
		}

		// Only one background task may run at a time. A call made during a task returns without
		// listing anything.
		if (mIsProcAsyncTask) {
			Log.w(TAG, "createFileList() Worning!! mIsCreatingFileList="
					+ mIsProcAsyncTask);
			return;
		}

		File dir = new File(path);
		AsyncTask<File, Void, SimpleAdapter> task = new AsyncTask<File, Void, SimpleAdapter>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// onPreExecute runs on the main thread, so the dialog is up before the worker
				// starts.
				createProgressDialog();
			}

			@Override
			protected SimpleAdapter doInBackground(File... params) {
				// These flags are set on the worker thread. onPostExecute clears mIsProcAsyncTask
				// again.
				mProcAsyncTask = PROC_ASYNC_TASK.TASK_CREATE_FILE;
				mIsProcAsyncTask = true;
				mIsCancel = false;

				return getFileListAdapter(params[0]);
			}

			@Override
			protected void onPostExecute(SimpleAdapter result) {
				// A null result means the listing was cancelled. onCancel has already posted the
				// cancel message, so no completion is sent.
				if (result != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							MSG_CREATE_FILES_COMPLETE, result));
				}
				mIsProcAsyncTask = false;
			}
		};

		task.execute(dir);
	}

	/*
	 * ファイルリスト構築用のAdapterを取得する.
	 */
	private SimpleAdapter getFileListAdapter(File file) {
		// Builds the rows: directories first, then files, each group in the order that
		// getFileNameArray returned.
		List<Map<String, Object>> myFileMap = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> myDirMap = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
		List<String> fnameArray = new ArrayList<String>();
		BaseUtil.getFileNameArray(fnameArray, file);

		for (String fName : fnameArray) {
			// mIsCancel is checked before each entry and in both merge loops, so a cancel stops
			// the build and returns null.
			if (mIsCancel) {
				Log.d(TAG, "getFileListAdapter() Accept Cancel!!");
				return null;
			}

			Map<String, Object> map = new HashMap<String, Object>();
			File f = new File(fName);
			BaseUtil.FILE_TYPE fileType = BaseUtil.getFileType(f);

			if (addFileList(fileType, map) == false) {
				continue;
			}

			// Directory rows get a name and a time but no size.
			if (fileType == BaseUtil.FILE_TYPE.E_DIR) {
				map.put(LIST_ITEM.FILE_NAME.toString(), f);
				map.put(LIST_ITEM.FILE_TIME.toString(),
						BaseUtil.getFileTime(f));
				myDirMap.add(map);

			} else {
				if (isHideFile(fileType)) {
					continue;
				}
				map.put(LIST_ITEM.FILE_NAME.toString(), f);
				map.put(LIST_ITEM.FILE_SIZE.toString(),
						BaseUtil.getFileSize(f));
				map.put(LIST_ITEM.FILE_TIME.toString(),
						BaseUtil.getFileTime(f));
				myFileMap.add(map);
			}
		}

		// For example, the names [b.txt, a, c.csv], where a is a directory, end up as a, b.txt,
		// c.csv.
		for (Map<String, Object> map : myDirMap) {
			if (mIsCancel) {
				Log.d(TAG, "getFileListAdapter() Accept Cancel!!");
				return null;
			}
			myData.add(map);
		}
		for (Map<String, Object> map : myFileMap) {
			if (mIsCancel) {
				Log.d(TAG, "getFileListAdapter() Accept Cancel!!");
				return null;
			}
			myData.add(map);
		}
		// ファイルがなにも無い場合
		if (myData.size() == 0) {
			// An empty folder still yields one row, the FILE_NOTHING message, so the adapter is
			// never empty.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(LIST_ITEM.FILE_NOTHING.toString(), getString(BaseUtil
					.getStringIdentifier(this, STR_R_STRING_FILE_DOES_NOT_EXIST)));
			myData.add(map);
		}

		// The from/to arrays bind FILE_TYPE to the icon view, but FileListAdapter.getView fills
		// every view itself.
		return new FileListAdapter(this, myData, mResourceMap.get(R_LAYOUT_LIST_ROW),
				new String[] { LIST_ITEM.FILE_NAME.toString(),
						LIST_ITEM.FILE_SIZE.toString(),
						LIST_ITEM.FILE_TYPE.toString(),
						LIST_ITEM.FILE_TIME.toString() }, new int[] {
						mResourceMap.get(R_ID_FILE_NAME),
						mResourceMap.get(R_ID_FILE_SIZE),
						mResourceMap.get(R_ID_ICON_IMAGE),
						mResourceMap.get(R_ID_FILE_TIME) });

	}

	/**
	 * MODE_NORMAL switches at once. MODE_ZIP with a path starts an unzip and leaves the mode
	 * unchanged until it succeeds. MODE_ZIP with a null path does nothing. The method returns
	 * SUCCESS in every case, whatever the unzip later yields.
	 */
	private BaseUtil.RET_STATUS setMode(MODE mode, String newPath) {
		switch (mode) {
		case MODE_NORMAL:
			mZipDirPath = null;
			mMode = mode;
			break;

		case MODE_ZIP:
			if (newPath != null) {
				final String path = newPath;
				/*
				 * unzipに成功した時点でMODE_ZIPへ変更する (onUnzipProcessComplete).
				 */
				mZipHdl = new UtilZip(this,
						BaseExplorerActivity.class.getSimpleName(),
						BaseUtil.STORE_MODE.SD_CARD, path, this);

				// The unzip runs on a worker thread with the same progress dialog and flags as a
				// listing.
				AsyncTask<String, Void, BaseUtil.RET_STATUS> task = new AsyncTask<String, Void, BaseUtil.RET_STATUS>() {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						createProgressDialog();
					}

					@Override
					protected BaseUtil.RET_STATUS doInBackground(String... params) {
						mProcAsyncTask = PROC_ASYNC_TASK.TASK_UNZIP_FILE;
						mIsProcAsyncTask = true;
						mIsCancel = false;

						return mZipHdl.open(path, BaseUtil.IO_MODE.READ);
					}

					@Override
					protected void onPostExecute(BaseUtil.RET_STATUS result) {
						// The result is posted even on failure or cancel, so the handler always
						// dismisses the dialog.
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_UNZIP_PROCESS_COMPLETE, result));
						mIsProcAsyncTask = false;
					}
				};

				task.execute(path);
			}
			break;

		default:
			break;
		}

		return BaseUtil.RET_STATUS.SUCCESS;
	}

	/**
	 * Returns SUCCESS only when startActivity succeeds. An unsupported type, a failed launch, or
	 * the download dialog all leave ERROR.
	 */
	private BaseUtil.RET_STATUS startViewActivity(File f, boolean save,
			EVENT_TYPE eventType) {
		Log.d(TAG, "startViewActivity() file=" + f.getPath() + " eventType="
				+ eventType);

		BaseUtil.RET_STATUS nRet = BaseUtil.RET_STATUS.ERROR;
		// The MIME type and file type come from the real file f, before any zip-path rewrite of
		// uri.
		Uri uri = Uri.fromFile(f);
		String mime = BaseUtil.getMimeType(uri);
		BaseUtil.FILE_TYPE fileType = BaseUtil.getFileType(f);
		Intent intent = null;

		MY_PKG_ENTRY targetPkgEntry = getStartTargetPkgEntry(fileType, eventType);

		// 起動対象が無い場合は、未対応ファイルとして通知する.
		if (targetPkgEntry == null) {
			Toast.makeText(
					this,
					getString(BaseUtil.getStringIdentifier(this,
							STR_R_STRING_NOT_SUPPORT_FILE)),
					Toast.LENGTH_SHORT).show();
			return nRet;
		}

		// With save set, the folder shown is stored, so onResume lists it again after the viewer.
		if (save) {
			switch (getMode()) {
			case MODE_NORMAL:
				/*
				 * 表示中のフォルダを保存する.
				 */
				saveDirPath(mDirPath);
				break;

			case MODE_ZIP:
				saveZipDirPath(mZipDirPath);
				/*
				 * Cacheエリア上の展開先パスを、表示中のフォルダを基準としたパスへ変換する.
				 */
				String targetFullPath = f.getPath().replace(
						this.getCacheDir().getPath(), "");
				// Maps the extracted file onto the normal-mode folder. For example, cache
				// /data/app/cache, f /data/app/cache/x/a.txt and mDirPath /sdcard/Docs give
				// /sdcard/Docs//x/a.txt, which File normalizes to /sdcard/Docs/x/a.txt.
				StringBuilder sb = new StringBuilder(256);
				sb.append(mDirPath);
				sb.append("/");
				sb.append(targetFullPath);

				File cnvFile = new File(sb.toString());
				Log.d(TAG, "startTextViewActivity() cnvFile=" + cnvFile.getPath());
				uri = Uri.fromFile(cnvFile);
				break;

			default:
				break;
			}
		}

		/*
		 * 各ViewerのIntentを取得して起動する.
		 */
		intent = mPkgMgr.getStartActivityIntent(targetPkgEntry, uri, mime);

		if (intent != null) {
			try {
				startActivity(intent);
				nRet = BaseUtil.RET_STATUS.SUCCESS;
			} catch (Exception e) {
				String message = getString(BaseUtil.getStringIdentifier(this,
						"not_execute_apps"));
				if (message == null) {
					message = "not_execute_apps";
				}

				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}

		} else {
			// No launch intent could be built, so the user is offered the package to download
			// instead.
			targetPkgEntry = getDownloadPkgEntry(fileType, eventType);

			if (targetPkgEntry == null) {
				Log.w(TAG,
						"startViewActivity() not_support_file=" + f.getName());
			} else {
				// 起動用のIntentが取得できない場合、
				// PKGを取得させるダイアログを表示させる。
				AlertDialog dlg = mPkgMgr
						.CreateDownloadConfirmDialog(targetPkgEntry);
				if (dlg != null) {
					dlg.show();
				}

				Log.w(TAG,
						"startViewActivity() not_support_file=" + f.getName());
			}
		}

		return nRet;
	}

	private MODE getMode() {
		return mMode;
	}

	private void saveDirPath(String dir) {
		// commit() writes synchronously on the calling thread.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putString(PRE_KEY_MYDIR, dir).commit();
	}

	private String loadDirPath() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to the SD card directory when no folder has been stored.
		return sp.getString(PRE_KEY_MYDIR, getDefaultDirectory());
	}

	private String getDefaultDirectory() {
		return BaseUtil.getSdCardDirectory();
	}

	private void saveZipDirPath(String dir) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putString(PRE_KEY_MYZIPDIR, dir).commit();
	}

	private void saveMyRootPath(String dir) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putString(PRE_KEY_MYROOT, dir).commit();
	}

	private String loadMyRootPath() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp.getString(PRE_KEY_MYROOT, MY_ROOT_PATH.INIT.toString());
	}

	/**
	 * A missing or null stored value falls back to the SD card directory.
	 */
	private String loadZipDirPath() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String dir = prefs.getString(PRE_KEY_MYZIPDIR, null);
		if (dir == null) {
			dir = getDefaultDirectory();
		}
		return dir;
	}

	private void onUnzipProcessComplete(BaseUtil.RET_STATUS result) {
		Log.d(TAG, "onUnzipProcessComplete() result=" + result);

		// On failure the mode stays as it was. A cancel is silent, and any other failure shows the
		// can't-open toast.
		if (result != BaseUtil.RET_STATUS.SUCCESS) {
			Log.e(TAG, " Error!! mode change failed.");
			// キャンセルの場合、toastは表示しない.
			if (result != BaseUtil.RET_STATUS.CANCEL) {
				Toast.makeText(
						this,
						getString(BaseUtil.getStringIdentifier(this,
								STR_R_STRING_CAN_NOT_BE_OPENED_FILE)),
						Toast.LENGTH_SHORT).show();
			}

		} else {
			// Enters zip mode at the archive's extraction root and lists it.
			mMode = MODE.MODE_ZIP;
			mZipDirPath = mZipHdl.getCacheDir().getPath();
			// onPostExecute cleared mIsProcAsyncTask right after posting this message, and the
			// handler runs later on the same thread, so this listing is not blocked.
			createFileList(mZipDirPath);
		}

	}

	/**
	 * Runs on the main thread when a listing completes. It stores the folder just listed for the
	 * current mode, updates the path label and installs the adapter.
	 */
	private void onCreateFilesComplete(SimpleAdapter adapter) {
		File file = null;

		switch (getMode()) {
		case MODE_NORMAL:
			file = new File(mDirPath);
			saveDirPath(mDirPath);
			break;

		case MODE_ZIP:
			file = new File(mZipDirPath);
			saveZipDirPath(mZipDirPath);
			break;

		default:
			break;
		}

		TextView tv = (TextView) findViewById(mResourceMap.get(R_ID_PATH_LABEL));
		// The cache prefix is stripped, so zip folders are shown relative to the cache directory;
		// /data/app/cache/foo/bar is shown as /foo/bar.
		tv.setText(file.getPath().replace(this.getCacheDir().getPath(), ""));

		ListView listView = (ListView) findViewById(mResourceMap.get(R_ID_FILE_NAME_LIST_VIEW));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		// The saved scroll position is applied once and then cleared.
		if (mRestoreFocus != null) {
			final int TopPosition = mRestoreFocus.getTopPosition();
			final int TopPositionY = mRestoreFocus.getTopPositionY();
			mRestoreFocus = null;
			listView.setSelectionFromTop(TopPosition, TopPositionY);
			Log.d(TAG, "onCreateFilesComplete() set focus selection Top="
					+ TopPosition + " TopY=" + TopPositionY);
		}
	}

	private synchronized void onCreateFilesCancel() {

		// Rolls back the folder of the current mode to the one before the cancelled navigation.
		if (mPrevDirPath != null) {
			switch (getMode()) {
			case MODE_NORMAL:
				mDirPath = mPrevDirPath;
				break;

			case MODE_ZIP:
				mZipDirPath = mPrevDirPath;
				break;

			default:
				break;
			}
		}

		Log.d(TAG, "onCreateFilesCancel() mode=" + getMode());
		Log.d(TAG, "mDirPath=" + mDirPath);
		Log.d(TAG, "mZipDirPath=" + mZipDirPath);
	}

	/**
	 * Each resource name is turned into its string. If the name is not found, the raw name such as
	 * please_wait_for is shown.
	 */
	private void createProgressDialog() {
		/* プログレスダイアログ表示 */
		String title = STR_R_STRING_PLEASE_WAIT_FOR;
		String message = STR_R_STRING_BEING_PROCESSED;
		mDialog = new ProgressDialog(this);

		int resId = BaseUtil.getStringIdentifier(this, title);
		if ( resId != 0 ) {
			title = getString(resId);
		}
		mDialog.setTitle(title);

		resId = BaseUtil.getStringIdentifier(this, message);
		if ( resId != 0 ) {
			message = getString(resId);
		}
		mDialog.setMessage(message);
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean bRet = false;

				// Back and search keys are consumed while a task runs, so the dialog can only be
				// closed with its Cancel button.
				if ((KeyEvent.KEYCODE_SEARCH == keyCode)
						|| (KeyEvent.KEYCODE_BACK == keyCode)) {
					// 非同期処理中の場合は、ダイアログが消せないようにする.
					if (mIsProcAsyncTask) {
						bRet = true;
					}
				}

				return bRet;
			}
		});
		mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG, "mDialog#onClick() which=" + which);
						dialog.cancel();

						// mIsCancel is set before onCancel, so the worker loops see it and stop
						// early.
						mIsCancel = true;
						onCancel(true);
					}
				});

		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
	}

	private void destoryProgressDialog() {
		// Acts only on a dialog that is showing, and then drops the reference.
		if ((mDialog != null) && mDialog.isShowing()) {
			try {
				mDialog.setOnKeyListener(null);
				mDialog.dismiss();
				mDialog = null;
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Created as the activity is constructed on the main thread, so it handles messages on the
	 * main looper.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// While paused, each message is kept and handled by onResume.
			if (mIsPause) {
				Log.w(TAG, "Worning!! Recv Message in Pausing. msg.what"
						+ "=" + msg.what);
				// The looper recycles a message after dispatch, so a copy is stored instead of msg
				// itself.
				mPausedMessages.add(Message.obtain(msg));
				return;
			}

			switch (msg.what) {
			case MSG_UNZIP_PROCESS_COMPLETE:
				destoryProgressDialog();
				BaseUtil.RET_STATUS result = (BaseUtil.RET_STATUS) msg.obj;
				onUnzipProcessComplete(result);
				break;

			case MSG_UNZIP_PROCESS_CANCEL:
				destoryProgressDialog();
				break;

			case MSG_CREATE_FILES_COMPLETE:
				destoryProgressDialog();
				SimpleAdapter adapter = (SimpleAdapter) msg.obj;
				onCreateFilesComplete(adapter);
				break;

			case MSG_CREATE_FILES_CANCEL:
				destoryProgressDialog();
				onCreateFilesCancel();
				break;

			default:
				Log.d(TAG, "Recv Message is UNKNOWN.");
				break;
			}
		}
	};

	// Handles the messages kept while paused: the unzip results, or all the others.
	private void handlePausedMessages(boolean unzip) {
		// Each message is removed before it is dispatched. mIsPause is already false, so
		// handleMessage processes it instead of keeping it again.
		for (Iterator<Message> it = mPausedMessages.iterator(); it.hasNext();) {
			Message msg = it.next();
			// unzip=false handles codes 1 to 3, and unzip=true handles only
			// MSG_UNZIP_PROCESS_COMPLETE, code 0.
			if ((msg.what == MSG_UNZIP_PROCESS_COMPLETE) == unzip) {
				it.remove();
				mHandler.handleMessage(msg);
			}
		}
	}

	private File createContentFile(Uri resolveUri, String mime) {
		// Builds the target path filesDir/content plus an extension from the MIME type. For
		// example, a CSV MIME type gives content.csv. An unsupported type returns null before
		// anything is copied.
		StringBuilder sb = new StringBuilder(512);

		sb.append(this.getFilesDir());
		sb.append("/");
		sb.append("content");

		BaseUtil.FILE_TYPE fileType = BaseUtil.MimeToFileType.GetInstance()
				.getFileType(mime);

		switch (fileType) {
		case E_CSV_FILE:
			sb.append(".csv");
			break;

		case E_HTML_FILE:
			sb.append(".html");
			break;

		case E_TEXT_FILE:
			sb.append(".txt");
			break;

		default:
			return null;
		}

		String filePath = sb.toString();
		File newFile = new File(filePath);
		InputStream in = null;
		FileOutputStream fos = null;

		try {
			in = getContentResolver().openInputStream(resolveUri);
			// openFileOutput writes into getFilesDir under this name, the same path as newFile.
			// MODE_PRIVATE overwrites any earlier copy.
			fos = openFileOutput(newFile.getName(), Context.MODE_PRIVATE);

			byte[] buffer = null;
			while (true) {
				buffer = new byte[1024];
				// read returns -1 at end of stream, and size <= 0 ends the copy.
				int size = in.read(buffer);
				if (size <= 0) {
					break;
				}

				fos.write(buffer, 0, size);
			}

			fos.flush();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			newFile = null;
		} catch (IOException e) {
			e.printStackTrace();
			newFile = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// A copy that failed yields null, like an unsupported type.
		return newFile;
	}

	/**
	 * The subclass supplies the preferences screen intent. A null result makes the menu item do
	 * nothing.
	 */
	protected abstract Intent getPreferenceActivityIntent(UtilPkgManager pkgMgr);


	/* string
	 * 定数リソース:  R.string値定義
	 */
	protected static final String STR_R_STRING_PLEASE_WAIT_FOR = "please_wait_for";
	/**
	 * Names of string resources, resolved at run time with BaseUtil.getStringIdentifier.
	 */
	protected static final String STR_R_STRING_CAN_NOT_BE_OPENED_FILE = "can_not_be_opened_file";
	protected static final String STR_R_STRING_DLG_TITLE_MYROOT = "dlg_title_myroot";
	protected static final String STR_R_STRING_YES = "yes";
	protected static final String STR_R_STRING_NO = "no";
	protected static final String STR_R_STRING_NOT_SUPPORT_FILE = "not_support_file";
	protected static final String STR_R_STRING_DLG_MSG_MYROOT_SET = "dlg_msg_myroot_set";
	protected static final String STR_R_STRING_DLG_MSG_MYROOT_REMOVE = "dlg_msg_myroot_remove";
	protected static final String STR_R_STRING_FILE_DOES_NOT_EXIST = "file_does_not_exist";
	protected static final String STR_R_STRING_BEING_PROCESSED = "being_processed";
	protected static final String STR_R_STRING_CANCEL_PROCESS = "cancel_process";

}
