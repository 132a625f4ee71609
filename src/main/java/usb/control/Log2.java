/*
 * Appends timestamped debug lines to a per-day text file under external storage, and does nothing
 * at all unless the static debugEnabled flag is on. The file name embeds day, month and year, so
 * UsbController's constructor can empty the same day's file.
 */
package usb.control;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public class Log2 {
	public static final int INFORMATION 			= 1;
	
	public static boolean debugEnabled 	= false;
	
	/**
	 * Creates the log directory on first use and the day's file if absent, then appends one line.
	 * Calendar.HOUR is the 12-hour field and no field is zero-padded, so 14:05:09 is written as
	 * 2:5:9:message. The type argument does not appear in the output.
	 */
	public static void writeLog(Object message, int type)
	{
		if(!debugEnabled) return;
	
		Calendar calendar = Calendar.getInstance();
		
		int dayofMonth 		= calendar.get(Calendar.DAY_OF_MONTH);
		int month			= calendar.get(Calendar.MONTH) + 1;
		int year 			= calendar.get(Calendar.YEAR);
		int hour 			= calendar.get(Calendar.HOUR);
		int minute 			= calendar.get(Calendar.MINUTE);
		int second			= calendar.get(Calendar.SECOND);
		
		String LOG_PATH = Environment.getExternalStorageDirectory().getPath() + "/iritech/logs/";
		String LOG_FILE = LOG_PATH + "Log_" + dayofMonth +"_" + month + "_" + year + ".txt";
		
		File logPath = new File(LOG_PATH);
		// if it not exist, create it
		boolean existingFile = logPath.exists();

		if (!existingFile) {

			
			debugLog("LOG_PATH not existed !");
			if (!logPath.mkdirs()) {
				debugLog("Failed to create log directory !");
				return;
			} else {
				debugLog("Create log directory ok !");
			}							
		}
		
		try {
			File logFile = new File(LOG_FILE);
			if(logFile.exists() == false)
			{
				if(logFile.createNewFile() == false)
				{
					debugLog("Cannot create file!");
				}
			}			
			try (FileOutputStream fOut = new FileOutputStream(logFile, true);
				 OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut)) {
				myOutWriter.append(hour + ":" + minute + ":" +  second + ":" + message + "\n");
			}
						
		} catch (Exception ex) {
			debugLog("Failed to create log file !");
			return;
		}		
	}
	public static void debugLog(Object message)
	{
		if(debugEnabled)
		{
			String.valueOf(message);
		}
	}
}
