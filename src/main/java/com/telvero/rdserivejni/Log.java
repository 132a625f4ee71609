/*
 * Logging facade whose d, v, e, i and w methods each take a tag and a message and do nothing, so
 * calls through it print no output.
 */
package com.telvero.rdserivejni;

public class Log
{
    public static boolean isDisableLog = true;

    public static void d(String strTag, String strMsg) {
    }

    public static void v(String strTag, String strMsg)
    {
    }

    public static void e(String strTag, String strMsg)
    {
    }

    public static void i(String strTag, String strMsg)
    {
    }

    public static void w(String strTag, String strMsg)
    {
    }
}
