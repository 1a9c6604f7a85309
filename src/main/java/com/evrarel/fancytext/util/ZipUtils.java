/*
 * Extracts ZIP archives, from a stream or a file path, into a destination directory. Both unzip
 * methods walk the entries in order and map each name through entryFile, which rejects names that
 * resolve outside the destination. They then create directories or copy file bytes. They return
 * true once every entry is written and false on the first IOException; entries already written
 * stay on disk.
 */
package com.evrarel.fancytext.util;

import com.evrarel.frame.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils{
    /**
     * Compares canonical paths, so ../ segments and symbolic links are resolved before the check:
     * with destPath /data/out/ and name ../x the path becomes /data/x, which lacks the prefix
     * /data/out/ and throws. The trailing separator in prefix keeps /data/outside from passing as
     * inside /data/out. The returned File is the non-canonical one.
     */
    private static File entryFile(String destPath, String name) throws IOException {
        File base = new File(destPath).getCanonicalFile();
        File file = new File(destPath + name);
        String path = file.getCanonicalPath();
        String basePath = base.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!path.equals(basePath) && !path.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return file;
    }

    public static boolean unzip(InputStream zipInputStream, String destPath){
        ZipInputStream in = null;
        FileOutputStream out = null;
        try {
            // The trailing slash is needed because entry names are appended directly to destPath.
            if (!destPath.endsWith("/"))
                destPath = destPath + "/";
            in = new ZipInputStream(zipInputStream);
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null){
                String name = entry.getName();
                if (entry.isDirectory()){
                    // Directory entry names end in a slash, which is dropped: res/ becomes res.
                    name = name.substring(0, name.length() - 1);
                    File folder = entryFile(destPath, name);
                    folder.mkdirs();

                }else{
                    Logger.info("ZIP", destPath + name);
                    File file = entryFile(destPath, name);
                    if (!file.exists()){
                        Logger.info("ZIP", "Create the file:" + destPath + name);
                        // Parent directories are made first because a file entry can come before
                        // its directory's entry, or have none.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    out = new FileOutputStream(file);
                    byte[] b = new byte[1024];
                    int len;
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // archive, so each loop copies one entry in 1024-byte chunks.
                    while((len=in.read(b))!=-1){
                        out.write(b,0,len);
                        out.flush();
                    }
                    out.close();
                }
            }
            in.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // An error leaves the streams open; closing them again after success is harmless.
            UiUtilsKt.closeQuietly(out);
            UiUtilsKt.closeQuietly(in);
        }
    }



    /**
     * Same extraction as the stream overload, reading the archive from a file path; a missing file
     * throws FileNotFoundException, an IOException, so the result is false.
     */
    public static boolean unzip(String zipFilePath,String destPath){
        ZipInputStream in = null;
        FileOutputStream out = null;
        try {

            if (!destPath.endsWith("/"))
                destPath = destPath + "/";
            in = new ZipInputStream(new FileInputStream(zipFilePath));
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null){
                String name = entry.getName();
                if (entry.isDirectory()){
                    name = name.substring(0, name.length() - 1);
                    File folder = entryFile(destPath, name);
                    folder.mkdirs();

                }else{
                    Logger.info("ZIP", destPath + name);
                    File file = entryFile(destPath, name);
                    if (!file.exists()){
                        Logger.info("ZIP", "Create the file:" + destPath + name);
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    out = new FileOutputStream(file);
                    byte[] b = new byte[1024];
                    int len;
                    while((len=in.read(b))!=-1){
                        out.write(b,0,len);
                        out.flush();
                    }
                    out.close();
                }
            }
            in.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // An error leaves the streams open; closing them again after success is harmless.
            UiUtilsKt.closeQuietly(out);
            UiUtilsKt.closeQuietly(in);
        }
    }
}
