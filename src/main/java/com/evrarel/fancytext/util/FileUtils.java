/*
 * Two text readers: one loads an app raw resource, the other fetches a URL with HTTP GET. Both
 * read line by line and join the lines with no separator, so "a\nb" comes back as "ab". Both turn
 * failures into a returned string instead of an exception.
 */
package com.evrarel.fancytext.util;

import com.evrarel.fancytext.FTApplication;
import com.evrarel.frame.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    /**
     * 从raw文件夹读取文件
     *
     * @param resourseId 文件名称（id）
     * @return String 文件内容
     */
    public static String readRawResource(int resourseId) {

        // 初始化
        InputStream inputStream = null;
        BufferedReader inputStreamReader = null;

        try {

            // 将文件内容逐行读取
            StringBuilder sb = new StringBuilder();
            String newLine;
            // Any exception while opening, such as an unknown resource id, lands in the outer
            // catch and yields an empty string.
            inputStream = FTApplication.Companion.getApplication().getResources().openRawResource(resourseId);
            inputStreamReader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                while ((newLine = inputStreamReader.readLine()) != null) {
                    sb.append(newLine);
                }
                inputStream.close();
                inputStreamReader.close();
            } catch (IOException e) {
                // A read error is logged and the lines read so far are returned.
                Logger.debug(e);
            }
            return sb.toString();

        } catch (Exception e) {
            return "";
        }
    }

    public static String fetchUrl(String urlStr) {
        long beginTime = System.currentTimeMillis();
        SimpleDateFormat formatter =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Logger.debug("NetUtil", urlStr + " 开始时间 ==== " + formatter.format(new Date(beginTime)));
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        StringBuilder netJson = new StringBuilder();
        InputStreamReader in = null;
        try {

            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            // Timeouts of 7 s to connect and 10 s between reads bound how long the calling thread
            // blocks; Android rejects network calls on the main thread, so this must run
            // elsewhere.
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(10000);

            int statusCode = connection.getResponseCode();

            String codeStr = "" + statusCode;
            // Any 4xx status, 403 as well as 404, returns the literal text "404"; the finally
            // block still disconnects.
            if (codeStr.startsWith("4")) {
                Logger.info("NetUtil", urlStr + "response code " + codeStr  + "====>>" + (System.currentTimeMillis() - beginTime) + "毫秒  ");
                return "404";
            }

            in = new InputStreamReader(connection.getInputStream());

            // Only a 200 body is read; other non-4xx statuses, such as 204, return an empty
            // string.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(in);
                String newLine;
                while ((newLine = reader.readLine()) != null) {
                    netJson.append(newLine);
                }
            }

            Logger.info("NetUtil", urlStr + " response ====>>" + (System.currentTimeMillis() - beginTime) + "毫秒  ");
        } catch (Exception e) {
            // Exceptions, including one from getInputStream, are logged and the method goes on to
            // return what was collected, often "".
            Logger.info(e);
        }  finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.info(e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.info(e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        Logger.info("NetUtil", urlStr + "====>>" + (System.currentTimeMillis() - beginTime) + urlStr + ": ==> get net json ===  " + JsonFormatter.format(netJson.toString()));
        return netJson.toString();
    }
}
