/*
 * Opens a text file either for writing in the app's private storage or for reading one line at a
 * time, and reports read progress to an async task. A caller calls open(), then calls read() until
 * it returns null, then calls close(). In READ mode, open() first counts every line into
 * mDataCount, so getDataCount() is ready before the first read(). The two nested enums convert
 * between Enable/Disabled setting strings and list indices. The static list helpers return the
 * same strings.
 */
package jp.ne.obnonia.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class UtilText extends UtilFile {
    private static final String TAG = "UtilText";
    
    /**
     * This two-valued setting holds only its display strings. DISABLED comes first, so
     * getIndex("Disabled") is 0 and getIndex("Enable") is 1, which is the reverse of
     * LINE_NUMBER_TYPE.
     */
    public enum LINE_FLAP_TYPE {
        DISABLED("Disabled"),
        ENABLE("Enable");
        
        private String   mField;
        private LINE_FLAP_TYPE(String field) {
            mField = field;
        }
        @Override
        public String toString() {
            return mField;
        }
        public boolean match(String field) {
            return mField.equals(field);
        }
        /**
         * The index goes straight into a newly built array, so any value outside 0..1 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static String getString(int index) {
            String[] array = getArray();
            return array[index];
        }
        public static String getString(boolean flag) {
            return (flag) ? ENABLE.toString() : DISABLED.toString();
        }
        /**
         * Scans every entry and keeps the last match. An unknown string falls back to 0, which
         * here means DISABLED. A null field throws NullPointerException.
         */
        public static int getIndex(String field) {
            int  index = 0;
            String[] array = getArray();
            for (int i = 0; i < array.length; i++) {
                if (field.equals(array[i])) {
                    index = i;
                }
            }
            return index;
        }
        public static String[] getArray() {
            List<String> array = new ArrayList<String>();
            for (LINE_FLAP_TYPE type : LINE_FLAP_TYPE.values()) {
                array.add(type.toString());
            }
            return array.toArray(new String[0]);
        }
        /**
         * Accepts null, because equals is called on the constant's string rather than on the
         * argument.
         */
        public static boolean isEnable(String field) {
            return ENABLE.toString().equals(field);
        }
    }
    /**
     * Has the same helpers as LINE_FLAP_TYPE, but ENABLE is at index 0, so an unknown string
     * passed to getIndex maps to ENABLE here.
     */
    public enum LINE_NUMBER_TYPE {
        ENABLE("Enable"),
        DISABLED("Disabled");
        
        private String   mField;
        private LINE_NUMBER_TYPE(String field) {
            mField = field;
        }
        @Override
        public String toString() {
            return mField;
        }
        public boolean match(String field) {
            return mField.equals(field);
        }
        public static String getString(int index) {
            String[] array = getArray();
            return array[index];
        }
        public static String getString(boolean flag) {
            return (flag) ? ENABLE.toString() : DISABLED.toString();
        }
        public static int getIndex(String field) {
            int  index = 0;
            String[] array = getArray();
            for (int i = 0; i < array.length; i++) {
                if (field.equals(array[i])) {
                    index = i;
                }
            }
            return index;
        }
        public static String[] getArray() {
            List<String> array = new ArrayList<String>();
            for (LINE_NUMBER_TYPE type : LINE_NUMBER_TYPE.values()) {
                array.add(type.toString());
            }
            return array.toArray(new String[0]);
        }
        public static boolean isEnable(String field) {
            return ENABLE.toString().equals(field);
        }
    }
    public enum TEXT_CNV_TYPE {
        NORMAL,
        ESC_HTML;
    }
    
    private String    mFileName = null;
    private FileOutputStream mFos = null;
    private FileInputStream mFis = null;
    private BufferedReader mBr = null;
    private BaseUtil.STORE_MODE mStoreMode;
    private BaseUtil.IO_MODE mMode;
    /**
     * Counts the bytes of the lines returned by read(), measured with the platform default charset
     * and without line terminators, for comparison against mFileSize.
     */
    private long mReadSize;
    /**
     * Set from available() on the second READ pass. A value of zero makes read() refuse to read.
     */
    private long mFileSize;
    /**
     * Holds the highest progress value already sent, so notifications only ever go upward.
     */
    private int mProgressValue;
    /**
     * Filled by the first READ pass of open(). The constructor sets it to zero and it is only ever
     * incremented.
     */
    private long mDataCount;
    private String mEncodeType;
    
    public long getDataCount() {
        return mDataCount;
    }
    
    /**
     * Ignores its argument and returns ESC_HTML for any file, null included.
     */
    public static TEXT_CNV_TYPE getTextType(File file) {
        return TEXT_CNV_TYPE.ESC_HTML;
    }
    
    public static List<String> getLineNumberType() {
        List<String> array = new ArrayList<String>();
        for (LINE_NUMBER_TYPE type : LINE_NUMBER_TYPE.values()) {
            array.add(type.toString());
        }
        return array;
    }
    
    public static List<String> getLineFlapType() {
        List<String> array = new ArrayList<String>();
        for (LINE_FLAP_TYPE type : LINE_FLAP_TYPE.values()) {
            array.add(type.toString());
        }
        return array;
    }
    
    /**
     * storeMode is also kept here because open() picks the input source from it. The IO mode stays
     * UNKNOWN until open() sets it.
     */
    public UtilText(Context context, String tag, BaseUtil.STORE_MODE storeMode, String path) {
        super(tag, context, new ContextWrapper(context), storeMode, path);
        mStoreMode = storeMode;
        mMode = BaseUtil.IO_MODE.UNKNOWN;
        mReadSize = 0;
        mFileSize = 0;
        mProgressValue = 0;
        mDataCount = 0;
        mEncodeType = null;
    }
    /**
     * Returns ERROR only when opening or counting throws. A mode other than WRITE or READ is
     * logged but still returns SUCCESS. So is a READ whose store mode opens no stream, which
     * leaves mBr unset so read() later returns null.
     */
    public BaseUtil.RET_STATUS open(String path, BaseUtil.IO_MODE mode, String encodeType) {
        Log.d(mTAG, "open() path=" + path + " mode=" + mode + " encodeType=" + encodeType);
        
        mFileName = path;
        mMode = mode;
        mEncodeType = encodeType;
        
        try {
            switch (mMode) {
            case WRITE:
                mFos = mWrapper.openFileOutput(mFileName, Context.MODE_PRIVATE);
                break;
            case READ: {
                // First pass counts the lines, second pass opens the reader.
                for (int try_cnt = 0; try_cnt < 2; try_cnt++) {
                    switch (mStoreMode) {
                    case DATA_FILES:
                        // DATA_FILES treats path as a bare name in the app's files directory,
                        // while SD_CARD uses it as a full filesystem path.
                        mFis = mWrapper.openFileInput(mFileName);
                        break;
                    case SD_CARD:
                        File file = new File(path);
                        mFis = new FileInputStream(file);
                        break;
                    default:
                        break;
                    }
                    if (mFis != null) {
                        if (try_cnt == 0) {
                            Log.i(TAG, "Get data count. start!!");
                            // Decodes with the caller's encoding so lines split the same way as in
                            // the later reads. An unknown encoding name throws
                            // UnsupportedEncodingException, and open() returns ERROR.
                            LineNumberReader lnr = new  LineNumberReader(new InputStreamReader(mFis, encodeType));
                            while (lnr.readLine() != null) {
                                mDataCount++;
                            }
                            lnr.close();
                            // The counting pass has used up the stream, so it is closed here and
                            // the next iteration opens a new one at the start of the file.
                            mFis.close();
                            Log.i(TAG, "Get data count. end!!");
                        } else {
                            // For a file stream that was just opened, available() gives the
                            // remaining byte count, for example 2000 for a 2000-byte file. An
                            // empty file gives 0, which read() rejects.
                            mFileSize = mFis.available();
                            mBr = new BufferedReader(new InputStreamReader(mFis, encodeType));
                        }
                    }
                }
                break;
            } // READ:
            default: {
                Log.e(mTAG, "open() Error!! not support. mode=" + mMode);
            }   // default:
            }   // switch (mode)
        } catch (FileNotFoundException e) {
            Log.e(mTAG, "open() Error!! e=" + e);
            e.printStackTrace();
            return BaseUtil.RET_STATUS.ERROR;
        } catch (UnsupportedEncodingException e) {
            Log.e(mTAG, "open() Error!! e=" + e);
            e.printStackTrace();
            return BaseUtil.RET_STATUS.ERROR;
        } catch (IOException e) {
            Log.e(mTAG, "open() Error!! e=" + e);
            e.printStackTrace();
            return BaseUtil.RET_STATUS.ERROR;
        }
        return BaseUtil.RET_STATUS.SUCCESS;
    }
    @Override
    public BaseUtil.RET_STATUS close() {
        BaseUtil.RET_STATUS ret = BaseUtil.RET_STATUS.ERROR;
        
        if (mFileName == null) {
            Log.e(mTAG, "close() Error!! mFileName is null.");
        } else {
            ret = BaseUtil.RET_STATUS.SUCCESS;
            
            switch (mMode) {
            case WRITE:
                if (mFos != null) {
                    try {
                        mFos.close();
                    } catch (IOException e) {
                        Log.e(mTAG, "mFos.close() Error!! e=" + e);
                        e.printStackTrace();
                        ret = BaseUtil.RET_STATUS.ERROR;
                    }
                }
                break;
            case READ:
                if (mBr != null) {
                    try {
                        // Closing the reader also closes the InputStreamReader and mFis beneath
                        // it, so the mFis.close() that follows repeats an earlier close.
                        mBr.close();
                    } catch (IOException e) {
                        Log.e(mTAG, "mBr.close() Error!! e=" + e);
                        e.printStackTrace();
                        ret = BaseUtil.RET_STATUS.ERROR;
                    }
                }
                if (mFis != null) {
                    try {
                        mFis.close();
                    } catch (IOException e) {
                        Log.e(mTAG, "mFis.close() Error!! e=" + e);
                        e.printStackTrace();
                        ret = BaseUtil.RET_STATUS.ERROR;
                    }
                }
                break;
            default:
                Log.e(mTAG, "open() Error!! not support. mode=" + mMode);
                ret = BaseUtil.RET_STATUS.ERROR;
            }
        }
        return ret;
    }
    
    /**
     * Returns the next line without its terminator, or null at end of file, before open(), when
     * mFileSize is zero, or after an error. asyncTask may be null to skip progress reporting, but
     * ifsActivity is dereferenced when memory runs out.
     */
    public String read(
            IfsAsyncTask asyncTask, long limitCnt, IfsViewerActivity ifsActivity) {
        String retString = null;
        
        if (mBr == null) {
            Log.e(mTAG, "Error!! read() mBr is null");
            
        } else if (mFileSize == 0) {
            Log.e(mTAG, "Error!! fileSize=" + mFileSize);
            
        } else {
            try {
                retString = mBr.readLine();
                if (retString != null) {
                    if (asyncTask != null) {
                        int maxVal = asyncTask.getMaxProgressValue();
                        mReadSize += retString.getBytes().length;
                        // Scales bytes read to a percentage, then to the task's range. For
                        // example, 500 of 2000 bytes gives 25, and with maxVal 1000 that becomes
                        // 250. Integer division rounds both steps down.
                        int per = (int)(mReadSize * 100 / mFileSize);
                        per = maxVal * per / 100;
                        // Notifies only when the value grows, which sends at most one call for
                        // each distinct step.
                        if (mProgressValue < per) {
                            mProgressValue = per;
                            asyncTask.notifyProgress(maxVal, mProgressValue);
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                // Catching the error here means the viewer is told about it and the caller gets
                // null, instead of the task ending with the error.
                Log.e(mTAG, "new BufferedReader() Error!! e=" + e);
                ifsActivity.onNotifyOutOfMemory();
                e.printStackTrace();
                retString = null;
            } catch (IOException e) {
                Log.e(mTAG, "readLine() Error!! e=" + e);
                e.printStackTrace();
                retString = null;
            }
        }
        
        return retString;
    }
}
