/*
 * Converts a text file to an HTML file through the hooks BaseAsyncTask calls. openFile opens the
 * source with UtilText, using the encoding from the activity's params. readFile returns one line
 * per call inside a Bundle, and the writeHtml methods pass the options, each line and the end to
 * the UtilText2Html handler. openFile must come before readFile and writeHtmlBegin, because both
 * use mTextHdl, and writeHtmlBegin must come before writeHtmlData and writeHtmlEnd, because it
 * sets mLocalHtmlHdl.
 */
package jp.ne.obnonia.txt.viewer;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

import jp.ne.obnonia.tools.BaseAsyncTask;
import jp.ne.obnonia.tools.BaseUtil;
import jp.ne.obnonia.tools.IfsAsyncTask;
import jp.ne.obnonia.tools.IfsViewerActivity;
import jp.ne.obnonia.tools.UtilHtml;
import jp.ne.obnonia.tools.UtilText;
import jp.ne.obnonia.tools.UtilText2Html;

public class CreateLocalHtmlAsyncTask extends BaseAsyncTask {
    // debug
    private static final String TAG = "CreateHtmlAsyncTask";

    /**
     * 
     * Instance variables
     * 
     */

    private UtilText mTextHdl;

    /**
     * Set by writeHtmlBegin; null until then.
     */
    UtilText2Html mLocalHtmlHdl;

    /**
     * 
     * Instance methods
     * 
     */

    public CreateLocalHtmlAsyncTask(Context context,
            TextViewerSubActivity subActivity, UtilHtml.HTML_STATE state) {
        super(context, subActivity, state);
        Log.d(TAG, "CreateLocalHtmlAsyncTask() state=" + state);
        mTextHdl = null;
        mLocalHtmlHdl = null;
    }

    @Override
    protected long getSrcFileSize() {
        // Gives 0 before openFile or after closeFile, when no handler exists.
        long size = 0;
        if (mTextHdl != null) {
            size = mTextHdl.getFileSize();
        }
        return size;
    }

    @Override
    protected BaseUtil.RET_STATUS openFile(IfsViewerActivity topActivity, String fileName) {
        Log.d(TAG, "openFile() fname=" + fileName);
        mTextHdl = new UtilText(mContext, TAG, BaseUtil.STORE_MODE.SD_CARD, fileName);
        if (mTextHdl == null) {
            return BaseUtil.RET_STATUS.ERROR;
        }
        // The stored value must be a String or null, or the cast throws.
        String encode = (String) topActivity.getParam().get(TextViewerSubActivity.PRE_KEY_ENCODE);
        return mTextHdl.open(fileName, BaseUtil.IO_MODE.READ, encode);
    }

    @Override
    protected Bundle readFile(IfsViewerActivity topActivity, IfsAsyncTask asyncTask) {
        // The line is carried under BUNDLE_KEY_RECORD, and a null line makes the method return
        // null instead of a Bundle.
        String line = mTextHdl.read(asyncTask, 0L, topActivity);
        Bundle dataArray = new Bundle();
        dataArray.putString(BUNDLE_KEY_RECORD, line);
        if (line == null) {
            dataArray = null;
        }
        return dataArray;
    }

    @Override
    protected BaseUtil.RET_STATUS closeFile(IfsViewerActivity topActivity, long dataCount) {
        mTextHdl.close();
        mTextHdl = null;
        return BaseUtil.RET_STATUS.SUCCESS;
    }

    @Override
    protected BaseUtil.RET_STATUS writeHtmlBegin(IfsViewerActivity topActivity,
            UtilHtml hdl, long fileSize) {
        Map<String, Object> param = topActivity.getParam();
        // These keys must hold Boolean values: a missing key throws a NullPointerException when
        // unboxed.
        boolean lineNumber = (Boolean) param.get(TextViewerSubActivity.PRE_KEY_LINE_NUMBER);
        boolean lineFlap = (Boolean) param.get(TextViewerSubActivity.PRE_KEY_LINE_FLAP);
        UtilHtml.TEXT_CNV_TYPE cnvType = (UtilHtml.TEXT_CNV_TYPE) param.get(TextViewerSubActivity.PRE_KEY_CNV_TYPE);
        
        // The handler passed in must be a UtilText2Html, or the cast throws.
        mLocalHtmlHdl = (UtilText2Html) hdl;
        
        // The data count is read from mTextHdl, so the source must still be open here.
        return mLocalHtmlHdl.writeBegin(COMPLETE_HTML_FILE_NAME,
                lineNumber, lineFlap, cnvType,
                mTextHdl.getDataCount());
    }

    @Override
    protected BaseUtil.RET_STATUS writeHtmlData(Bundle returnData) {
        String line = returnData.getString(BUNDLE_KEY_RECORD);
        return mLocalHtmlHdl.writeData(line);
    }

    @Override
    protected BaseUtil.RET_STATUS writeHtmlEnd(IfsViewerActivity topActivity, long dataCount,
            long fileSize) {
    	
        // The counts are stored on the activity before the end of the HTML is written.
        topActivity.setDataCnt(dataCount);
        topActivity.setFileSize(fileSize);
        return mLocalHtmlHdl.writeEnd();
    }
}
