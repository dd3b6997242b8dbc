package com.expand.util;

import android.content.Context;

import java.io.File;

/**
 * Paths under the app's own storage.
 */
public class SDCardUtils
{
    private static File root(Context context)
    {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    /**
     * The path of a file under the app's storage; its parent directories are made.
     */
    public static String formatFilePath(Context context, String... names)
    {
        File file = root(context);
        for (String name : names)
            file = new File(file, name);
        file.getParentFile().mkdirs();
        return file.getPath();
    }

    /**
     * The path of a directory under the app's storage, made if missing, ending with a separator.
     */
    public static String formatDirPath(Context context, CharSequence... names)
    {
        File dir = root(context);
        for (CharSequence name : names)
            dir = new File(dir, name.toString());
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }
}
