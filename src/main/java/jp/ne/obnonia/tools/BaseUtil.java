/*
 * Holds the common status, mode and file-type enums, the per-instance state set once by the
 * constructor, and static file and preference helpers for the utility classes. A file's type is
 * found in two steps. getFileType(File) returns E_DIR for a folder. Otherwise the name's extension
 * is mapped to a MIME type through EXT_MIME, and that MIME type is mapped to a FILE_TYPE through
 * MimeToFileType. Every setting goes into the one private preferences file, and the key string
 * alone tells instance, app-wide and per-path values apart.
 */
package jp.ne.obnonia.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 各ユーティリティの基底クラス
 * 		共通の列挙型、設定値の保存、ファイル関連の補助処理を提供
 */
public class BaseUtil {
	private static final String TAG = "BaseUtil";

	// Preferenceファイル名(キーにはパスも使うため、ファイル名は固定)
	private static final String PREFS_NAME = "BaseUtil";

	// 共通設定値の未保存時の値
	private static final int COMMON_PREFERENCES_DEFAULT = -1;

	/**
	 * enum系
	 */
	public enum RET_STATUS {
		SUCCESS,
		ERROR,
		CANCEL,
		NOT_SUPPORT,
	}

	public enum IO_MODE {
		READ,
		WRITE,
		UNKNOWN,
	}

	public enum STORE_MODE {
		SD_CARD,
		DATA_FILES,
	}

	public enum FILE_TYPE {
		E_DIR,
		E_CSV_FILE,
		E_HTML_FILE,
		E_TEXT_FILE,
		E_IMAGE_FILE,
		E_ZIP_FILE,
		E_UNKNOWN_FILE,
	}

	/**
	 * MIMEタイプからファイルタイプへの変換
	 */
	public static class MimeToFileType {
		private static final MimeToFileType INSTANCE = new MimeToFileType();

		private final Map<String, FILE_TYPE> mMap = new HashMap<String, FILE_TYPE>();

		private MimeToFileType() {
			mMap.put("text/plain", FILE_TYPE.E_TEXT_FILE);
			mMap.put("text/csv", FILE_TYPE.E_CSV_FILE);
			mMap.put("text/comma-separated-values", FILE_TYPE.E_CSV_FILE);
			mMap.put("text/html", FILE_TYPE.E_HTML_FILE);
			mMap.put("application/zip", FILE_TYPE.E_ZIP_FILE);
		}

		public static MimeToFileType GetInstance() {
			return INSTANCE;
		}

		/**
		 * The image/ prefix is tested before the table, so any image subtype, even one not listed,
		 * gives E_IMAGE_FILE. Other lookups are exact and case-sensitive, so text/CSV gives
		 * E_UNKNOWN_FILE.
		 */
		public FILE_TYPE getFileType(String mime) {
			if (mime == null) {
				return FILE_TYPE.E_UNKNOWN_FILE;
			}
			if (mime.startsWith("image/")) {
				return FILE_TYPE.E_IMAGE_FILE;
			}
			FILE_TYPE type = mMap.get(mime);
			return (type == null) ? FILE_TYPE.E_UNKNOWN_FILE : type;
		}
	}

	// 拡張子とMIMEタイプの対応
	private static final Map<String, String> EXT_MIME = new HashMap<String, String>();
	static {
		// Keys are lower case only, because getMimeType lowers the extension before the lookup.
		// Every value here is one that MimeToFileType recognises.
		EXT_MIME.put("txt", "text/plain");
		EXT_MIME.put("csv", "text/csv");
		EXT_MIME.put("htm", "text/html");
		EXT_MIME.put("html", "text/html");
		EXT_MIME.put("jpg", "image/jpeg");
		EXT_MIME.put("jpeg", "image/jpeg");
		EXT_MIME.put("png", "image/png");
		EXT_MIME.put("gif", "image/gif");
		EXT_MIME.put("bmp", "image/bmp");
		EXT_MIME.put("webp", "image/webp");
		EXT_MIME.put("zip", "application/zip");
	}

	// Members
	protected String mTAG;
	protected Context mContext;
	protected ContextWrapper mWrapper;
	protected String mKey;
	protected boolean mDebugMode;

	/**
	 * コンストラクタ
	 */
	public BaseUtil(String tag, Context context, ContextWrapper wrapper, String key, boolean debugMode) {
		mTAG = tag;
		mContext = context;
		mWrapper = wrapper;
		mKey = key;
		mDebugMode = debugMode;
	}

	/**
	 * キーをファイルとして取得
	 */
	public File getKeyFile() {
		return new File(mKey);
	}

	/**
	 * SDカード上の自アプリ用ディレクトリ
	 */
	public String getMyAccessDirectory() {
		return getSdCardDirectory() + "/" + mContext.getPackageName();
	}

	public RET_STATUS makeMyAccessDirectory() {
		File dir = new File(getMyAccessDirectory());
		// isDirectory short-circuits, so mkdirs runs only when the folder is missing. A plain file
		// already at that path makes both calls false and gives ERROR.
		if (dir.isDirectory() || dir.mkdirs()) {
			return RET_STATUS.SUCCESS;
		}
		Log.e(TAG, "makeMyAccessDirectory() Error!! dir=" + dir.getPath());
		return RET_STATUS.ERROR;
	}

	/**
	 * インスタンスのキー毎の設定値
	 */
	public void savePreferences(String key, int value) {
		// mKey and a slash prefix the name, so instances with different keys keep separate values
		// in the shared file. commit writes before returning. An unsaved value later loads as 0,
		// not the -1 of the common settings.
		getPreferences(mContext).edit().putInt(mKey + "/" + key, value).commit();
	}

	public int loadIntPreferences(String key) {
		return getPreferences(mContext).getInt(mKey + "/" + key, 0);
	}

	/**
	 * アプリ共通の設定値(未保存時は-1)
	 */
	public void saveCommonPreferences(String key, int value) {
		getPreferences(mContext).edit().putInt(key, value).commit();
	}

	public int loadCommonPreferences(String key) {
		return getPreferences(mContext).getInt(key, COMMON_PREFERENCES_DEFAULT);
	}

	/**
	 * ファイルパス毎の設定値
	 */
	public static void savePreference(String path, String key, String value, Context context) {
		getPreferences(context).edit().putString(path + "/" + key, value).commit();
	}

	public static String loadPreference(String path, String key, String def, Context context) {
		return getPreferences(context).getString(path + "/" + key, def);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 文字列リソースのID(無い場合は0)
	 */
	public static int getStringIdentifier(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	public static FILE_TYPE getFileType(File file) {
		if (file == null) {
			return FILE_TYPE.E_UNKNOWN_FILE;
		}
		// The folder test comes first, so a folder named dir.txt is E_DIR. Any other path, even
		// one that does not exist, is typed by its name alone.
		if (file.isDirectory()) {
			return FILE_TYPE.E_DIR;
		}
		return MimeToFileType.GetInstance().getFileType(getMimeType(file.getName()));
	}

	public static String getMimeType(Uri uri) {
		return getMimeType(uri.getLastPathSegment());
	}

	// 拡張子(大文字小文字を区別しない)からMIMEタイプを取得(不明な場合はnull)
	private static String getMimeType(String name) {
		// A name with no dot, such as txt, has no extension and gives null. A trailing dot leaves
		// an empty extension, which is not in the table, so it also gives null.
		if ((name == null) || (name.lastIndexOf('.') < 0)) {
			return null;
		}
		// The text after the last dot is lower-cased in the English locale, so the device locale
		// cannot change the letters: a.tar.ZIP gives zip.
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
		return EXT_MIME.get(ext);
	}

	/**
	 * ディレクトリ内のファイルのフルパスを名前順に取得
	 */
	public static void getFileNameArray(List<String> fnameArray, File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			Log.e(TAG, "getFileNameArray() Error!! can not list. dir=" + dir.getPath());
			return;
		}
		// Files are ordered by comparing full paths as strings, so upper-case names sort before
		// lower-case ones. The results are appended to the caller's list without clearing it.
		Arrays.sort(files);
		for (File file : files) {
			fnameArray.add(file.getPath());
		}
	}

	public static String getFileSize(File file) {
		final String[] units = { "B", "KB", "MB", "GB" };
		final long length = file.length();
		double size = length;
		int unit = 0;
		// Divides by 1024 until the size is below 1024 or the unit is GB: 1536 gives 1.5KB, and 5
		// × 1024⁴ stays at 5120.0GB.
		while ((size >= 1024) && (unit < units.length - 1)) {
			size /= 1024;
			unit++;
		}
		// Below 1024 the exact byte count is printed with no decimal, as 1B.
		return (unit == 0) ? length + units[0] : String.format(Locale.US, "%.1f%s", size, units[unit]);
	}

	public static String getFileTime(File file) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date(file.lastModified()));
	}

	public static String getSdCardDirectory() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static boolean isRootPath(File file) {
		// getParent is null for the root and also for a bare relative name such as a.
		return file.getParent() == null;
	}

	/**
	 * キャッシュディレクトリの中身を全て削除
	 */
	public static void deleteAllCacheDir(Context context) {
		File[] files = context.getCacheDir().listFiles();
		if (files != null) {
			for (File file : files) {
				deleteRecursive(file);
			}
		}
	}

	private static void deleteRecursive(File file) {
		// Children are deleted first because a folder can only be removed once it is empty. A
		// plain file lists as null and is deleted directly. A failed delete is only logged, and
		// the walk goes on.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		if (!file.delete()) {
			Log.w(TAG, "deleteRecursive() delete failed. file=" + file.getPath());
		}
	}

	/**
	 * URLデコード('+'はそのまま残す)
	 */
	public static String getDecodeURL(String url, String encoding) {
		try {
			// Each + is escaped as %2B before decoding, so it stays a literal plus and does not
			// become a space: a+b%20c decodes to a+b c. If the encoding is unsupported, the input
			// comes back undecoded.
			return URLDecoder.decode(url.replace("+", "%2B"), encoding);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "getDecodeURL() Error!! e=" + e);
			return url;
		}
	}
}
