/*
 * Reads and writes delimited text files one record at a time, on top of the file layer it extends.
 * When opened for reading, `open` wraps the stream in a `BufferedReader` for the chosen encoding
 * and stores the stream's available byte count, which `read` uses for progress. Each `read` call
 * pulls physical lines and passes them through `getRowData` and `splitDoubleQuotesTextBuffer`. It
 * keeps joining lines while a double quote is still open, so one record may span several lines.
 * `write` joins one record's fields with the current delimiter and ends the line with a newline,
 * and the enums map the option strings shown to users onto header, delimiter and line number
 * settings.
 */
package jp.ne.obnonia.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UtilCsv extends UtilFile {

	private static final String TAG = "UtilCsv";
	public static final String PRE_KEY_HEADER_OFFSET = "header_offset";
	public static final String PRE_KEY_DELIMITER = "delimiter";
	/**
	 * Sentinel header offset: when `read` is given it together with an activity, it stores an
	 * offset of 1 in the activity's parameters.
	 */
	public static final int AUTO_HEADER_OFFSET = -1;

	public enum HEADER_TYPE {
		PRESENT	("Present"),
		ABSENT	("Absent");

		private String mField;

		HEADER_TYPE(String field) {
			mField = field;
		}

		@Override
		public String toString() {
			return mField;
		}

		public boolean match(String text) {
			return mField.equals(text);
		}

		/**
		 * The index follows declaration order, so 0 gives "Present" and 1 gives "Absent"; any
		 * other index throws `ArrayIndexOutOfBoundsException`.
		 */
		public static String getString(int value) {
			String[] array = getArray();
			return array[value]; 
		}

		/**
		 * Returns 0, the index of "Present", when the name matches no entry; a null name throws
		 * `NullPointerException`.
		 */
		public static int getIndex(String name) {
			int ret = 0;
			String[] array = getArray(); 
			for (int i = 0; i < array.length; i++) {
				if (name.equals(array[i])) {
					ret = i;
				}
			}
			return ret;
		}

		public static String[] getArray() {
			List<String> array = new ArrayList<String>();
			for (HEADER_TYPE type : values()) {
				array.add(type.toString());
			}
			return array.toArray(new String[0]);
		}
	}

	public static List<String> getHeaderType() {
		List<String> array = new ArrayList<String>();
		for (HEADER_TYPE type : HEADER_TYPE.values()) {
			array.add(type.toString());
		}
		return array;
	}

	public enum DELIMITER_TYPE {
		COMMA		("comma"	, ","  , ','),
		SEMICOLON	("semicolon", ";"  , ';'),
		SPACE		("space"	, " "  , ' '),
		TAB			("tab"		, "\t" , '\t');

		private String mField;
		private String mStrValue;
		private char   mCharValue;

		DELIMITER_TYPE(String field, String strValue, char charValue) {
			mField     = field;
			mStrValue  = strValue;
			mCharValue = charValue;
		}

		@Override
		public String toString() {
			return mField;
		}

		public String getStrValue() {
			return mStrValue;
		}

		public char getCharValue() {
			return mCharValue;
		}

		/**
		 * Matches the names such as "comma" or "tab", not the delimiter characters, and returns
		 * null when none match.
		 */
		public static DELIMITER_TYPE getEnum(String field) {
			DELIMITER_TYPE ret = null;
			for (DELIMITER_TYPE type : values()) {
				if (type.mField.equals(field)) {
					ret = type;
					break;
				}
			}
			return ret;
		}
	}

	public static List<String> getDelimiterType() {
		List<String> array = new ArrayList<String>();
		for (DELIMITER_TYPE type : DELIMITER_TYPE.values()) {
			array.add(type.toString());
		}
		return array;
	}

	/**
	 * True only for the exact string "Present"; null or any other text gives false.
	 */
	public static boolean isHeaderPresent(String present) {
		return HEADER_TYPE.PRESENT.match(present);
	}

	public enum LINE_NUMBER_TYPE {
		ENABLE		("Enable"),
		DISABLED	("Disabled");

		private String mField;

		LINE_NUMBER_TYPE(String field) {
			mField = field;
		}

		@Override
		public String toString() {
			return mField;
		}

		public boolean match(String text) {
			return mField.equals(text);
		}

		public static String getString(int value) {
			String[] array = getArray();
			return array[value]; 
		}

		public static int getIndex(String name) {
			int ret = 0;
			String[] array = getArray(); 
			for (int i = 0; i < array.length; i++) {
				if (name.equals(array[i])) {
					ret = i;
				}
			}
			return ret;
		}

		public static String[] getArray() {
			List<String> array = new ArrayList<String>();
			for (LINE_NUMBER_TYPE type : values()) {
				array.add(type.toString());
			}
			return array.toArray(new String[0]);
		}

		public static boolean isEnable(String strLineNo) {
			return ENABLE.toString().equals(strLineNo);
		}
	}

	public static List<String> getLineNumberType() {
		List<String> array = new ArrayList<String>();
		for (LINE_NUMBER_TYPE type : LINE_NUMBER_TYPE.values()) {
			array.add(type.toString());
		}
		return array;
	}

	/**
	 * These defaults hold until the setters run; `read` overwrites the delimiter on every call,
	 * and `write` uses whatever is set at that time.
	 */
	protected DELIMITER_TYPE mDelimiterType = DELIMITER_TYPE.COMMA;
	protected UtilEncode.ENCODE_TYPE mEncodeType = UtilEncode.ENCODE_TYPE.UTF8;

	/**
	 * Reader state created by `open` in READ mode and shared by every `read` call; `mReadSize` and
	 * `mProgressValue` are only ever increased, so progress accumulates across records of the same
	 * file.
	 */
	private BufferedReader mBr = null;
	private long mReadSize = 0;
	private long mFileSize = 0;
	private int  mProgressValue = 0;
	public UtilCsv(Context context, String tag, STORE_MODE mode, String key) {
		super(tag, context, new ContextWrapper(context), mode, key);
	}

	public void setDelimiterType(DELIMITER_TYPE type) {
		mDelimiterType = type;
	}

	public void setEncodeType(UtilEncode.ENCODE_TYPE type) {
		mEncodeType = type;
	}

	@Override
	public RET_STATUS open(String filePath, IO_MODE mode, boolean isDirectlyPath) {
		RET_STATUS ret = super.open(filePath, mode, isDirectlyPath);
		if ((ret == RET_STATUS.SUCCESS) && (mode == IO_MODE.READ)) {
			try {
				// `available()` serves as the total size for the progress ratio; `read` treats 0
				// as nothing to read and returns null.
				mFileSize = mFis.available();
				// The enum's string is the charset name handed to `InputStreamReader`; a name the
				// platform does not support raises `UnsupportedEncodingException`, and `open` then
				// returns ERROR.
				mBr = new BufferedReader(new InputStreamReader(mFis, mEncodeType.toString()));
			} catch (UnsupportedEncodingException e) {
				Log.e(mTAG, "open() Error!! e="+e);
				e.printStackTrace();
				ret = RET_STATUS.ERROR;
			} catch (IOException e) {
				Log.e(mTAG, "open() Error!! e="+e);
				e.printStackTrace();
				ret = RET_STATUS.ERROR;
			}
		}
		return ret;
	}

	@Override
	public RET_STATUS open(String filePath, IO_MODE mode) {
		return open(filePath, mode, false);
	}

	@Override
	public RET_STATUS close() {
		try {
			// Only READ mode owns a reader; a failure closing it is only logged, so
			// `super.close()` still runs.
			switch(mMode) {
			case READ:
				if (mBr != null) {
					mBr.close();
				}
				break;
			default:
				break;
			}
		} catch(IOException e) {
			Log.e(mTAG, "mBr.close() Error!! e="+e);
			e.printStackTrace();
		}
		return super.close();
	}

	public ArrayList<String> read(IfsAsyncTask task, IfsViewerActivity activity, boolean isCnvHtmlTags) {
		Map<String, Object> map = activity.getParam();

		// The offset key must hold an Integer or unboxing throws, and the delimiter must be one of
		// the `DELIMITER_TYPE` names such as "comma".
		int headerOffset = ((Integer) map.get(UtilCsv.PRE_KEY_HEADER_OFFSET)).intValue();
		String delimiter = (String) map.get(UtilCsv.PRE_KEY_DELIMITER);

		return read(task, activity, headerOffset, delimiter, isCnvHtmlTags);
	}
	
	/**
	 * Returns the next record's fields, or null when the reader is missing, the size is zero, an
	 * error occurs, the file has ended, or it ends with a quote still open. The resolved delimiter
	 * also becomes the one later used by `write`.
	 */
	public ArrayList<String> read(IfsAsyncTask task, IfsViewerActivity activity, int headerOffset, String delimiter, boolean isCnvHtmlTags) {
		ArrayList<String> ret = null;
		mDelimiterType = DELIMITER_TYPE.getEnum(delimiter);
		if (mBr == null) {
			Log.e(mTAG, "Error!! read() mBr is null");
		} else if (mFileSize == 0) {
			Log.e(mTAG, "Error!! fileSize="+mFileSize);
		} else {
			try {
				int maxProgressValue = 0;
				if (task != null) {
					maxProgressValue = task.getMaxProgressValue();
				}
				// One-element arrays let `getRowData` hand the joined text and the quote state
				// back to this loop across lines.
				String[] joinStrBuf = {null};	// Splitted string
				Boolean[] isDoubleQuotesOpend = {false};

				/*
				 * Split CSV rows
				 * Callers of row by row.
				 * One csv record maybe have multiple row.
				 */
				while (true) {
					String rowStr = mBr.readLine();
					if (rowStr == null) {
						break;
					}
					
					/*
					 * Update progress bar for huge file
					 */
					int progressValue = 0;
					if (task != null) {
						// `getBytes()` uses the platform default charset and excludes the line
						// terminator, so the ratio is approximate. Example: 500 of 2000 bytes
						// gives 25, and with a maximum of 400 the bar value becomes 100.
						mReadSize += rowStr.getBytes().length;
						progressValue = (int)(mReadSize * 100 / mFileSize);
						progressValue = maxProgressValue * progressValue / 100;
						// Notifies only when the scaled value grows, so lines too short to move
						// the bar send no update.
						if (mProgressValue < progressValue) {
							mProgressValue = progressValue;
							task.notifyProgress(maxProgressValue, mProgressValue);
						}
					}

					/*
					 * Split CSV field
					 */
					ret = getRowData(mDelimiterType, joinStrBuf, rowStr, isCnvHtmlTags, isDoubleQuotesOpend);

					// A null result with the flag still set means a quote continues onto the next
					// line, so the loop reads on. An empty line returns an empty list and leaves
					// the flag as it was.
					if (!isDoubleQuotesOpend[0]) {
						break;
					}

				} /* while(true) */

				// Runs on every call that passes `AUTO_HEADER_OFFSET`, whatever record was
				// returned.
				if ((headerOffset == AUTO_HEADER_OFFSET) && (activity != null)) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put(PRE_KEY_HEADER_OFFSET, 1);	// DEFAULT Header1line
					activity.setParam(map);
				}
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "new BufferedReader() Error!! e="+e);
				e.printStackTrace();
				ret = null;
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "new BufferedReader() Error!! e="+e);
				if (activity != null) {
					activity.onNotifyOutOfMemory();
				}
				e.printStackTrace();
				ret = null;
			} catch (IOException e) {
				Log.e(TAG, "readLine() Error!! e="+e);
				e.printStackTrace();
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Writes one record as a line, fields joined by the current delimiter and encoded with the
	 * given charset name; fields go out as given, with no quotes added. Example: ["a","b"] with
	 * COMMA builds "a,b," and then drops the trailing comma, giving "a,b\n".
	 */
	public RET_STATUS write(String encode, List<String> rowArray) {
		RET_STATUS ret = RET_STATUS.SUCCESS;
		if (mFos == null) {
			Log.e(TAG, "write() mFos is null.");
			ret = RET_STATUS.ERROR;
		} else {
			StringBuffer wbuf = new StringBuffer();
			for (String field : rowArray) {
				wbuf.append(field);
				wbuf.append(mDelimiterType.getStrValue());
			}
			// Deleting one character is enough because every delimiter is one character; an empty
			// list leaves the buffer empty, so only "\n" is written.
			if (wbuf.length() != 0) {
				wbuf.delete(wbuf.length() - 1, wbuf.length());
			}
			wbuf.append("\n");
			try {
				mFos.write(wbuf.toString().getBytes(encode));
			} catch(IOException e) {
				Log.e(TAG, "write() Error!! e="+e);
				e.printStackTrace();
				ret = RET_STATUS.ERROR;
			}
		}
		return ret;
	}

	public RET_STATUS write(List<String> rowArray) {
		return write(mEncodeType.toString(), rowArray);
	}

	/**
	 * Remove surrounding double quotes of each field
	 * @param colList field list
	 * @return correct field list
	 */
	public static List<String> removeDoubleQuotes(List<String> colList) {
		List<String> ret = new ArrayList<String>();
		for (String str : colList) {
			int len = str.length();
			// Strips the quotes only when the field starts with a quote and its last quote is the
			// final character. Inner quotes are kept as they are, and an empty string or a lone
			// quote passes through unchanged.
			if ((len > 1) && ((str.indexOf('"') == 0) && (str.lastIndexOf('"') == len - 1))) {
				ret.add(str.substring(1, len - 1));
			} else {
				ret.add(str);
			}
		}
		return ret;
	}

	/**
	 * Get splitted string array, ignoring delimiters inside double quotes
	 * @param text
	 * @param doubleQuotes
	 * @param delimiter
	 * @param isOpend out: whether a double quote is left open
	 * @return String[]
	 */
	public static String[] splitDoubleQuotesTextBuffer(String text, char doubleQuotes, char delimiter, Boolean[] isOpend) {
		boolean openQuotes = false;
		int fromIndex = 0;
		int cnt = 0;
		StringBuilder buffer = new StringBuilder(text);
		List<String> tokens = new ArrayList<String>();
		// Each quote flips the open state, so a doubled quote inside a quoted field flips twice
		// and keeps the field open. Delimiters split only while no quote is open, and tokens keep
		// their quotes. Example with ',': a,"b,c",d gives a, "b,c" and d.
		for (int i = 0; i < buffer.length(); i++) {
			char c = buffer.charAt(i);
			if (c == doubleQuotes) {
				if (openQuotes == false) {
					openQuotes = true;
				} else {
					openQuotes = false;
				}
			}
			if (openQuotes == false) {
				if (c == delimiter) {
					// `cnt` always equals `i` here, so the token runs from the last split up to,
					// but not including, this delimiter.
					String token = buffer.substring(fromIndex, cnt);
					tokens.add(token);
					fromIndex = cnt + 1;
				}
			}
			cnt++;
		}
		// The tail after the last split is always added, so n splitting delimiters give n+1
		// tokens, and empty text or a trailing delimiter gives an empty last token.
		String token = buffer.substring(fromIndex, buffer.length());
		tokens.add(token);
		isOpend[0] = openQuotes;
		return tokens.toArray(new String[0]);
	}

	/**
	 * Split string row data (Only one row)
	 * @param type delimiter type
	 * @param joinStrBuf Splitted string
	 * @param rowStr
	 * @param isCnvHtmlTags
	 * @param isDoubleQuotesOpend
	 * @return csv record, or null if the next line is needed
	 */
	public static ArrayList<String> getRowData(DELIMITER_TYPE type,
												String[] joinStrBuf,
												String rowStr,
												boolean isCnvHtmlTags,
												Boolean[] isDoubleQuotesOpend) {
		String[] colArr;
		ArrayList<String> colList = new ArrayList<String>();
		// Null or empty input returns an empty list and leaves `joinStrBuf` and the open flag
		// untouched, so an empty line inside an open quote is not joined.
		if ((rowStr != null) && (rowStr.length() > 0)) {
			/*
			 * Split CSV field
			 */
			char delimiterKey = type.getCharValue();
			/*
			 * Append string if with double quotes.
			 */
			if (isDoubleQuotesOpend[0]) {
				/*
				 * Enable two lines or more. (TXT,CSV view)
				 */
				StringBuilder wb = new StringBuilder(joinStrBuf[0]);
				// "<br>" is used when the caller renders HTML, so a line break inside a quoted
				// field still shows.
				if (isCnvHtmlTags) {
					wb.append("<br>");
				} else {
					wb.append("\n");
				}
				wb.append(rowStr);
				joinStrBuf[0] = wb.toString();
			} else {
				joinStrBuf[0] = rowStr;
			}

			/*
			 * Ignore comma with double quotations.
			 */
			Boolean[] isOpend = {false};
			// The whole joined text is rescanned from its start each time, so a record of k lines
			// is scanned k times.
			colArr = splitDoubleQuotesTextBuffer(joinStrBuf[0], '"', delimiterKey, isOpend);
			// The rescan's state is kept, so a record spans as many physical lines as its quote
			// stays open.
			isDoubleQuotesOpend[0] = isOpend[0];
			if (isDoubleQuotesOpend[0]) {
				/*
				 * Request reading next line to format.
				 */
				colList = null;
			} else {
				/*
				 * Copy fields into the record
				 */
				int len = colArr.length;
				// Elements are copied as they are; quotes are not stripped here,
				// `removeDoubleQuotes` does that.
				for (int idxArr = 0; idxArr < len; idxArr++) {
					String colText = colArr[idxArr];
					colList.add(colText);
				}
			}
		}
		return colList;
	}

}
