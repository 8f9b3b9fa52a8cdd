/*
 * Extracts entries of a zip archive on external storage into a folder under the app cache
 * directory, either every entry through open(READ) or one named entry through generateSingleFile.
 * Both paths go through deploymentToLocal, which first creates the cache folder named after the
 * key file (makeCacheDir, kept in mCacheDir) and then runs createCacheFile, which builds parent
 * folders and copies the entry's bytes. mCacheDir is only set by that first extraction, so
 * getCacheDir and searchTargetFile give null before it. Each extraction loop checks the supplied
 * async task before each entry and stops when it is cancelled.
 */
package jp.ne.obnonia.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class UtilZip extends BaseUtil {

	/**
	 * 
	 * Constants
	 * 
	 */

	// debug tag
	private static final String TAG = "UtilZip";

	// zip extension
	private static final String ZIP_FILE_EXT = ".zip";

	/**
	 * 
	 * static methods
	 * 
	 */

	public static boolean isZipFile(File file) {
		// Delegates to the string form, so only the path's suffix is checked.
		return isZipFile(file.getPath());
	}

	public static boolean isZipFile(String file) {
		// The suffix is compared case-insensitively ("A.ZIP" matches), and the file's contents are
		// never inspected.
		return (file.toLowerCase(Locale.ENGLISH).endsWith(ZIP_FILE_EXT));
	}

	/**
	 * Returns the path prefix up to the first segment ending in ".zip": for
	 * "/sdcard/b.zip/dir/c.txt" the segments "sdcard" and "b.zip" give "/sdcard/b.zip". It returns
	 * null when ".zip" is absent, or when no segment ends with it, as in "/x.zipper/a".
	 */
	public static String getZipFileName(File srcFile) {
		String zipFileName = null;
		if (srcFile.getPath().toLowerCase(Locale.ENGLISH).contains(ZIP_FILE_EXT) == true) {
			String[] parts = srcFile.getPath().split("/");
			StringBuilder sb = new StringBuilder(512);
			for (String value : parts) {
				// Empty segments from a leading or doubled slash are skipped, so the result uses
				// single slashes and always starts with "/", even for a relative path.
				if (value.length() == 0)
					continue;
				sb.append("/");
				sb.append(value);
				if (isZipFile(sb.toString()) == true) {
					zipFileName = sb.toString();
					break;
				}
			}
		} else
			Log.e(TAG, "getZipFileName() not zip format!! file=" + srcFile.getPath());
		return zipFileName;
	}

	/**
	 * 
	 * Instance variables
	 * 
	 */

	private STORE_MODE mStoreMode;
	/**
	 * Null until makeCacheDir succeeds, then fixed for the life of the object.
	 */
	private File mCacheDir;

	// キャンセル確認用
	private IfsAsyncTask mIfsAsyncTask;

	/**
	 * 
	 * Instance methods
	 * 
	 */

	/**
	 * constructor
	 * 
	 * @param context
	 *            アプリケーションコンテクスト
	 * @param tag
	 *            未使用
	 * @param storeMode
	 *            データ保存先指定 SD_CARD or DATA_FILES
	 * @param key
	 *            zipファイル指定
	 * @param ifsAsyncTask
	 *            アプリケーションのAsyncTaskのインスタンス
	 */
	public UtilZip(Context context,
				   String tag,
				   STORE_MODE storeMode,
				   String key, IfsAsyncTask ifsAsyncTask) {
		// The tag argument is not used; the class TAG is passed to the base class instead.
		super(TAG, context, new ContextWrapper(context), key, false);
		mStoreMode = storeMode;
		mCacheDir = null;
		mIfsAsyncTask = ifsAsyncTask;
	}

	public File searchTargetFile(String target) {
		File file = null;
		if (getCacheDir() == null) {
			Log.e(TAG, "searchTargetFile() mCacheDir is null.");
			return null;
		} else {
			// The text after the first occurrence of the cache folder's name is appended to the
			// cache path. For cache "/c/b.zip" and target "/sdcard/b.zip/dir/a.txt", "/dir/a.txt"
			// is appended, and File collapses the doubled slash to "/c/b.zip/dir/a.txt".
			String BaseKey = getCacheDir().getName();
			int offSet = target.indexOf(BaseKey);
			offSet += BaseKey.length();
			String append = target.substring(offSet);
			StringBuffer sb = new StringBuffer();
			sb.append(getCacheDir().getPath());
			sb.append("/");
			sb.append(append);
			file = new File(sb.toString());
		}
		return file;
	}

	public File getCacheDir() {
		return mCacheDir;
	}

	/**
	 * zipファイルを開きます。<br>
	 * STORE_MODEがDATA_FILESの場合は解凍しません。
	 */
	public RET_STATUS open(String fname, IO_MODE mode) {
		// Only READ with SD_CARD does any work: it extracts every entry and returns that status
		// (ERROR, CANCEL or SUCCESS). READ with DATA_FILES and any WRITE return NOT_SUPPORT, and
		// an IOException during extraction becomes ERROR.
		Log.d(mTAG, "open() path=" + fname + " mode=" + mode);
		RET_STATUS status = RET_STATUS.SUCCESS;
		try {
			switch (mode) {
				case READ:
					switch (mStoreMode) {
						case SD_CARD:
							status = readFromSdCard(fname);
							if(status != RET_STATUS.SUCCESS){
								return status;
							}
							break;
						case DATA_FILES:
							Log.w(mTAG, " not support!");
							return  RET_STATUS.NOT_SUPPORT;

						// Any other store mode falls through and returns SUCCESS without
						// extracting anything.
						default:
							break;
					}
					break;
				case WRITE:
					switch (mStoreMode) {
						default:
							Log.w(mTAG, " not support!");
							return RET_STATUS.NOT_SUPPORT;
					}
				default:
					Log.e(mTAG, "open() Error!! not support. mode=" + mode);
					status = RET_STATUS.NOT_SUPPORT;
					return status;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			status = RET_STATUS.ERROR;
		} catch (IOException e) {
			e.printStackTrace();
			status = RET_STATUS.ERROR;
		}
		return status;
	}

	public File generateSingleFile(String fname) {
		// Returns null for non-SD_CARD modes, a path with no zip segment, an entry that is missing
		// or fails, a cancel, or an I/O error.
		Log.d(mTAG, "openReadSingle() fname=" + fname);
		File file = null;
		try {
			switch (mStoreMode) {
				case SD_CARD:
					String zipFname = getZipFileName(new File(fname));
					if (zipFname == null) {
						Log.e(TAG, "generateSingleFile() Error!! getZipFileName() return null.");
						break;
					}
					// For "/sdcard/b.zip/dir/a.txt" this gives zip "/sdcard/b.zip" and entry
					// "dir/a.txt". The entry name must match the name stored in the archive
					// exactly.
					String targetFname = fname.replace(zipFname.concat("/"), "");
					file = genSingleFileFromSdCard(zipFname, targetFname);
					break;
				case DATA_FILES:
					Log.w(mTAG, " not support!");

					break;
				default:
					break;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}


	/**
	 * generateSingleFile()のZipVer
	 *
	 * @param zipFname    Zipファイル名
	 * @param targetFname Zip内に含まれるファイル名
	 * @return 存在しない場合はnullが返る
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private File genSingleFileFromSdCard(String zipFname, String targetFname)
			throws IOException {
		// Entries are scanned in archive order. The first entry that matches by name and extracts
		// successfully is returned. If a match fails to extract, the scan moves on to the next
		// entry, and a cancel ends the scan with null.
		Log.i(TAG, " genSingleFileFromSdCard() zipFname=" + zipFname + " targetFname=" + targetFname);
		File file = null;
		if (zipFname == null || targetFname == null) {
			Log.e(TAG, "genSingleFileFromSdCard() Error!! zipFname or targetFname is null.");
			return file;
		}
		File zipFile = new File(zipFname);
		// Entry names are decoded as UTF-8.
		ZipFile zip = new ZipFile(zipFile, "UTF-8");
		ZipEntry entry;
		Enumeration<ZipEntry> zipEnum = zip.getEntries();
		while (zipEnum.hasMoreElements()) {
			// Cancelか調べる
			if (mIfsAsyncTask.isCancelled()) {
				Log.d(TAG, "genSingleFileFromSdCard() Accept Cancel!!");
				break;
			}
			entry = zipEnum.nextElement();
			if (entry.getName().equals(targetFname) == false)
				continue;
			RET_STATUS result = deploymentToLocal(zip, entry);
			if (result != RET_STATUS.SUCCESS)
				continue;
			StringBuilder sb = new StringBuilder(256);
			// Non-null here, because deploymentToLocal only succeeds after makeCacheDir has set
			// mCacheDir.
			sb.append(getCacheDir());
			sb.append("/");
			sb.append(targetFname);
			file = new File(sb.toString());
			break;
		}
		zip.close();
		return file;
	}

	/**
	 * キャッシュ格納ディレクトリ(KEY付き)を作成
	 *
	 * @return
	 */
	private RET_STATUS makeCacheDir() {
		// Calling it again does nothing once mCacheDir is set. mCacheDir is assigned only on
		// success, so a failed mkdir is retried on the next extraction. mkdir creates a single
		// level, so the app cache directory must already exist.
		RET_STATUS status = RET_STATUS.SUCCESS;
		if (mCacheDir != null)
			return status;
		File zipFile = getKeyFile();
		// With key file ".../b.zip" the folder is "<app cache>/b.zip".
		File cacheDir = new File(mWrapper.getCacheDir() + "/" + zipFile.getName());
		if (cacheDir.exists() != true)
			if (cacheDir.mkdir() != true) {
				status = RET_STATUS.ERROR;
				Log.e(TAG, "makeCacheDir() Error!! Can't make directory = " + cacheDir.getPath());
				return status;
			}
		mCacheDir = cacheDir;
		return status;
	}

	/**
	 * キャッシュ対象ファイルが存在するディレクトリを作成する。
	 * 
	 * @param baseDir
	 *            mCacheDir
	 * @param srcFile
	 *            キャッシュ対象ファイル
	 * @return
	 */
	private RET_STATUS directoryRecursivelyCreated(File baseDir, File srcFile) {
		// Creates the parent folders below baseDir one level at a time. For base "/c/b.zip" and
		// src "/c/b.zip/d1/d2/a.txt", stripping the base gives the segments "", "d1", "d2",
		// "a.txt". The empty one resolves to the base itself, d1 and d2 are created, and the loop
		// stops at "a.txt".
		RET_STATUS status = RET_STATUS.SUCCESS;
		// すでに作成されている場合
		if (srcFile.exists() == true)
			return status;
		String fileName = srcFile.getName();
		String[] parts = srcFile.getPath().replace(baseDir.getPath(), "").split("/");
		StringBuilder sb = new StringBuilder(512);
		String curDir = baseDir.getPath();
		for (String value : parts) {
			// 最下層まで作成済みの場合
			if (fileName.equals(value))
				break;
			sb.setLength(0);
			sb.append(curDir);
			sb.append("/");
			sb.append(value);
			File file = new File(sb.toString());
			// Existing folders are reused, and the first mkdir failure stops the walk with ERROR.
			if ((file.exists() == false) && (file.mkdir() == false)) {
				Log.e(TAG, "Error!! mkdir() name=" + file.getPath());
				status = RET_STATUS.ERROR;
				break;
			}
			curDir = file.getPath();
		}
		return status;
	}

	/**
	 * 対象Entryを解凍して書き込む
	 * 
	 * @param baseDir
	 *            mCacheDir
	 * @param zip
	 * @param entry
	 * @return
	 */
	private RET_STATUS createCacheFile(File baseDir,
			ZipFile zip, ZipEntry entry) {
		RET_STATUS status = RET_STATUS.SUCCESS;
		StringBuilder sb = new StringBuilder(256);
		sb.append(baseDir.getPath());
		sb.append("/");
		sb.append(entry.getName());
		File realFile = new File(sb.toString());
		// キャッシュディレクトリ外への書き込みを拒否
		try {
			// The trailing separator stops a sibling such as "/c/b.zip2/x" from passing as a
			// prefix match of "/c/b.zip". It also rejects names like "../x", and any name that
			// resolves to baseDir itself.
			if (!realFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
				Log.e(TAG, "Error!! createCacheFile() outside of cache dir. name=" + entry.getName());
				return RET_STATUS.ERROR;
			}
		} catch (IOException e) {
			Log.e(mTAG, " Error!! e=" + e);
			return RET_STATUS.ERROR;
		}
		if (directoryRecursivelyCreated(baseDir, realFile) != RET_STATUS.SUCCESS) {
			Log.e(TAG, "Error!! createCacheFile() name="
					+ realFile.getPath());
			status = RET_STATUS.ERROR;
		} else if (realFile.exists() == true) {
			Log.d(TAG, " file is exists. realFile=" + realFile.getPath());
		} else if (entry.isDirectory()) {
			// A folder entry such as "docs/" becomes a folder, so the entries under it can be
			// written.
			if (realFile.mkdir() == false) {
				Log.e(TAG, "Error!! mkdir() name=" + realFile.getPath());
				status = RET_STATUS.ERROR;
			}
		} else
			try {
				BufferedOutputStream out = new BufferedOutputStream(
						new FileOutputStream(realFile));
				byte[] buffer = new byte[1024];
				int len;
				InputStream is = zip.getInputStream(entry);
				// The entry is copied in 1024-byte chunks until read returns -1.
				while ((len = is.read(buffer)) != -1)
					out.write(buffer, 0, len);
				out.close();
				is.close();
			} catch (FileNotFoundException e) {
				Log.e(mTAG, " Error!! e=" + e);
				e.printStackTrace();
				status = RET_STATUS.ERROR;
			} catch (IOException e) {
				Log.e(mTAG, " Error!! e=" + e);
				e.printStackTrace();
				status = RET_STATUS.ERROR;
			}
		return status;
	}

	/**
	 * 展開処理
	 * 
	 * @param zip
	 * @param entry
	 * @return
	 * 
	 * <pre>
	 * 処理概要
	 * キャッシュ格納ディレクトリ(KEY付き)を作成
	 *   キャッシュ対象ファイルが存在するディレクトリを作成する。
	 *   対象Entryを解凍して書き込む
	 */
	private RET_STATUS deploymentToLocal(ZipFile zip, ZipEntry entry) {
		// makeCacheDir must run first, because createCacheFile writes under mCacheDir, which is
		// only set there.
		RET_STATUS status = RET_STATUS.SUCCESS;
		if (makeCacheDir() != RET_STATUS.SUCCESS) {
			Log.e(TAG, "deploymentToLocal() Error!! makeCacheDir");
			status = RET_STATUS.ERROR;
		} else if (createCacheFile(mCacheDir, zip, entry) != RET_STATUS.SUCCESS) {
			Log.e(TAG, "deploymentToLocal() Error!! createCacheFile");
			status = RET_STATUS.ERROR;
		}
		return status;
	}

	/**
	 * zipファイルの全エントリを展開する。
	 * 
	 * @param fname
	 *            zipファイル名
	 * @return
	 * @throws IOException
	 */
	private RET_STATUS readFromSdCard(String fname) throws IOException {
		// Extracts every entry in archive order and stops at the first one that fails, returning
		// its status. Files already extracted are left in the cache.
		RET_STATUS status = RET_STATUS.SUCCESS;
		if (fname == null) {
			Log.e(TAG, "readFromSdCard() Error!! fname is null.");
			status = RET_STATUS.ERROR;
			return status;
		}
		File zipFile = new File(fname);
		ZipFile zip;
		try {
			// A RuntimeException from the constructor is caught as well as an IOException, and
			// both return ERROR.
			zip = new ZipFile(zipFile, "UTF-8");
		} catch (RuntimeException e) {
			Log.e(TAG, "readFromSdCard() Error!! new ZipFile file=" + zipFile.getPath());
			e.printStackTrace();
			return RET_STATUS.ERROR;
		} catch (IOException e) {
			Log.e(TAG, "readFromSdCard() Error!! new ZipFile file=" + zipFile.getPath());
			e.printStackTrace();
			return RET_STATUS.ERROR;
		}
		ZipEntry entry;
		Enumeration<ZipEntry> zipEnum = zip.getEntries();
		boolean isExist = false;
		while (zipEnum.hasMoreElements()) {
			// Cancelか調べる
			if (mIfsAsyncTask.isCancelled()) {
				Log.d(TAG, "readFromSdCard() Accept Cancel!!");
				zip.close();
				return RET_STATUS.CANCEL;
			}
			// Set only once an entry is reached, so an archive with no entries returns ERROR
			// instead of SUCCESS.
			isExist = true;
			// 対象Entryの取得
			entry = zipEnum.nextElement();
			status = deploymentToLocal(zip, entry);
			if (status != RET_STATUS.SUCCESS) {
				zip.close();
				return status;
			}
		}
		zip.close();
		if (isExist == false) {
			Log.e(TAG, " Error!! entry is empty.");
			status = RET_STATUS.ERROR;
			return status;
		}
		return status;
	}
}
