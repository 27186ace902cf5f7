// Stand-in for the expansion-file downloader library's helpers: names and checks the expansion
// files in the app's OBB folder.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers
{
    public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode)
    {
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    /**
     * The app's OBB folder on the shared storage: Android/obb/<package>.
     */
    public static String generateSaveFileName(Context context, String fileName)
    {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator
                + "obb" + File.separator + context.getPackageName() + File.separator + fileName;
    }

    /**
     * True when the file is there with the given size; a file of another size is deleted when
     * asked.
     */
    public static boolean doesFileExist(Context context, String fileName, long fileSize, boolean deleteFileOnMismatch)
    {
        File file = new File(generateSaveFileName(context, fileName));
        if (file.exists())
        {
            if (file.length() == fileSize)
                return true;
            if (deleteFileOnMismatch)
                file.delete();
        }
        return false;
    }
}
