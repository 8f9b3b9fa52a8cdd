/*
 * Builds a one-time information dialog and records in preferences, through the BaseUtil base,
 * which notices have been shown. CreateInformationDialog saves the marker value 1 under the enum
 * constant's name as soon as the dialog is built, before it is shown. isFinishInformation compares
 * the stored int with that marker, so callers can skip a notice that was already handled.
 */
package jp.ne.obnonia.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ダイアログ
 * 		カスタマイズしたものを提供
 */
public class CustomDialog extends BaseUtil {

    // Members
	private static final int FINISH_INFORMATION_VALUE = 1;

	// Preferenceキー(information_contents)
	public static final String PRE_KEY_INFO = "InformationDialg";

	/**
	 * enum系
	 */
	public enum INFO_CONTENTS {
		INFO_TEXT_VIEWER_RELEASE,			// リリース告知
		INFO_HTML_VIEWER_RELEASE,
	}

	// Member variables
	private IfsCustomDialog mIfsDialog;


	/**
	 * コンストラクタ
	 */
	public CustomDialog(Context context,
						String tag,
						String readKey,
						IfsCustomDialog ifsDialog)
	{
    	super(tag, context, new ContextWrapper(context), readKey, false);

		// インタフェース
		mIfsDialog = ifsDialog;
	}

	/**
	 * 告知ダイアログ作成
	 */
	public AlertDialog CreateInformationDialog(INFO_CONTENTS infoContents, String message)
	{
		LinearLayout dv = new LinearLayout(mContext);
		dv.setBackgroundColor(Color.WHITE);

		LinearLayout bv = new LinearLayout(mContext);
		bv.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(mContext);
		tv.setPadding(20, 10, 20, 10);
		tv.setText(message);
		tv.setTextColor(Color.BLACK);
		bv.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

		dv.addView(bv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

		String title = mContext.getString(BaseUtil.getStringIdentifier(mContext, "info_dlg_title"));
		AlertDialog dlg = new AlertDialog.Builder(mContext)
				.setTitle(title)
				.setView(dv)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The OK button's index goes to the listener; an AlertDialog button closes
						// the dialog in any case.
						if (mIfsDialog != null) {
							mIfsDialog.onCustomDialogClick(which);
						}
					}
				})
				.create();

		// Preferencesに保存(次回からこのダイアログを出さないようにする)
		savePreferences(infoContents.toString(), FINISH_INFORMATION_VALUE);

		// The marker is already saved at this point, so a dialog that is never shown still counts
		// as done.
		return dlg;
	}

	/**
	 * 告知済みか判定
	 */
	public boolean isFinishInformation(INFO_CONTENTS infoContents)
	{
		// The key is the enum name, for example INFO_TEXT_VIEWER_RELEASE, and the result is true
		// only when the stored int equals 1.
		return FINISH_INFORMATION_VALUE == loadIntPreferences(infoContents.toString());
	}
}
