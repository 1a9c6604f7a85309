/*
 * Logging facade whose info, warn and debug methods discard every argument, producing no output.
 */
package com.evrarel.frame.util;

/**
 * 日志工具类（空实现，不输出任何日志）
 */
public class Logger {

    public static void info(Object... objs) {
    }

    public static void warn(Object... objs) {
    }

    public static void debug(Object... objs) {
    }

}
