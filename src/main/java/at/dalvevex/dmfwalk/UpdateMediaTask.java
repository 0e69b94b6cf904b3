/*
 * Queues one DownloadManager request per media file counted in the token, each saved into the
 * app's external files directory, and moves a progress bar as requests are queued. onPreExecute
 * shows the bar, doInBackground queues the requests and publishes each index, onProgressUpdate
 * sets the bar, and onPostExecute hides it. The bar is hidden once everything is queued, not when
 * the downloads finish.
 */
package at.dalvevex.dmfwalk;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

public class UpdateMediaTask extends AsyncTask<SyncToken, Integer, String>
{
    private DownloadManager dlm;
    private File root;
    private ProgressBar pb;
    private Context context;
    private static final String SRV_PATH = "https://media-files.example/";

    /**
     * The media server's address: SRV_PATH, unless the system property dmfwalk.server names
     * another, such as "http://127.0.0.1:8000/".
     */
    static String serverPath()
    {
        return System.getProperty("dmfwalk.server", SRV_PATH);
    }

    UpdateMediaTask(Context context, DownloadManager dlm, File root, ProgressBar pb)
    {
        this.dlm = dlm;
        this.context = context;
        this.root = root;
        this.pb = pb;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        pb.setVisibility(View.VISIBLE);
        pb.setIndeterminate(false);
    }

    @Override
    protected String doInBackground(SyncToken... tokens) {
        pb.setMin(0);
        pb.setMax(tokens[0].getNrOfFiles());

        // A count of 3 queues "0000.mp3", "0001.mp3" and "0002.mp3"; a count of 0 queues nothing.
        for (int i = 0; i < tokens[0].getNrOfFiles(); i++) {
            // For example, i = 12 gives "0012.mp3" at the server path + "0012.mp3". This is the
            // name executeDetection looks for.
            String fileName = String.format("%04d.mp3", i);
            String url = String.format("%s%s", serverPath(), fileName);
            Uri uri = Uri.parse(url);
            DownloadManager.Request req = new DownloadManager.Request(uri);
            req.setTitle(String.format("File Nr. %d", i));
            req.setDescription("Downloading media files...");
            String destFile = String.format("%s/%s", context.getExternalFilesDir(""), fileName);
            File file = new File(destFile);
            // The old copy is gone as soon as its request is queued, so until the new file arrives
            // executeDetection finds no file for that id and stops playback.
            if(file.exists())
            {
                file.delete();
            }
            req.setDestinationInExternalFilesDir(context, "", fileName);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            dlm.enqueue(req);
            // Progress is the index just queued, so the last value reported is the count minus
            // one.
            publishProgress(i);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        pb.setProgress(values[0], true);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        pb.setVisibility(View.INVISIBLE);
    }
}
