/*
 * Converts text into an HTML page in the app's private files directory, taking one input line per
 * call. writeBegin() stores the options and total line count, opens the file and writes the head
 * with a stylesheet link. writeData() is then called once per line; it can escape the line and
 * prefix it with a zero-padded line number. writeEnd() writes the closing tags, closes the stream
 * and sets mUri to a file URI for the page. All three share the reused buffer mSb, and a null mFos
 * means no page is open.
 */
package jp.ne.obnonia.tools;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UtilText2Html extends UtilHtml {
    private static final String TAG = "UtilText2Html";
    /**
     * The stylesheet names are written as relative HREFs, so they resolve against the directory of
     * the generated page.
     */
    static final String DEFAULT_TEXT_CSS = "text.css";
    static final String TEXT_FLAP_CSS    = "text_flap.css";
    
    private final int STRING_BUFFER_SIZE = 1024;
    private final int FLUSH_BUFFER_SIZE  = -1047552;
    
    // private variables.
    private FileOutputStream mFos = null;
    private String mFileName = null;
    private boolean mLineNumber = false;
    private TEXT_CNV_TYPE mCnvType = TEXT_CNV_TYPE.NORMAL;
    /**
     * Counts the lines written so far. This count is the number printed before each line.
     */
    private long mWriteDataCnt = 0;
    private StringBuilder mSb = null;
    
    public UtilText2Html(Context context, String triggerName, String key, boolean debugMode) {
        super(context, triggerName, key, debugMode);
        mSb = new StringBuilder(STRING_BUFFER_SIZE);
    }
    
    /**
     * Fails before touching any file when dataCnt is zero, because the count sets the width of the
     * line numbers. The file name goes to openFileOutput, so it must be a bare name, and an
     * existing file of that name is replaced.
     */
    public BaseUtil.RET_STATUS writeBegin(String fileName, boolean lineNumber, boolean lineFlap, TEXT_CNV_TYPE cnvType, long dataCnt) {
        Log.i(TAG, "writeBegin() fileName=" + fileName + " lineNumber=" + lineNumber + " lineFlap=" + lineFlap + " cnvType=" + cnvType + " dataCnt=" + dataCnt);
        
        mFileName = fileName;
        mLineNumber = lineNumber;
        mCnvType = cnvType;
        mDataCnt = dataCnt;
        mWriteDataCnt = 0;
        
        if (mDataCnt == 0) {
            Log.e(TAG, "Error!! mDataCnt=" + mDataCnt);
            return BaseUtil.RET_STATUS.ERROR;
        }
        
        try {
            mFos = mWrapper.openFileOutput(mFileName, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return BaseUtil.RET_STATUS.ERROR;
        }
        
        mSb.setLength(0);
        mSb.append("<html>\n");
        mSb.append("<head>\n");
        mSb.append("<LINK REL=\"stylesheet\" HREF=\"");
        // lineFlap only selects the stylesheet; the markup of each line is the same either way.
        if (lineFlap == false) {
            mSb.append(DEFAULT_TEXT_CSS);
        } else {
            mSb.append(TEXT_FLAP_CSS);
        }
        mSb.append("\" TYPE=\"text/css\">\n");
        mSb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=");
        mSb.append("UTF-8");
        mSb.append("\">\n");
        mSb.append("<title>");
        mSb.append(mTitle);
        mSb.append("</title>\n");
        mSb.append("</head>\n\n");
        mSb.append("<body>\n\n");
        
        if (writeToFile(mFos, mSb) == false) {
            return BaseUtil.RET_STATUS.ERROR;
        }
        
        return BaseUtil.RET_STATUS.SUCCESS;
    }
    
    public BaseUtil.RET_STATUS writeData(String srcData) {
        Log.d(TAG, "writeData() mWriteDataCnt=" + mWriteDataCnt);
        String data;
        
        if (mFos == null) {
            Log.e(TAG, "mFos is null.");
            return BaseUtil.RET_STATUS.ERROR;
        }
        
        if (mCnvType == TEXT_CNV_TYPE.ESC_HTML) {
            data = getEscapeHtml(srcData);
        } else {
            data = srcData;
        }
        
        if (mSb.length() > FLUSH_BUFFER_SIZE) {
            if (writeToFile(mFos, mSb) == false) {
                return BaseUtil.RET_STATUS.ERROR;
            }
        }
        
        // Incremented before it is used, so the first line is numbered 1.
        mWriteDataCnt++;
        
        if (mLineNumber) {
            int dataNumberDigit = String.valueOf(mDataCnt).length();
            StringBuilder sbPadding = new StringBuilder(dataNumberDigit);
            
            mSb.append("<code>");
            sbPadding.setLength(0);
            sbPadding.append(mWriteDataCnt);
            int size = sbPadding.length();
            // Zero-pad the line number to the digit count of the total lines.
            for (int i = dataNumberDigit; i > size; --i)
            {
                sbPadding.insert(0, "0");
            }
            mSb.append(sbPadding.toString());
            mSb.append(":");
            mSb.append("</code>");
        }
        
        mSb.append("<tt>");
        mSb.append(data);
        mSb.append("</tt><br>").append("\n");
        
        if (writeToFile(mFos, mSb) == false) {
            return BaseUtil.RET_STATUS.ERROR;
        }
        
        // Cleared after every line so the next call starts with an empty buffer.
        mSb.setLength(0);
        
        return BaseUtil.RET_STATUS.SUCCESS;
    }
    
    public BaseUtil.RET_STATUS writeEnd() {
        Log.i(TAG, "writeEnd()");
        
        if (mFos == null) {
            Log.e(TAG, "mFos is null.");
            return BaseUtil.RET_STATUS.ERROR;
        }
        
        mSb.append("</body>").append("\n");
        mSb.append("</html>").append("\n");
        
        if (writeToFile(mFos, mSb) == false) {
            return BaseUtil.RET_STATUS.ERROR;
        }
        
        mSb.setLength(0);
        
        try {
            mFos.close();
            // Setting the stream to null makes later writeData() and writeEnd() calls return
            // ERROR, and stops finalize() from closing it a second time.
            mFos = null;
        } catch (IOException e) {
            e.printStackTrace();
            return BaseUtil.RET_STATUS.ERROR;
        }
        
        // The buffer was just emptied, so it is reused to build the URI: the files directory path,
        // a slash and the file name, which is where openFileOutput placed the page.
        mSb.append("file://").append(mWrapper.getFilesDir().getPath()).append("/").append(mFileName);
        mUri = Uri.parse(mSb.toString());
        
        return BaseUtil.RET_STATUS.SUCCESS;
    }
    
    @Override
    protected void finalize() throws Throwable {
        if (mFos != null) {
            try {
                mFos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.finalize();
    }
}
