/*
 * String constants, each equal to its own field name, shared as keys.
 */
package com.zendavel.qsyncpro.common;

public final class IntentDef {
    public static String InitialSetup = "InitialSetup";
    public static String IsNewLogin = "IsNewLogin";
}
