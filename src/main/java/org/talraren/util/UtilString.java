/*
 * Supplies fixed relative folder paths under the app folder name; the local folder path ignores
 * the Context it receives.
 */
package org.talraren.util;

import android.content.Context;

public class UtilString {
	public final static String 		APP_FOLDER_NAME = "Qsync";
	public final static String 		TEMP_FOLDER_PATH = "/"+APP_FOLDER_NAME+"/tmp/";
	private final static String 	LOCAL_FOLDER_PATH = "/"+APP_FOLDER_NAME+"/localfolder/";
	
	public static String getLocalFolderPath( Context aContext )
	{
		return LOCAL_FOLDER_PATH;
	}
	
	public static String getTempFolderPath(){
		return TEMP_FOLDER_PATH;
	}
}
