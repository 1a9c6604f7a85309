/*
 * Records crashes. init installs the holder as the default uncaught exception handler. On a crash,
 * saveCrashLog builds a report from a timestamp, a fixed header line, a stack-frame location and
 * the stack trace, and appends it to a timestamp-named text file in the log directory. The write
 * goes through TaskExecutor.runInBackground, so it runs on a pool thread when called from the main
 * thread and inline otherwise; uncaughtException then waits briefly and ends the process.
 */
package com.evrarel.fancytext.util;

import android.content.Context;
import android.os.Environment;

import com.evrarel.fancytext.task.TaskExecutor;
import com.evrarel.frame.util.Logger;
import com.evrarel.frame.util.PathUtils;
import com.facebook.stetho.common.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 1.: 需要在应用启动时调用function: init() 初始化.
 * 2.: 程序崩溃时直接调用静态函数: ContextHolder.saveCrashLog(ex) 保存错误日志信息
 */
public class ContextHolder implements Thread.UncaughtExceptionHandler {
    private static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().toString();
    private static ContextHolder instance = new ContextHolder();
    private Context context;

    public static ContextHolder getInstance() {
        return instance;
    }

    /**
     * Each call builds a fresh name from the current second, shaped like [yyyy-MM-dd HH:mm:ss]
     * .txt, and creates the directory and file if missing; a failed create is only printed, and
     * the path is returned either way.
     */
    public static String getLogFilePath() {
        File outDir = new File(PathUtils.getLogDir());
        if (!outDir.exists()) {
            outDir.mkdirs();
        }

        // get file
        File outFile = new File(outDir + File.separator + timestamp() + ".txt");

        if (!outFile.exists()) {
            try {
                outFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LogUtil.e("程序发生崩溃, 保存当前错误日志信息, 文件路径:" + outFile);
        return outFile.toString();
    }

    /**
     * Returns an empty string for null, or when any exception in the cause chain is an
     * UnknownHostException, so an IOException caused by one yields ""; otherwise it returns the
     * full printed trace of e, causes included.
     */
    public static String getStackTraceText(Throwable e) {
        if (e == null) return "";
        Throwable inner = e;
        while (inner != null)  {
            if (inner instanceof UnknownHostException) {
                return "";
            }
            inner = inner.getCause();
        }

        StringWriter sr = new StringWriter();
        PrintWriter pw = new PrintWriter(sr);
        e.printStackTrace(pw);

        return sr.toString();
    }

    /**
     * Synchronized so concurrent reports do not interleave; the writer opens in append mode, so
     * reports within the same second go into one file.
     */
    public static synchronized void appendToLog(String message) {
        FileWriter fw = null;
        try {
            fw = new FileWriter(getLogFilePath(),true);
            fw.write(message);
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    Logger.debug(e);
                }
            }
        }
    }

    public static void saveCrashLog(final Throwable ex) {

        // On the main thread the write is queued on the pool; from any other thread, including a
        // crashing worker, it finishes before this method returns.
        TaskExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                LogUtil.i("saveCrashLogInfo........." + ex.toString());

                Logger.debug(ex);

                final StringBuilder sb = new StringBuilder();

                sb.append(timestamp()).append(" V: 1.1.2  VERSION_CODE: 2018071102Activity");
                sb.append("\n");
                sb.append(callerLocation());
                sb.append("\n");

                sb.append(" [CRASH起始点] --> ");
                sb.append(getStackTraceText(ex));
                sb.append("\n");

                final String msg = sb.toString();
                Logger.debug(msg);

                appendToLog(msg);
            }
        });
    }

    /**
     * Returns the first frame that is not native, not in Thread and not in LogUtil, formatted as
     * [threadId: file : line : method]---, or an empty string if every frame is skipped.
     */
    private static String callerLocation() {
        StackTraceElement[] elems = Thread.currentThread().getStackTrace();
        if (elems == null) return "";

        for(StackTraceElement e: elems) {
            if (e.isNativeMethod()) continue;
            if (e.getClassName().equals(Thread.class.getName())) continue;
            if (e.getClassName().equals(LogUtil.class.getName())) continue;

            return "[" + Thread.currentThread().getId()
                    + ": " + e.getFileName() + " : " + e.getLineNumber() + " : " + e.getMethodName() + "]---";
        }
        return "";
    }

    private static String timestamp() {
        // SimpleDateFormat instances are not thread-safe, so each call makes its own.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return "[" + formatter.format(new Date(System.currentTimeMillis())) + "] ";
    }

    private ContextHolder() {
    }

    /**
     * Must run at app start; it replaces the default uncaught exception handler for every thread
     * of the process.
     */
    public void init(Context context) {
        this.context = context;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        // The 2000 ms sleep gives a save queued on the pool time to run before the process is
        // killed; a save that ran inline is already done.
        saveCrashLog(ex);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Logger.debug(e);
        }

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }
}
