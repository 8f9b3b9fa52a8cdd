package jp.ne.obnonia.tools;

/**
 * Interface for AsyncTaskクラス
 */
public interface IfsAsyncTask {
	// キャンセル済みか
	boolean isCancelled();

	// 非同期処理キャンセル通知
	void onCancel(boolean mayInterruptIfRunning);

	// 非同期処理時の進捗状況通知
	void notifyProgress(int max_progress, int progress);

	// 非同期処理時の最大進捗状況を取得通知
	int getMaxProgressValue();
}
