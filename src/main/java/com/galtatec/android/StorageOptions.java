package com.galtatec.android;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class StorageOptions
    {
    /**
     * labels and paths are parallel: labels[k] describes paths[k]. Both are replaced together at
     * the end of determineStorageOptions.
     */
    public static String[] labels;
    public static String[] paths;
    public static int count = 0;
    /**
     * Determine the main folders to offer up as storage options.
     * Adds the app's download folder on every external storage the system reports,
     * then adds SD card folders found under /mnt/ that are not yet included.
     * Once determined, the names are put in
     * {@link #labels} and the paths in
     * {@link #paths}.
     */
    public static void determineStorageOptions(Context context)
        {
        final ArrayList<String> labels = new ArrayList<>();
        final ArrayList<String> paths = new ArrayList<>();

        // One counter numbers the external entries across both passes, so labels read "external1",
        // "external2" and so on without repeats.
        int i = 1;
        // array holding the primary and secondary external storage locations
        File[] possibleRoots = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_DOWNLOADS);

        for (final File f : possibleRoots)
            {
            // getExternalFilesDirs can return null entries for storage that is not mounted. Such
            // an entry throws here and is skipped.
            try
                {
                final String path = f.getAbsolutePath();
                String label = null;
                if (path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
                    label = context.getString(R.string.storage_internal);
                else
                    label = context.getString (R.string.storage_external) + i++;
                labels.add(label + "(" + spaceHumanReadable(f.getUsableSpace()) + context.getString(R.string.available_space) + ")");
                paths.add(path);
                Log.d ("debug", "standard folder: " + path);
                }
            catch (Exception ex)
                {
                // unavailable storage locations are skipped
                }
            }
        final String mntdir = "/mnt/";
        final File possibleDir = new File(mntdir);
        if (possibleDir.isDirectory())
            {
            final String[] list = possibleDir.list();
            if (list != null) // null when the listing is denied
            for (final String item : list)
                {
                final File subdir = new File(mntdir + item);
                if (subdir.isDirectory())
                    {
                    final String path = subdir.getAbsolutePath();
                    boolean found = false;
                    for (final String candidate : paths)
                        {
                        // A /mnt/ subdirectory counts as already listed when any known path starts
                        // with it, i.e. that path lies under it.
                        if (candidate.startsWith(path))
                            {
                            found = true;
                            break;
                            }
                        }
                    if (!found)
                        if (path.toLowerCase().contains("sd"))
                            {
                            paths.add(path + "/Android/data/"
                                    + context.getApplicationContext().getPackageName() + "/files/Download");
                            labels.add(context.getString (R.string.storage_external) + i++
                                    + "(" + spaceHumanReadable(subdir.getUsableSpace()) + context.getString(R.string.available_space) + ")");
                            Log.d ("debug", "extra folder: " + path);
                            }
                    }
                }
            }

        StorageOptions.labels = labels.toArray(new String[labels.size()]);
        StorageOptions.paths = paths.toArray(new String[paths.size()]);
        }

    /**
        * convert bytes to human readable format
        */
    public static String spaceHumanReadable(long numBytes) {
        // 1610612736 bytes gives "1.5GB". Below 1 GiB the MB figure is truncated, so 0 gives
        // "0MB". String.format uses the default locale, so the decimal separator may be a comma.
        if (numBytes >= 1024L*1024L*1024L) {
            return String.format("%.1f", ((float)numBytes/(1024L*1024L*1024L))) + "GB";
        } else {
            return (numBytes/(1024L*1024L)) + "MB";
        }
    }
    }
