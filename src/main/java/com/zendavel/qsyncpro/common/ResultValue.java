/*
 * Shared integer result codes: activity results, then success and failure codes for operations and
 * for app-version checks. RESULT_CUSTOMER_OK, RESULT_CUSTOMER_CANCELED and
 * RESULT_CUSTOMER_FIRST_USER match Android's Activity.RESULT_OK (-1), RESULT_CANCELED (0) and
 * RESULT_FIRST_USER (1).
 */
package com.zendavel.qsyncpro.common;

public class ResultValue {
	public static final int RESULT_CUSTOMER_OK = -1; 
	public static final int RESULT_CUSTOMER_CANCELED = 0;
	public static final int RESULT_CUSTOMER_FIRST_USER = 1;
	public static final int RESULT_CUSTOMER_LOGIN_IMMEDIATELY = 100;
	
	/**
	 * Operation codes use 0 or a positive value for success and negatives for errors. They overlap
	 * the activity codes above (E_FAILED and RESULT_CUSTOMER_OK are both -1), so a bare number
	 * does not show which group it came from.
	 */
	public static final int S_OK = 0;
	public static final int E_FAILED = -1;
	public static final int E_NO_CONSTRUCT = -2;
	public static final int E_PERMISSION_ERROR = -3;
	public static final int E_CONNECTION_FAIL = -4;
	public static final int E_NETWORK_DISCONNECTED = -5;
	public static final int E_PARAMETER_INVALID = -6;
	public static final int E_CANCELLED = -7;
	public static final int E_NO_ENABLE_STATION = -8;
	public static final int E_CONTROLLER_IS_NULL = -9;
	public static final int E_NOT_SYSTEM_ADMIN_USER = -10;
    public static final int E_NO_ENABLE_WEB = -11;

    public static final int E_FIRMWARE_NOT_SUPPORTED = -12;
    public static final int E_OUTOF_MAX_NUMBER = -15;
    public static final int E_FOLDER_PATH_NO_WRITE_PERMISSION= -16;
    /**
     * A success code that is positive, unlike S_OK, and marks a supported app version.
     */
    public static final int S_OK_APPVERSION_SUPPORT = 1;

	/**
	 * The two version-check errors take -13 and -14, which fit between -12 and -15 above.
	 */
	public static final int E_APPVERSION_GREATER_THAN_MAXVERSION = -13;
	public static final int E_APPVERSION_NOT_SUPPORT = -14;
}
