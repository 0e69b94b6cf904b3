package at.dalvevex.dmfwalk;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the media server's sync.txt, a token like "version=2\nfiles=15", and returns it parsed.
 * When the server can't be reached, the task is cancelled, so onPostExecute does not run.
 */
public class CheckVersionTask extends AsyncTask<Void, Void, SyncToken>
{
    @Override
    protected SyncToken doInBackground(Void... voids)
    {
        try (InputStream in = new URL(UpdateMediaTask.serverPath() + "sync.txt").openStream()) {
            return SyncToken.parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException e) {
            e.printStackTrace();
            cancel(false);
            return null;
        }
    }
}
