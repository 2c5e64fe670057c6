/*
 * Shares a file through a system chooser, deletes a directory tree depth-first, and copies single
 * files or whole trees. Sharing either sends a plain file Uri or a FileProvider content Uri with
 * read and write permission granted to the receiving app. The delete and copy routines report
 * success as a boolean and stop at the first failure, leaving the tree partly deleted or partly
 * copied. File copies share one static 4096-byte buffer, so the synchronized block makes
 * concurrent copies run one after another.
 */
package com.zenrenor.support.io;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils
{
    private static final byte[] copyBuffer = new byte[4096];

    public static void shareFile(Context context, File file, String mimeType, String title)
    {
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        share.setType(mimeType);
        context.startActivity(Intent.createChooser(share, title));
    }

    public static void shareFileWithProvider(Context context, String authority, File file, String mimeType,
                                             String title)
    {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The authority must match a FileProvider declared by the app, and the file must lie under
        // one of its configured paths.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, authority, file));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.setType(mimeType);
        context.startActivity(Intent.createChooser(shareIntent, title));
    }

    public static boolean deleteRecursively(File file)
    {
        boolean result = false;
        if (!file.isDirectory()) result = file.delete();
        else
        {
            // A directory that cannot be written fails at once, before any child is touched.
            if (!file.canWrite()) return false;
            //noinspection ConstantConditions
            if (file.list().length == 0)
            {
                result = file.delete();
            } else
            {
                //noinspection ConstantConditions
                for (String fileName : file.list())
                {
                    // Children are deleted before their parent, because a directory must be empty
                    // to be removed.
                    File child = new File(file.getAbsolutePath() + "/" + fileName);
                    if (child.isDirectory())
                    {
                        if (!deleteRecursively(child))
                        {
                            return false;
                        }
                    } else
                    {
                        if (!child.delete()) return false;
                    }
                }
                result = file.delete();
            }
        }
        return result;
    }

    public static boolean copyFile(File src, File dst)
    {
        boolean result = false;
        // Refuses to copy onto an existing directory; any other destination is created or
        // overwritten.
        if (!dst.exists() || !dst.isDirectory())
        {
            try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst))
            {
                synchronized (copyBuffer)
                {
                    int count;
                    // Copies in chunks of up to 4096 bytes until the stream reports no more data.
                    while ((count = in.read(copyBuffer)) > 0)
                    {
                        out.write(copyBuffer, 0, count);
                    }
                }
                result = true;
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static boolean copyDirectory(File src, File dest)
    {
        boolean result = false;

        // A missing source returns false without touching the destination.
        if (src.exists())
        {
            if (!src.isDirectory())
            {
                result = copyFile(src, dest);
            } else if ((dest.exists() || dest.mkdirs()) && dest.isDirectory())
            {
                File[] files = src.listFiles();
                for (File file : files)
                {
                    File dst = new File(dest.getAbsolutePath() + "/" + file.getName());
                    if (file.isDirectory())
                    {
                        if (!copyDirectory(file, dst)) return false;
                    } else
                    {
                        if (!copyFile(file, dst)) return false;
                    }
                }
                // An empty source directory still succeeds, leaving an empty destination
                // directory.
                result = true;
            }
        }
        return result;
    }
}
