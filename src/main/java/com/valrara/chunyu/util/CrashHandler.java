/*
 * Builds a crash report from the custom key=value lines and the stack trace of the exception and
 * each of its causes. The report is written to a text file in logPath when external storage is
 * mounted, or in the app's internal files directory otherwise. Device details and the report are
 * then inserted as a row into the local exception table through the content resolver. Finally,
 * onExceptionHandled receives the stack trace text.
 */
package com.valrara.chunyu.util;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.support.libs.BaseCrashHandler;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class CrashHandler extends BaseCrashHandler {
	
	/**
     * 自定义信息
     */
    private final Map<String, String> customInfo = new LinkedHashMap<String, String>();
    
	public CrashHandler(Context context,String crashPath) {
		super(context, crashPath);
	}
	
	
	/**
	 * Failures while opening, writing or closing the file are swallowed, so writing a report
	 * cannot raise a second exception inside the crash handler.
	 */
	private void writeToFile(StringBuilder sb, File dir, String fileName){
        FileOutputStream fos = null;
        try
        {
            File file = new File(dir, fileName);
            fos = new FileOutputStream(file);
            // getBytes uses the platform default charset.
            fos.write(sb.toString().getBytes());
        }catch (Throwable t){

        }finally {
            if(fos != null){
                try {
                    fos.close();
                } catch (Throwable t) {

                }
            }
        }
	}
	
	@Override
	protected void handleException(Throwable exception) {
    

    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> entry : customInfo.entrySet()) {
      sb.append(entry.getKey()).append('=').append(entry.getValue()).append("\n");
    }
    sb.append("\n[Exception]\n");
    final Writer result = new StringWriter();
    final PrintWriter printWriter = new PrintWriter(result);
    exception.printStackTrace(printWriter);
    Throwable cause = exception.getCause();
    // Walks getCause until null and appends each cause's trace after the top-level trace.
    while (cause != null) {
      cause.printStackTrace(printWriter);
      cause = cause.getCause();
    }
    printWriter.close();
    String stackTrace = result.toString();
    sb.append(stackTrace);
    // FileOutputStream truncates an existing file, so crashes that format to the same date text
    // replace earlier reports.
    String fileName = "crash-" + dateFormat.format(new Date()) + ".txt";
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    {
    	File file = new File(logPath);
    	if(!file.exists())
    	{
    		// mkdirs also creates any missing parent directories of logPath.
    		file.mkdirs();
    	}
        writeToFile(sb, file, fileName);
    }
    else
    {
    	// Used when external storage is not mounted.
    	File file = context.getFilesDir();
    	writeToFile(sb, file, fileName);
    }
    
  //用户错误栈存本地数据库
	try {
		ContentValues cv = new ContentValues(10);
    	cv.put("version", "1.7.2");
        cv.put("system_version", android.os.Build.VERSION.RELEASE);
        cv.put("system_model",android.os.Build.MODEL);
        cv.put("device_brand",android.os.Build.BRAND);
        // The row key is built from the user id and the current time.
        cv.put("list_ids", AccountManager.getUserId()+System.currentTimeMillis());
        // user_id is stored only when the token is non-empty.
        if(!TextUtils.isEmpty(AccountManager.getToken()))
        {
            cv.put("user_id", AccountManager.getUserId());
        }
    	cv.put("stack_trace",sb.toString());
    	// A failed insert is only printed, so onExceptionHandled still runs.
    	ChunyuApp.instance.getContentResolver().insert(ChunyuContract.LocalExceptionTable.contentUri,cv);
	}catch (Exception e)
    {
    	e.printStackTrace();
    }
    
    // Receives only the stack trace, without the custom info lines.
    onExceptionHandled(stackTrace);
  }
}
