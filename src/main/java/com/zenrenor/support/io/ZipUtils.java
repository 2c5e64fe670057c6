/*
 * Extracts every entry of a zip archive into a destination directory and returns true only if all
 * of them were written. Entry names come in order from a ZipInputStream, while each entry's bytes
 * are read through a ZipFile opened on the same archive. Directory entries are created, file
 * entries get their parent directories first, and any failure returns false, leaving the files
 * already extracted in place. IOExceptions are printed and also yield false.
 */
package com.zenrenor.support.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipUtils
{
    public static boolean unzip(File zipFile, String destDir)
    {
        boolean result = false;
        final byte[] buf = new byte[1024]; //The buffer
        try (FileInputStream fileInputStream = new FileInputStream(zipFile);
             ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
             ZipFile zFile = new ZipFile(zipFile))
        {
            int bytesRead; //The number of bytes that read
            ZipEntry zipEntry;
            File dstDir = new File(destDir);
            // An existing path that is a plain file, or a directory that cannot be created, skips
            // extraction and returns false.
            if (dstDir.exists() ? dstDir.isDirectory() : dstDir.mkdirs())
            {
                while ((zipEntry = zipInputStream.getNextEntry()) != null)
                {
                    File file = new File(dstDir + "/" + zipEntry.getName());
                    // Refuse entries that would be written outside the destination directory
                    if (!file.getCanonicalPath().startsWith(dstDir.getCanonicalPath() + File.separator)) return false;
                    if (zipEntry.isDirectory())
                    {
                        if (!(file.exists() ? file.isDirectory() : file.mkdirs())) return false;
                    } else
                    {
                        File parentFile = file.getParentFile();
                        // Needed because an archive may list a file before, or without, the
                        // directory entry that contains it.
                        if (!parentFile.exists() && !parentFile.mkdirs()) return false;
                        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
                             InputStream is = zFile.getInputStream(zipEntry))
                        {
                            // Reads the entry in 1024-byte chunks until the stream returns -1.
                            while ((bytesRead = is.read(buf)) != -1)
                            {
                                fileOutputStream.write(buf, 0, bytesRead);
                            }
                        }
                    }
                }
                result = true;
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }
}
