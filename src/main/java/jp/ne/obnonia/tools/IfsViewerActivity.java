package jp.ne.obnonia.tools;

import android.net.Uri;

import java.util.Map;

/**
 * Interface for ViewerActivityクラス
 */
public interface IfsViewerActivity {
	// 変数設定
	public void setParam(final Map<String, Object> param);

	// 変数取得
	public Map<String, Object> getParam();

	// 処理が終了したことを通知
	public void onPostExecute(final UtilHtml.HTML_STATE html_state, final Uri uri);

	// 非同期処理時にキャンセル通知
	public void onCancel();

	// アクティビティを終了する
	public void onActivityFinish();

	// 開いたことを通知
	public void saveOpenFileAttribute(final String inputFilePath);

	// Out Of Memory通知
	public void onNotifyOutOfMemory();

	// 非同期処理時のファイルサイズを通知
	void setFileSize(final long file_size);

	// 非同期処理時のデータ数を通知
	void setDataCnt(final long data_size);

	// 非同期処理時の進捗状況通知
	void onProgressChanged(final int progress);

	// デバッグモード取得
	public boolean isDebugMode();

	// HTMLユーティリティ作成
	UtilHtml createHtmlHdl(final String inputFilePath);
}
