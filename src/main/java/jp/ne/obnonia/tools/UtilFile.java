/*
 * Base for helpers that write or read one file at a time on top of BaseUtil. A subclass calls open
 * with a name and an IO_MODE, then uses mFos or mFis, and ends with close, which picks the stream
 * to close from the mode stored by the last open. The STORE_MODE fixed at construction decides how
 * a name is resolved. With SD_CARD it goes through java.io.File paths, and with DATA_FILES it goes
 * through openFileOutput and openFileInput on mWrapper. The static helpers move, delete and
 * inspect files by path and share no state with instances.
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
import java.io.UnsupportedEncodingException;

public abstract class  UtilFile extends BaseUtil {
	private static final String TAG = "UtilFile";

	protected STORE_MODE mStoreMode;
	protected IO_MODE mMode;
	/**
	 * Set by open in READ mode from available() on the new stream; UtilJson reuses it as a running
	 * count of characters written to the current file.
	 */
	protected long mFileSize;
	protected String mFileName = null;
	
	protected FileOutputStream mFos = null;
	protected FileInputStream  mFis = null;
	
	public enum LINE_BREAK_TYPE{
		CRLF,
		LF,
		UNKNOWN,
	}
	
	public UtilFile(
					 String triggerName
					,Context context
					,ContextWrapper wrapper
					,STORE_MODE mode
					,String key
					){
		// BaseUtil receives a new ContextWrapper built from context, with debug mode false;
		// setDebugMode can change it later.
		super( triggerName
			  ,context
			  ,new ContextWrapper(context)
			  ,key
			  ,false);
		mStoreMode = mode;
		mMode = IO_MODE.UNKNOWN;
		mFileSize = 0;
	}
	
	public long getFileSize() {
		return mFileSize;
	}
	
	/**
	 * Compares fname with each entry name in the private files directory of mWrapper, so only a
	 * bare name, not a path, can match. The loop runs to the end even after a match.
	 */
	public boolean isExist(String fname) {
		boolean fileExist = false;
		final String[] filelist = mWrapper.getFilesDir().list();
		for (String name : filelist) {
			if ( name.equals(fname)) {
				fileExist = true;
			}
		}
		return fileExist;
	}

	public static RET_STATUS moveFile(String srcFname, String dstFname)
	{
		RET_STATUS ret;
		
		final File srcFile = new File(srcFname);
		
		// File.renameTo reports failure as false rather than throwing, for example when the source
		// does not exist.
		if (!srcFile.renameTo(new File(dstFname)))
		{
			Log.e(TAG, "moveFile() renameTo failed.");
			ret = RET_STATUS.ERROR;
		}
		else
		{
			ret = RET_STATUS.SUCCESS;
		}
		
		return ret;
	}
	
	public static RET_STATUS removeFile(String fname)
	{
		RET_STATUS ret;
		
		final File file = new File(fname);
		
		if (!file.delete())
		{
			Log.e(TAG, "removeFile() delete failed.");
			ret = RET_STATUS.ERROR;
		}
		else
		{
			ret = RET_STATUS.SUCCESS;
		}
		
		return ret;
	}
	
	/**
	 * Reads characters in the given charset until the first line break and reports its kind. A
	 * file with no break, a missing file or an unknown charset yields UNKNOWN, with the exception
	 * printed.
	 */
	public static LINE_BREAK_TYPE getLineBreakType(String fname, String encodeType)
	{
		BufferedReader br;
		LINE_BREAK_TYPE lineBreakType = LINE_BREAK_TYPE.UNKNOWN;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fname)), encodeType));

			while (true)
			{
				int ret = br.read();
				if (ret == -1)
				{
					break;
				}

				final char ch = (char)ret;
				switch (ch)
				{
				case '\n':
					lineBreakType = LINE_BREAK_TYPE.LF;
					break;

				case '\r':
					// The character after a CR is consumed here, and if it is not LF the scan
					// continues after it. For "a\r\r\nb", the second CR is swallowed, then the LF
					// is read alone, and the result is LF, not CRLF.
					ret = br.read();
					if (ret == '\n')
					{
						lineBreakType = LINE_BREAK_TYPE.CRLF;
					}
					break;

				default:
					break;
				}

				if (lineBreakType != LINE_BREAK_TYPE.UNKNOWN)
				{
					break;
				}
			}
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return lineBreakType;
	}
	
	protected RET_STATUS open(String fname, IO_MODE mode){
		return open(fname, mode, false);
	}
	
	protected RET_STATUS open(String fname, IO_MODE mode, boolean isDirectPath)
	{
		// Stored before anything can fail, so close later acts on this name and mode even after an
		// error return.
		mFileName = fname;
		mMode = mode;

		try
		{
			switch (mMode)
			{
			
			case WRITE:
				switch (mStoreMode)
				{
				case SD_CARD:
					// With isDirectPath the name is the complete path. Otherwise the access
					// directory from BaseUtil is made if needed and the name is appended after a
					// slash, so a.json becomes dir/a.json.
					if (isDirectPath)
					{
						mFos = new FileOutputStream(new File(mFileName));
					}
					else
					{
						if (RET_STATUS.SUCCESS != makeMyAccessDirectory())
						{
							return RET_STATUS.ERROR;
						}
						final StringBuilder sb = new StringBuilder(512);
						sb.append(getMyAccessDirectory())
							.append("/")
							.append(fname);
						mFos = new FileOutputStream(new File(sb.toString()));
					}
					break;
				case DATA_FILES:
					// MODE_PRIVATE replaces any existing file of that name in the app's files
					// directory.
					mFos = mWrapper.openFileOutput(mFileName, Context.MODE_PRIVATE);
					break;
				}

				if (mFos == null)
				{
					return RET_STATUS.ERROR;
				}
				break;

			case READ:
				switch (mStoreMode)
				{
				case SD_CARD:
					// Reading on SD_CARD uses fname as a full path; isDirectPath and the access
					// directory play no part here.
					mFis = new FileInputStream(new File(fname));
					break;
				case DATA_FILES:
					mFis = mWrapper.openFileInput(mFileName);
					break;
				}
				if (mFis == null)
				{
					return RET_STATUS.ERROR;
				}
				// available() gives the bytes readable without blocking, which for a local file
				// opened fresh is normally its length.
				mFileSize = mFis.available();
				break;

			// Any other mode is only logged, and open still returns SUCCESS with no stream opened.
			default:
				Log.e(TAG, "open() Error!! not support. mode=" + mode);
				break;
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "open() Error!! openFileOutput() e=" + e);
			e.printStackTrace();
			return RET_STATUS.ERROR;
		} catch (IOException e) {
			Log.e(TAG, "open() Error!! openFileOutput() e=" + e);
			e.printStackTrace();
			return RET_STATUS.ERROR;
		}

		return RET_STATUS.SUCCESS;
	}

	/**
	 * Closes the stream that matches the mode of the last open and leaves the field set. With no
	 * prior open, mFileName is null and the result is ERROR. A mode other than READ or WRITE
	 * counts as SUCCESS.
	 */
	protected RET_STATUS close(){
		RET_STATUS ret = RET_STATUS.ERROR;
		
		if( mFileName == null) {
			Log.e(TAG, "close() Error!! mFileName is null.");
		}else{
			switch( mMode ){
			case WRITE:
				if( mFos == null ) {
					Log.e(TAG, "close() Error!! mFos is null.");
					return RET_STATUS.ERROR;
				}
				try {
					mFos.close();
					ret = RET_STATUS.SUCCESS;
				} catch (IOException e) {
					Log.e(TAG, "close() Error!! e=" + e);
					e.printStackTrace();
					return RET_STATUS.ERROR;
				}
				break;
				
			case READ:
				if( mFis == null ) {
					Log.e(TAG, "close() Error!! mFis is null.");
					return RET_STATUS.ERROR;
				}
				try {
					mFis.close();
					ret = RET_STATUS.SUCCESS;
				} catch (IOException e) {
					Log.e(TAG, "close() Error!! e=" + e);
					e.printStackTrace();
					return RET_STATUS.ERROR;
				}
				break;
				
			default:
				Log.e(TAG, "open() Error!! not support. mode=" + mMode );
				ret = RET_STATUS.SUCCESS;
				break;
			}			
		}
		return ret;
	}
	
	protected void setDebugMode(boolean enable){
		mDebugMode = enable;
	}	
	/**
	 * Writes the text in the platform's default charset and flushes. Unlike the UtilHtml version,
	 * sb is not cleared, so callers reset it themselves. IO errors are printed and reported as
	 * false.
	 */
	protected boolean writeToFile(FileOutputStream fos, StringBuilder sb){
		boolean res = false;
		
		try {
			fos.write( sb.toString().getBytes() );
			fos.flush();
			res = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
}
