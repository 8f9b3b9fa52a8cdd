/*
 * Asks the user for a review and can open a given URL. newInstance stores the URL in the fragment
 * arguments, and onCreateDialog reads it back to build an alert whose title, message and button
 * labels come from string resources. The positive button starts an ACTION_VIEW intent for the
 * parsed URL; the negative button only logs, and either button closes the dialog.
 */
package jp.ne.obnonia.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

public class ReviewRequestDialogFragment extends DialogFragment {
    private static final String TAG = "ReviewRequestDialog";
    private static final String BUNDLE_ARG_URL = "url";

    /**
     * Use this instead of the constructor; the framework recreates fragments with the no-arg
     * constructor and restores only the arguments bundle.
     */
    public static ReviewRequestDialogFragment newInstance(String url) {
        ReviewRequestDialogFragment dialog = new ReviewRequestDialogFragment();

        Bundle args = new Bundle();
        args.putString(BUNDLE_ARG_URL, url);
        dialog.setArguments(args);

        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // getArguments returns null when the fragment was not created through newInstance.
        final String url = getArguments().getString(BUNDLE_ARG_URL);
        Log.i(TAG, "onCreateDialog() url=" + url);

        String title = getString(R.string.review_request_dialog_title);
        String message = getString(R.string.review_request_dialog_message);
        String btnPositive = getString(R.string.review_request_dialog_btn_positive);
        String btnNegative = getString(R.string.review_request_dialog_btn_negative);

        return new AlertDialog.Builder(getActivity())
                // タイトル
                .setTitle(title)
                // メッセージ
                .setMessage(message)
                // ポジティブボタン
                .setPositiveButton(btnPositive, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.i(TAG, "on PositiveButton.");
                        Uri site_uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, site_uri);
                        startActivity(intent);
                    }
                })
                // ネガティブボタン
                .setNegativeButton(btnNegative, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.i(TAG, "on NegativeButton.");
                    }
                })
                .create();
    }
}
