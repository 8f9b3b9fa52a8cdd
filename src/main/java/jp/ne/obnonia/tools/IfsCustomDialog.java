package jp.ne.obnonia.tools;

/**
 * インタフェース
 * 		CustomDialogの結果を受け取るためのもの
 */
public interface IfsCustomDialog {
/**
  * 処理内容
  *		CustomDialogのクリックリスナ
 */
void onCustomDialogClick(int buttonId);
}
