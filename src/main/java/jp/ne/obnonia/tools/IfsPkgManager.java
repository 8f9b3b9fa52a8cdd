/*
 * Callbacks for a package manager helper: a readiness notice, and the pressed download dialog
 * button with its entry.
 */
package jp.ne.obnonia.tools;

/**
 * Interface for パッケージマネージャー利用クラス
 */
public interface IfsPkgManager {
	// パッケージマネージャー準備完了
	public void notifyReady();

	public void onClickByDownLoadDlg(int which, UtilPkgManager.MY_PKG_ENTRY myPkgEntry);

}
