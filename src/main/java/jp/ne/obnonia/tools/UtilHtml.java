/*
 * Base for helpers that build HTML files. It holds the page title, the Uri of the last finished
 * file and a data counter. It supplies a writeToFile that empties its buffer after each successful
 * write, and an escaper for text placed inside markup.
 */
package jp.ne.obnonia.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UtilHtml extends BaseUtil{
	public static final String HEADER_LINE_NUMBER = "No.";

	public enum TEXT_CNV_TYPE {
		NORMAL,
		ESC_HTML,
	}
	public enum HTML_STATE {
		PRE_LOAD,
		NORMAL,
		WAIT_INFO,
	}
	/**
	 * Set by subclasses once a file is complete, and null until then.
	 */
	protected Uri mUri = null;
	protected String mTitle = null;
	protected long mDataCnt = 0;
	
// public
	public UtilHtml(Context context, String triggerName, String key, boolean debugMode){
		super(	triggerName
			  , context
			  , new ContextWrapper(context)
			  , key
			  , debugMode);
	}
	
	/**
	 * Returns ESC_HTML whatever file is passed.
	 */
	public static TEXT_CNV_TYPE getTextType(File file){
		
		return TEXT_CNV_TYPE.ESC_HTML;
	}
	
	public Uri getUri(){
		return mUri;
	}
	public void setTitle(String title)
	{
		mTitle = title;
	}
// protected
	protected boolean writeToFile(FileOutputStream fos, StringBuilder sb){
		boolean res = false;
		
		try {
			fos.write( sb.toString().getBytes() );
			fos.flush();
			// Clearing here lets callers append the next chunk to the same builder. On failure the
			// builder keeps its content.
			sb.setLength(0);
			res = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
	/**
	 * Escapes the five HTML-significant characters, and null gives "". Existing entities are
	 * escaped again: "a<b &lt;" becomes "a&lt;b &amp;lt;".
	 */
	protected String getEscapeHtml( String data ){
		StringBuilder sb = new StringBuilder(256);
		
		if( data == null ){
			return "";
		}
		
		for( int i=0; i < data.length() ; i++ ){
			if( data.charAt(i) == '<' ){
				sb.append("&lt;");
			}else if( data.charAt(i) == '>' ){
				sb.append("&gt;");
			}else if( data.charAt(i) == '\"' ){
				sb.append("&quot;");
			}else if( data.charAt(i) == '&' ){
				sb.append("&amp;");
			}else if( data.charAt(i) == '\'' ){
				sb.append("&#039;");
			}else{
				sb.append(data.charAt(i));
			}
		}
		return sb.toString();
	}
}
