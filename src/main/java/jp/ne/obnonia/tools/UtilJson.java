/*
 * Records lists of strings as JSON arrays of objects split over numbered files. startRecording
 * opens the first file, and putDataList turns each list into an object such as {"data0": "a"} and
 * buffers it in mSb. stopRecording writes the rest with the closing bracket. The buffer is flushed
 * once more than 16384 characters have accumulated. A new file starts when the characters counted
 * for the current one pass FILE_SIZE_MAX minus the margin. Created files are kept in order for
 * getOutputFile.
 */
package jp.ne.obnonia.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UtilJson extends UtilFile
{
	private static final String TAG = "UtilJson" ;//$NON-NLS-1$

	private static final int FILE_COUNT_MAX = 512;

	public static final String BASE_FILE_NAME = "temp";
	private static final String FILE_EXT = ".json";

	/**
	 * Public and not final, so other code can change the split size for every instance.
	 */
	public static int FILE_SIZE_MAX = 1024 * 256;

	private static final int BUFFER_FLUSH_SIZE = 1024*16;
	private static final int BUFFER_MARGIN_SIZE = 1024; //１レコードを保存するのに必要なサイズ + α

	//-------------------------------
	// Members
	//-------------------------------
	private IO_MODE mIoMode;

	/**
	 * Entries are only ever added here, so once a recording has created a file, startRecording on
	 * the same instance keeps returning ERROR.
	 */
	private List<File> mFileList = new ArrayList<File>();

	private StringBuilder mSb = null;

	private int mFileIndex = 0;

	private String mBaseFname = null;

	/**
	 * Characters appended since the last flush in putDataList; closeFile and createNewFile leave
	 * it unchanged.
	 */
	protected Integer mBufferFlushCounter = 0;

	//-------------------------------
	// methods
	//-------------------------------
	public UtilJson(
					 Context context
					,String triggerName
					,STORE_MODE mode
					,String key
					,boolean debugMode
					){
		super(triggerName, context, new ContextWrapper(context), mode, key);

		setDebugMode(debugMode);
	}
	
	public RET_STATUS startRecording(String fname, int bufSize)
	{
		Log.d(TAG, "startRecording() baseFname=" + fname + " bufSize=" + bufSize);

		RET_STATUS ret = RET_STATUS.ERROR;

		final int fileCount = getFileCount();
		if (fileCount > 0)
		{
			Log.e(TAG, " Error!! Call procedure is illegal. fileCount=" + fileCount + " must 0." );
			return RET_STATUS.ERROR;
		}

		// bufSize only sets the initial capacity; flushing is driven by BUFFER_FLUSH_SIZE.
		mSb = new StringBuilder(bufSize);
		mBaseFname = fname;
		mIoMode = IO_MODE.WRITE;
		ret = createNewFile();

		return ret;
	}

	public RET_STATUS stopRecording()
	{
		// write out the buffered records and the closing bracket
		RET_STATUS ret = RET_STATUS.SUCCESS;
		if (mSb != null && mFos != null)
		{
			ret = closeFile();
		}
		mSb = null;
		mBaseFname = null;
		// Called even when no file was opened, in which case mFileName is null and close returns
		// ERROR. An error from closeFile takes precedence over one from close.
		final RET_STATUS closeRet = close();
		return (ret != RET_STATUS.SUCCESS) ? ret : closeRet;
	}

	public int getFileCount()
	{
		return mFileList.size();
	}

	public File getOutputFile(int idx)
	{
		File file = null;
		// Out-of-range indices, including every index while no file exists, give null.
		if ((idx >= 0) && (idx < getFileCount()))
		{
			file = mFileList.get(idx);
		}
		else
		{
			Log.e(TAG, "getOutputFile() Error!! Parameter is out of range. index=" + idx);
		}

		return file;
	}

	/**
	 * Requires startRecording first, since mSb and mFos are used without null checks; a null
	 * element in data throws NullPointerException at replace.
	 */
	public RET_STATUS putDataList(List<String> data)
	{
		RET_STATUS ret = RET_STATUS.ERROR;

		//---------------------------------------------------
		// ファイルを分割する
		//    分割するバイトサイズは、最大ファイルサイズからマージン1024バイトを
		//    引いた値
		//---------------------------------------------------
		if (mFileSize + mSb.length() > FILE_SIZE_MAX - BUFFER_MARGIN_SIZE)
		{
			// The size check counts the characters already flushed to this file (mFileSize) plus
			// those still held in mSb.
			ret = closeFile();
			if (ret != RET_STATUS.SUCCESS)
			{
				Log.e(TAG, "putDataList() Error!! closeFile() ret=" + ret );
				return ret;
			}
			ret = createNewFile();
			if (ret != RET_STATUS.SUCCESS)
			{
				Log.e(TAG, "putDataList() Error!! createNewFile() ret=" + ret );
				return ret;
			}
		}

		// Checked before the new record is appended, so the buffer may exceed the flush size until
		// the next call or closeFile writes it.
		if (mBufferFlushCounter > BUFFER_FLUSH_SIZE)
		{
			if (!writeToFile(mFos, mSb))
			{
				Log.e(TAG, "putDataList() Error!! writeToFile()");
				return RET_STATUS.ERROR;
			}
			mBufferFlushCounter = 0;
			mFileSize += mSb.length();
			mSb.setLength(0);
		}
		// Measured from here so braces and separators count too. Data ["a","b"] adds {"data0":
		// "a", "data1": "b"}, 28 characters, after ",\n" unless it is the file's first record. An
		// empty list adds "{}".
		final int kCurrentBufferLen = mSb.length();

		final StringBuilder sbKey = new StringBuilder(24);
		// Any content beyond the opening "[" and newline means an earlier record exists in this
		// file, whether flushed or still buffered.
		if (mFileSize + mSb.length() > "[\n".length())
		{
			mSb.append(",\n");
		}
		mSb.append("{");
		final int loopMax = data.size();
		for (int i = 0; i < loopMax; i++)
		{
			sbKey.setLength(0);
			sbKey.append("data").append(i);

			final String str = data.get(i);

			mSb.append("\"");
			mSb.append(sbKey.toString());
			mSb.append("\": ");
			mSb.append("\"");
			// A backslash, double quote or line break in the value is escaped, so the string stays
			// valid.
			mSb.append(str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n"));
			mSb.append("\"");

			if (i < (loopMax - 1))
			{
				mSb.append(", ");
			}
		}
		mSb.append("}");

		final int increasedLen = mSb.length() - kCurrentBufferLen;
		mBufferFlushCounter += increasedLen;
		ret = RET_STATUS.SUCCESS;
		return ret;
	}

	//-------------------------------
	// methods
	//-------------------------------
	private RET_STATUS createNewFile()
	{
		RET_STATUS ret;

		//---------------------------------------------------------
		// 空のファイルを作成する
		//---------------------------------------------------------
		if (mFileIndex > FILE_COUNT_MAX )
		{
			Log.e(TAG, "createNewFile() Error!! reached FILE_COUNT_MAX=" + FILE_COUNT_MAX );
			ret = RET_STATUS.ERROR;
		}
		else
		{
			final File file = new File(mBaseFname + mFileIndex++ + FILE_EXT);
			mFileList.add(file);

			// 新たにファイルに対する書き込みを行う場合にのみ、ヘッダ書き込みを行う
			mSb.setLength(0);
			mSb.append("[\n");
			mFileSize = 0;

			// open resolves the path by store mode: on DATA_FILES it is used as a name in the
			// private files directory, and on SD_CARD it is joined to the access directory.
			ret = open(file.getPath(), mIoMode);
		}
		return ret;
	}

	private RET_STATUS closeFile()
	{
		RET_STATUS ret;
		// mSb is not emptied here; createNewFile resets it for the next file, and stopRecording
		// drops it.
		mSb.append("\n]");
		if (!writeToFile(mFos, mSb))
		{
			Log.e(TAG, "closeFile() Error!!");
			ret = RET_STATUS.ERROR;
		}
		else
		{
			ret = RET_STATUS.SUCCESS;
		}
		return ret;
	}
}
