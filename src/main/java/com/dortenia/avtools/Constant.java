/*
 * Holds mutable app-wide static values for version info, the registration key file name and
 * registration state.
 */
package com.dortenia.avtools;

public class Constant {
    public static String versionName = "2.8(20180624)";//版本名
    public static String versionDate = "201711";//生成时间
    public static String regKeyFileName = ".regkey.txt";
    public static boolean registered = false;//注册
}
