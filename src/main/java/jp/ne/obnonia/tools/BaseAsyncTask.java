/*
 * Converts a file to HTML on a background thread and hands the result to the viewer activity.
 * doInBackground takes the first file and passes it to createLocalHtmlUri, which calls subclass
 * hooks in this order: openFile, getSrcFileSize, writeHtmlBegin, then readFile and writeHtmlData
 * repeated, then closeFile and writeHtmlEnd. In the NORMAL state only, a horizontal progress
 * dialog shows values sent through notifyProgress, and its keys and button cancel the task. When
 * the work ends the dialog is dismissed, and onPostExecute passes the Uri, or null on failure, to
 * the activity.
 */
package jp.ne.obnonia.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;

/**
 * 非同期処理クラス
 */
public abstract class BaseAsyncTask extends AsyncTask<File, Integer, Uri> implements DialogInterface.OnCancelListener,
																						IfsAsyncTask
{
	// Members
	private static final String TAG = "BaseAsyncTask";

	/**
	 * Fixed 0 to 100 scale for the dialog, exposed by getMaxProgressValue; notifyProgress ignores
	 * its max argument, so reported values are shown against this scale as they are.
	 */
	private static final int MAX_PROGRESS_VALUE = 100;

	// Bundle key
	protected static final String BUNDLE_KEY_RECORD = "record";

	// file
	protected static final String COMPLETE_HTML_FILE_NAME = "complete.html";

	// UI
	protected IfsViewerActivity mIfsActivity; // インタフェース

	// Dialog
	private ProgressDialog mDialog;

	// Member variables
	protected UtilHtml.HTML_STATE mHtmlState;
	protected Context mContext;


	/**
	 * コンストラクタ
	 */
	public BaseAsyncTask(Context context,
							 IfsViewerActivity _ifs_activity,
							 UtilHtml.HTML_STATE html_state)
	{
		Log.d(TAG, "BaseAsyncTask()");

		// Activityのインタフェース
		mContext = context;
		mIfsActivity = _ifs_activity;
		// The state decides whether onPreExecute shows a dialog and whether createLocalHtmlUri
		// stops after 20 records.
		mHtmlState = html_state;
	}


	/**
	 * IfsAsyncTaskインタフェースで継承したメソッド
	 */
    /**
     * キャンセル
     */
	@Override
	public void onCancel(boolean mayInterruptIfRunning)
	{
		Log.d(TAG, "Dialog onCancell()... calling cancel(true)");
		// Cancels with interruption, but the read loop only checks isCancelled after each readFile
		// returns.
		this.cancel(true);
	}

	/**
	 * 進捗状況通知
	 */
	@Override
	public void notifyProgress(int max_progress, int progress)
	{
		// readFile receives this task as its IfsAsyncTask, so it can report progress here;
		// publishProgress passes the value to onProgressUpdate on the UI thread.
		this.publishProgress(progress);
	}

	/**
	 * 進捗の最大値取得
	 */
	@Override
	public int getMaxProgressValue()
	{
		return MAX_PROGRESS_VALUE;
	}

	/**
	 * DialogInterface.OnCancelListener インタフェースの実装
	 */
    /**
     * キャンセル
     */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		Log.d(TAG, "Dialog onCancell()... calling cancel(true)");
		this.cancel(true);
	}


	/**
	 * AsyncTaskから継承したメソッド
	 */
    /**
     * バックグランド処理 本体
     */
	@Override
	protected Uri doInBackground(File... inputFilePaths)
	{
		Uri uri = null;
		try {
			// Only the first file is converted and any further arguments are ignored;
			// OutOfMemoryError is not an Exception, so it needs its own catch, and both catches
			// leave uri null.
			uri = createLocalHtmlUri(inputFilePaths[0]);
		} catch (java.lang.OutOfMemoryError e) {
			Log.e(TAG, "doInBackground() Error!! createLocalHtmlUri() e=" + e);
			e.printStackTrace();
			System.gc();
		} catch (Exception e) {
			Log.e(TAG, "doInBackground() Error!! createLocalHtmlUri() e=" + e);
			e.printStackTrace();
			System.gc();
		}
		return uri;
	}

    /**
     * キャンセルによるバックグランド処理終了後
     */
	@Override
	protected void onCancelled()
	{
		Log.d(TAG, "onCancelled()");

		// After a cancel, AsyncTask calls this method and not onPostExecute, so the dialog must
		// also be dismissed here.
		destroyDialog();
		System.gc();
	}

    /**
     * バックグランド処理終了後
     */
	@Override
	protected void onPostExecute(Uri uri)
	{
		destroyDialog();

		if (mIfsActivity != null) {
			// uri is null when opening or writing failed or when an exception was caught in
			// doInBackground.
			mIfsActivity.onPostExecute(mHtmlState, uri);
		}
		System.gc();
	}

    /**
     * バックグランド処理開始前
     */
	@Override
	protected void onPreExecute()
	{
		// Only NORMAL creates a dialog; in other states mDialog stays null, so onProgressUpdate
		// and destroyDialog do nothing.
		switch(mHtmlState)
		{
			case NORMAL:
				// プログレスダイアログを生成
				mDialog = new ProgressDialog(mContext);
				String title = mContext.getString(BaseUtil.getStringIdentifier(mContext, "please_wait_for"));
				mDialog.setTitle(title);
				String message = mContext.getString(BaseUtil.getStringIdentifier(mContext, "loading_document"));
				mDialog.setMessage(message);

				// プログレスの表示形式を設定（水平型）
				mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

				// プログレスの最大値を設定
				mDialog.setMax(MAX_PROGRESS_VALUE); // 強制100(スタイル：パーセント)
				mDialog.setProgress(0);
				mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						Log.w(TAG, "mDialog#onKey() keyCode=" + keyCode);
						// Back or search cancels the task and asks the activity to finish;
						// returning false leaves the key to the dialog's default handling.
						if((KeyEvent.KEYCODE_SEARCH == keyCode) || (KeyEvent.KEYCODE_BACK == keyCode)) {
							BaseAsyncTask.this.cancel(true);
							if (mIfsActivity != null) {
								mIfsActivity.onActivityFinish();
							}
						}
						return false;
					}
				});

				// Cancelボタン設定
				mDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
										mContext.getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Log.i(TAG, "mDialog#onClick() which=" + which);
						// Closes the dialog, cancels the task and tells the activity about the
						// cancel; the back key finishes the activity at this point instead.
						dialog.cancel();
						BaseAsyncTask.this.cancel(true);

						if (mIfsActivity != null) {
							mIfsActivity.onCancel();
						}
					}
				});
				// Stops a tap outside from closing the dialog while the task keeps running.
				mDialog.setCanceledOnTouchOutside(false);

				// プログレスの表示
				mDialog.show();

				break;

			default:
				break;
		}
	}

    /**
     * プログレスダイアログ表示
     */
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		// スタイル：パーセントで表示
		if (mDialog != null) { mDialog.setProgress(progress[0]); }
	}

    /**
     * プログレスダイアログ破棄
     */
    protected void destroyDialog()
    {
        // A dialog that is no longer showing keeps its reference; an exception from dismiss is
        // swallowed so teardown continues.
        if ((null != mDialog) && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
                mDialog = null;

            } catch (Exception e) {}

        }
    }

    /**
     * ローカルのHTML展開
     */
	protected Uri createLocalHtmlUri(File inFile)
	{
		Uri uri = null;
		// If the task is cancelled before the worker gets here, all file work is skipped and null
		// is returned.
		if (this.isCancelled()) {
			Log.d(TAG, "Cancelled!");

		} else {
			String inputFilePath = inFile.getPath();

			UtilHtml utilHtml = mIfsActivity.createHtmlHdl(inputFilePath);
			utilHtml.setTitle(inputFilePath);

			// open file
			long dataCount = 0;
			long srcFileSize = 0;
			// If the open fails, begin and read are skipped, but closeFile and writeHtmlEnd still
			// run with a count of 0, and result stays non-SUCCESS, so the Uri is null.
			BaseUtil.RET_STATUS result = openFile(mIfsActivity, inputFilePath);
			if (result != BaseUtil.RET_STATUS.SUCCESS) {
				Log.e(TAG, "Error!! Open file. inputFilePath=" + inputFilePath);
			} else {
				// write html begin
				srcFileSize = getSrcFileSize();
				result = writeHtmlBegin(mIfsActivity, utilHtml, srcFileSize);
				if (result == BaseUtil.RET_STATUS.SUCCESS) {
					// read file
					Bundle record;
					// Runs until readFile returns null, the task is cancelled, or a write fails; a
					// record read just before a cancel is dropped and not counted.
					while (true) {
						record = readFile(mIfsActivity, this);

						if (record == null) {
							break;
						} else {
							// 簡単にキャンセル出来るようにブレイクする
							if (this.isCancelled()) {
								Log.d(TAG, "Cancelled!");
								break;
							} else {
								// write html data
								dataCount++;
								result = writeHtmlData(record);
								if (result != BaseUtil.RET_STATUS.SUCCESS) {
									Log.e(TAG, "Error!! writeHtmlData. result=" + result);
									break;
								}
							}

							// NORMAL以外では先頭20件までで打ち切る
							if (mHtmlState != UtilHtml.HTML_STATE.NORMAL) {
								if (dataCount >= 20) {
									break;
								}
							}
						}
					}

				} else {
					Log.e(TAG, "Error!! writeHtmlBegin. result=" + result);
				}
			} // if (result != BaseUtil.RET_STATUS.SUCCESS), openFile

			// close file
			BaseUtil.RET_STATUS retValue = closeFile(mIfsActivity, dataCount);
			if (retValue != BaseUtil.RET_STATUS.SUCCESS) {
				Log.e(TAG, "Error!! closeFile. retValue=" + retValue);
			}

			retValue = writeHtmlEnd(mIfsActivity, dataCount, srcFileSize);
			if (retValue != BaseUtil.RET_STATUS.SUCCESS) {
				Log.e(TAG, "Error!! writeHtmlEnd. retValue=" + retValue);
			}

			// 開いたことを通知
			if (mIfsActivity != null) {
				mIfsActivity.saveOpenFileAttribute(inputFilePath);
			}

			// result holds the last status from openFile, writeHtmlBegin or writeHtmlData, so a
			// loop ended by cancel still yields a Uri for the records written so far.
			uri = (result == BaseUtil.RET_STATUS.SUCCESS)? utilHtml.getUri() : null;
		}

		return uri;
	}

	/**
	 * 抽象メソッド
	 */
	// 非同期処理：ファイルオープン
	protected abstract BaseUtil.RET_STATUS openFile(IfsViewerActivity ifsActivity, String inputFilePath);

	// 非同期処理：ファイルクローズ
	protected abstract BaseUtil.RET_STATUS closeFile(IfsViewerActivity ifsActivity, long record_cnt);

	// ソースファイルサイズ
	protected abstract long getSrcFileSize();

	// 非同期処理：ファイル書き込み開始
	protected abstract BaseUtil.RET_STATUS writeHtmlBegin(IfsViewerActivity ifsActivity,
																 UtilHtml utilHtml,
																 long src_file_size);

	// 非同期処理：ファイル書き込みデータ
	protected abstract BaseUtil.RET_STATUS writeHtmlData(Bundle bundle);

	// 非同期処理：ファイル書き込み終了
	protected abstract BaseUtil.RET_STATUS writeHtmlEnd(IfsViewerActivity ifsActivity,
																 long record_cnt,
																 long src_file_size);

	// 非同期処理：ファイル読み込み
	protected abstract Bundle readFile(IfsViewerActivity ifsActivity, IfsAsyncTask asyncTask);
}
