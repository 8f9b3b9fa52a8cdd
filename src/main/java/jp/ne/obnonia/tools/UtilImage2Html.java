package jp.ne.obnonia.tools;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UtilImage2Html extends UtilHtml{

	private static final String DEFAULT_IMAGE_CSS = "image.css";

	public UtilImage2Html(Context context, String triggerName, String key,
			boolean debugMode) {
		super(context, triggerName, key, debugMode);
	}

	public RET_STATUS imageCnvToWriteHtml(IfsAsyncTask task, HTML_STATE htmlState, String fileName){
		
		FileOutputStream fos;
		try {
			// An existing file with this name is replaced.
			fos = mWrapper.openFileOutput(fileName, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return RET_STATUS.ERROR;
		}
		StringBuilder sb = new StringBuilder (1024*1024);
		// header section
		sb.append ("<!DOCTYPE html>\n");
		sb.append ("<html>\n");
		sb.append ("<head>\n");
		sb.append ("<link rel=\"stylesheet\" href=\"").append(DEFAULT_IMAGE_CSS).append("\" media=\"all\">\n");
		sb.append ("<meta http-equiv=\"Content-Type\""
				+ " content=\"text/html; charset=").append("UTF-8").append("\">\n");
		sb.append ("<title>").append(getEscapeHtml(mTitle)).append("</title>\n");
		sb.append ("</head>\n\n");
		
		sb.append("<body>\n\n");

		if( !writeToFile(fos, sb) ){
			return RET_STATUS.ERROR;
		}
		sb.setLength(0);
		
		sb.append("<img src=\"");
		// mTitle doubles as the image source, so it must hold the image path, relative to the
		// page, before this call; a null title gives an empty src.
		sb.append(getEscapeHtml(mTitle));
		sb.append("\" alt=\"\" title=\"");
		sb.append("Test");
		sb.append("\">").append("\n");
		
		
		// footer section
		sb.append ("</body>").append ("\n");
		sb.append ("</html>").append ("\n");
		
		if( !writeToFile( fos, sb ) ){
			return RET_STATUS.ERROR;
		}
		sb.setLength(0);
		
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return RET_STATUS.ERROR;
		}
		
		// Reached only after a successful close; any earlier error return leaves mUri as it was.
		mUri = Uri.parse("file://" + mWrapper.getFilesDir().getPath() + "/" + fileName );
		
		return RET_STATUS.SUCCESS;
	}
}
