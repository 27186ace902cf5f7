/*
 * Collects the files ending in ".dmp" from the dumps folder and, when there are any, uploads them
 * one by one on a single worker thread named after TAG. The listener's description is read once on
 * that thread and sent with every dump. A dump is deleted only after a 2xx answer, so failed ones
 * stay in the folder for the next call. The end runnable is posted to the main looper in both
 * paths, from a finally block when uploads run, so it follows even an unchecked exception from the
 * listener.
 */
package net.hockeyapp.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Sends the native crash dumps (*.dmp) left in a folder to the crash server, each with the
 * listener's description, and removes the ones the server took. Sending runs on a worker thread;
 * the end runnable always runs afterwards on the main thread, whether anything was sent or not.
 */
public class NativeCrashManager
{
    private static final String TAG = "NativeCrashManager";
    /**
     * Used as both the connect and the read timeout, so each connect and each blocking read gives
     * up after 10 s.
     */
    private static final int TIMEOUT_IN_MS = 10000;

    private final String _identifier;
    private final CrashManagerListener _listener;
    private final String _dumpsDirectory;
    private final Runnable _onEnded;
    /**
     * Bound to the main looper, so _onEnded runs on the main thread whichever thread posts it.
     */
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    public NativeCrashManager(Activity activity, String identifier, CrashManagerListener listener,
            String dumpsDirectory, Runnable onEnded)
    {
        _identifier = identifier;
        _listener = listener;
        _dumpsDirectory = dumpsDirectory;
        _onEnded = onEnded;
    }

    public void handleDumpFiles()
    {
        // listFiles returns null when the path is not a readable directory; the suffix match is
        // case-sensitive, so "crash.DMP" is skipped.
        final File[] dumps = new File(_dumpsDirectory).listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.endsWith(".dmp");
            }
        });

        // Posted rather than run directly, so the end runnable always runs later on the main
        // thread, even when this method is called there.
        if (dumps == null || dumps.length == 0)
        {
            _mainHandler.post(_onEnded);
            return;
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String description = _listener.getDescription();
                    for (File dump : dumps)
                    {
                        if (upload(dump, description))
                        {
                            Log.i(TAG, "Sent " + dump.getName());
                            // Reached only after a 2xx answer; any other answer or an IOException
                            // leaves the dump for a later call.
                            dump.delete();
                        }
                    }
                }
                finally
                {
                    // The finally block ensures the splash-side end runnable is posted even when
                    // an exception escapes the loop.
                    _mainHandler.post(_onEnded);
                }
            }
        }, TAG).start();
    }

    /**
     * Posts the dump as a multipart form to the crash server; true when the server took it.
     */
    private boolean upload(File dump, String description)
    {
        // A fresh boundary per request; the same string is declared in the Content-Type and
        // written between the parts.
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection connection = null;
        try
        {
            // A malformed URL throws MalformedURLException, an IOException, so it ends in the
            // catch below and returns false.
            URL url = new URL(Constants.BASE_URL + "api/2/apps/" + _identifier + "/crashes/");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_IN_MS);
            connection.setReadTimeout(TIMEOUT_IN_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Opening the output stream connects, so a timeout or a refused proxy tunnel surfaces
            // here as an IOException.
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.writeBytes("--" + boundary + "\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"description\"\r\n\r\n");
            // writeBytes keeps only the low byte of each char, so the description goes through
            // UTF-8 bytes instead; null is sent as an empty part.
            out.write((description == null ? "" : description).getBytes("UTF-8"));
            out.writeBytes("\r\n--" + boundary + "\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"attachment0\"; filename=\"" + dump.getName() + "\"\r\n");
            out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
            InputStream in = new FileInputStream(dump);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                // Copies 8 KB at a time, so the dump is never held whole in memory.
                while ((count = in.read(buffer)) > 0)
                    out.write(buffer, 0, count);
            }
            finally
            {
                in.close();
            }
            out.writeBytes("\r\n--" + boundary + "--\r\n");
            out.close();

            // Blocks for the server's answer; for example 201 returns true, while 502 returns
            // false and keeps the dump.
            int status = connection.getResponseCode();
            Log.i(TAG, "Upload of " + dump.getName() + " answered " + status);
            return status >= 200 && status < 300;
        }
        catch (IOException e)
        {
            Log.w(TAG, "Upload of " + dump.getName() + " failed: " + e);
            return false;
        }
        finally
        {
            // Runs on success and on failure alike.
            if (connection != null)
                connection.disconnect();
        }
    }
}
