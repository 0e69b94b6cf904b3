/*
 * Scans a QR code with the camera, shows the work its payload describes, plays the matching local
 * mp3, and keeps the media files in step with a server version. onCreate wires the views and loads
 * the saved SyncToken from sync.txt in internal storage. The scan button opens the camera preview,
 * and BarcodeProcessor, fed by the detector, posts the first code to the UI thread. That post
 * fills the text fields from a PayloadDecoder, closes the camera and hands the id to
 * executeDetection. The camera source and detector are shared fields that initCamSource rebuilds
 * on resume and that onPause releases, and one MediaPlayer field is reused across scans until
 * onDestroy releases it.
 */
package at.dalvevex.dmfwalk;

import android.Manifest;
import android.app.DownloadManager;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class MainActivity extends AppCompatActivity
{
    private BarcodeDetector bcDetector = null;
    private CameraSource camSource = null;
    /**
     * One processor serves the whole activity; initCamSource attaches it again to each newly built
     * detector.
     */
    private BarcodeProcessor bcp = new BarcodeProcessor();
    private SurfaceView surfaceView = null;
    /**
     * Null until the first playable scan, then reused for later files through reset and
     * setDataSource.
     */
    private MediaPlayer mp = null;
    private ImageButton btnScan = null;
    private ImageButton btnCheck = null;
    private ImageButton btnPlay = null;
    private ImageView imgMap = null;
    private TextView txtTitle = null;
    private TextView txtSubtitle = null;
    private TextView txtAuthor = null;
    private TextView txtTranslation = null;
    private TextView txtCast = null;
    private TextView txtDirector = null;
    private TextView txtSound = null;
    private TextView txtVersion = null;
    private ProgressBar pbDownload = null;
    /**
     * Version and file count last written to sync.txt, compared with the server's token in
     * checkVersion.
     */
    private SyncToken syncToken = null;
    /**
     * Id from the last decoded payload.
     */
    private int fileToPlay = 0;
    /**
     * Request code passed with the camera permission request.
     */
    private static final int CAM_PERMISSION = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initViews();

        getSyncInfo();
    }

    private void initViews()
    {
        btnScan = findViewById(R.id.btnIScan);
        btnCheck = findViewById(R.id.btnICheck);
        surfaceView = findViewById(R.id.surfaceView);
        txtTitle = findViewById(R.id.txtTitle);
        txtSubtitle = findViewById(R.id.txtSubtitle);
        txtAuthor = findViewById(R.id.txtAuthor);
        txtSound = findViewById(R.id.txtSound);
        txtDirector = findViewById(R.id.txtDirector);
        txtTranslation = findViewById(R.id.txtTranslation);
        txtCast = findViewById(R.id.txtCast);
        txtVersion = findViewById(R.id.txtVersion);
        // Shows "0" as the minor part until getSyncInfo replaces it with the saved token's
        // version.
        txtVersion.setText(String.format("APP VER: %s.%s", "1.0", "0"));
        imgMap = findViewById(R.id.imgMap);
        pbDownload = findViewById(R.id.pbDownload);
        btnPlay = findViewById(R.id.btnPlay);

        // A long press on the map shows or hides the play and check buttons together.
        imgMap.setLongClickable(true);
        imgMap.setOnLongClickListener((v) -> toggleService());
        btnPlay.setOnClickListener((v) -> pausePlayer());
        txtTitle.setText("...");
        btnScan.setOnClickListener((v) -> onScanClick(v));
        btnCheck.setOnClickListener((v) -> checkVersion());
        // The camera source draws into this surface, so when the surface goes the source is
        // stopped, released and nulled, letting initCamSource build a fresh one.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if(camSource != null) {
                    camSource.stop();
                    camSource.release();
                    camSource = null;
                }
            }
        });
        // The preview stays hidden until a scan starts, and onBackPressed reads this visibility to
        // tell whether a scan is open.
        surfaceView.setVisibility(View.INVISIBLE);
    }

    /**
     * Both buttons follow the play button's current state, so they always switch together;
     * returning true marks the long click as handled.
     */
    private boolean toggleService()
    {
        if(btnPlay.getVisibility() == View.VISIBLE) {
            btnPlay.setVisibility(View.INVISIBLE);
            btnCheck.setVisibility(View.INVISIBLE);
        } else {
            btnPlay.setVisibility(View.VISIBLE);
            btnCheck.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Reads sync.txt into one string, adding "\n" after each line. A new or empty file yields the
     * token (0, 0), which is written back so the next start reads "version=0\nfiles=0"; any other
     * content goes to SyncToken.parse. IOExceptions are only printed, while errors thrown by parse
     * are not IOExceptions and pass up to onCreate.
     */
    private void getSyncInfo() {
        File root = getFilesDir();
        File syncFile = new File(root, "sync.txt");
        BufferedReader rd = null;
        try {
            if (!syncFile.exists()) {
                syncFile.createNewFile();
            }

            rd = new BufferedReader(new FileReader(syncFile));
            String currentLine = null;
            StringBuilder sb = new StringBuilder();

            while ((currentLine = rd.readLine()) != null) {
                sb.append(currentLine).append("\n");
            }
            String content = sb.toString();
            if (content.length() == 0) {
                this.syncToken = new SyncToken(0, 0);
                writeSyncToken(syncFile);
            } else {
                this.syncToken = SyncToken.parse(content);
            }
            txtVersion.setText(String.format("APP VER: %s.%s", "1.0", this.syncToken.getVersion()));
            rd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The writer is opened with append false, so the file's content is replaced by the token's
     * two-line text form.
     */
    private void writeSyncToken(File syncFile)
    {
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(syncFile, false));
            writer.write(syncToken.toString());
            writer.flush();
            writer.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * CheckVersionTask fetches the server's token in the background, and its answer is handled on
     * the UI thread once it arrives. Any version difference, up or down, queues a download of every
     * file. The new token is saved right after queuing, before any download has finished.
     */
    private void checkVersion()
    {
        CheckVersionTask task = new CheckVersionTask() {
            @Override
            protected void onPostExecute(SyncToken token)
            {
                if (token.getVersion() != syncToken.getVersion())
                {
                    Toast.makeText(getApplicationContext(), "Upate required", Toast.LENGTH_SHORT).show();
                    DownloadManager dlm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                    // The bar's maximum becomes the server's file count and it gets one step
                    // before anything is queued; UpdateMediaTask sets the maximum again in the
                    // background.
                    pbDownload.setMax(token.getNrOfFiles());
                    pbDownload.incrementProgressBy(1);
                    // The activity is the task's context, so the files land in this activity's
                    // external files directory, where executeDetection looks for them.
                    UpdateMediaTask updMediaTask = new UpdateMediaTask(MainActivity.this,dlm, getFilesDir(), pbDownload);
                    updMediaTask.execute(token);
                    syncToken = token;
                    File sync = new File(getFilesDir(), "sync.txt");
                    writeSyncToken(sync);
                }
            }
        };
        task.execute();
    }

    /**
     * The operational check only shows a warning; the camera is opened either way.
     */
    private void onScanClick(View v)
    {
        if(bcDetector != null)
        {
            if(!bcDetector.isOperational())
            {
                Toast.makeText(getApplicationContext(), "Barcode API not operational", Toast.LENGTH_SHORT).show();
            }
        }
        startCam();
    }

    /**
     * Swaps the map for the preview and resets the title before building the camera source.
     * Without camera permission it asks for it and does not start the camera.
     */
    private void startCam()
    {
        imgMap.setVisibility(View.INVISIBLE);
        surfaceView.setVisibility(View.VISIBLE);
        txtTitle.setText("...");
        initCamSource();
        if(camSource != null)
        {
            try
            {
                if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    camSource.start(surfaceView.getHolder());
                }else{
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAM_PERMISSION);
                }
            } catch (IOException e)
            {
                Toast.makeText(getApplicationContext(), "Failed to start cam", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Camera and detector are released only when both exist, but the view always switches back to
     * the map. Nulling them makes the next initCamSource build new ones.
     */
    private void stopCam()
    {
        if(camSource != null && bcDetector != null)
        {
            camSource.stop();
            camSource.release();
            camSource = null;
            bcDetector.release();
            bcDetector = null;
        }
        surfaceView.setVisibility(View.INVISIBLE);
        imgMap.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed()
    {
        // Back while the preview is showing closes the scan instead of leaving the activity.
        if(surfaceView.getVisibility() == View.VISIBLE) {
            stopCam();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Builds a QR-only detector and a 1280x720 autofocus camera source on it, each only when
     * missing, so repeated calls from onResume and startCam reuse what exists. The processor is
     * set on every call.
     */
    private void initCamSource()
    {
        if(bcDetector == null)
        {
            bcDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        }

        if(camSource == null)
        {
            camSource = new CameraSource.Builder(this, bcDetector)
                    .setRequestedPreviewSize(1280, 720)
                    .setAutoFocusEnabled(true)
                    .build();
        }

        bcDetector.setProcessor(bcp);
    }

    private void executeDetection(int fileId)
    {
        File file = getExternalFilesDir("");
        // This local name hides the field of the same name, so the field is not changed here. For
        // example, id 7 gives "0007.mp3" under the external files directory.
        String fileToPlay = String.format("%04d.mp3", fileId);
        Uri uri = Uri.parse(String.format("%s/%s", file.getPath(), fileToPlay));
        // Parsing a plain path and turning it back with toString gives the same path, so this
        // tests the file itself.
        if(!new File(uri.toString()).exists())
        {
            //stop playback if file is not found...
            if(mp != null && mp.isPlaying())
            {
                stopPlayer();
                mp.release();
                mp = null;
            }
            return;
        }
        // A new player comes from MediaPlayer.create; an existing one is reset by stopPlayer,
        // given the new source and prepared. After an IOException the player is dropped, so the
        // next scan creates a new one.
        if(mp == null)
        {
            mp = MediaPlayer.create(MainActivity.this, uri);
            if(mp == null)
            {
                // An unreadable file gives no player; nothing plays.
                return;
            }
        } else
        {
            try {
                stopPlayer();
                mp.setDataSource(MainActivity.this, uri);
                mp.prepare();
            } catch (IOException e)
            {
                e.printStackTrace();
                mp.release();
                mp = null;
                return;
            }
        }
        startPlayer();
    }

    /**
     * With no player nothing happens; otherwise it pauses a playing player and shows the play icon
     * on green, or resumes a stopped one and shows the pause icon on yellow.
     */
    private void pausePlayer()
    {
        if(mp != null && mp.isPlaying())
        {
            mp.pause();
            btnPlay.setBackgroundResource(R.drawable.circle_green);
            btnPlay.setImageResource(android.R.drawable.ic_media_play);
        } else if(mp != null && !mp.isPlaying())
        {
            mp.start();
            btnPlay.setBackgroundResource(R.drawable.circle_yellow);
            btnPlay.setImageResource(android.R.drawable.ic_media_pause);
        }
    }

    /**
     * Needs a non-null, prepared player; executeDetection calls it only after create or prepare
     * has succeeded.
     */
    private void startPlayer()
    {
        mp.start();
        btnPlay.setBackgroundResource(R.drawable.circle_yellow);
        btnPlay.setImageResource(android.R.drawable.ic_media_pause);
    }

    private void stopPlayer()
    {
        if(mp == null)
            return;

        if(mp.isPlaying())
        {
            mp.stop();
            btnPlay.setBackgroundResource(R.drawable.circle_green);
            btnPlay.setImageResource(android.R.drawable.ic_media_play);
        }
        // Reset runs whether or not playback was on, returning the player to the idle state that
        // setDataSource requires in executeDetection.
        mp.reset();
    }

    @Override
    protected void onDestroy()
    {
        // The player is freed here because nothing else releases it once the activity goes.
        if(mp != null)
        {
            mp.stop();
            mp.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Camera and detector are freed whenever the activity leaves the foreground; onResume
        // rebuilds them, but the camera only starts on the next scan.
        if(camSource != null)
        {
            camSource.stop();
            camSource.release();
            camSource = null;
        }
        if(bcDetector != null)
        {
            bcDetector.release();
            bcDetector = null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        initCamSource();
    }

    /**
     * Detections arrive off the UI thread, so all view work is posted through txtTitle.post.
     */
    public class BarcodeProcessor implements Detector.Processor<Barcode>
    {
        @Override
        public void release()
        {
            // The toast shows only while the check button is visible, that is after a long press
            // on the map.
            if(btnCheck.getVisibility() == View.VISIBLE) {
                Toast.makeText(getApplicationContext(), "Detector release", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections)
        {
            final SparseArray<Barcode> codes = detections.getDetectedItems();
            if(codes.size() > 0)
            {
                txtTitle.post(() ->
                    {
                        String qrPayload = codes.valueAt(0).displayValue;
                        // Only the first detection of an open scan is used; the camera is closed
                        // below, so those still queued find the preview hidden.
                        if(qrPayload != null && surfaceView.getVisibility() == View.VISIBLE)
                        {
                            PayloadDecoder dec = new PayloadDecoder(qrPayload);
                            Toast.makeText(getApplicationContext(), String.format("Starte: %s", dec.getTitle()), Toast.LENGTH_SHORT).show();

                            //set all fields...
                            txtTitle.setText(dec.getTitle());
                            txtSubtitle.setText(dec.getSubTitle());
                            txtAuthor.setText(dec.getAuthor());

                            if(dec.getTranslation().length() > 0) {
                                txtTranslation.setText(String.format("Übersetzung: %s", dec.getTranslation()));
                            } else {
                                txtTranslation.setText("");
                            }

                            if(dec.getDirector().length() > 0) {
                                txtDirector.setText(String.format("Einrichtung: %s", dec.getDirector()));
                            } else {
                                txtDirector.setText("");
                            }

                            if(dec.getSound().length() > 0) {
                                txtSound.setText(String.format("Sounddesign: %s", dec.getSound()));
                            } else {
                                txtSound.setText("");
                            }

                            if(dec.getCast().length() > 0) {
                                // A cast containing ",", "+" or "und" gets the first label and any
                                // other gets the second; for example "A, B" takes the first.
                                if (dec.getCast().contains(",")  || dec.getCast().contains("+") || dec.getCast().contains("und")) {
                                    txtCast.setText(String.format("Es sprechen: %s", dec.getCast()));
                                } else {
                                    txtCast.setText(String.format("Es spricht: %s", dec.getCast()));
                                }
                            } else {
                                txtCast.setText("");
                            }

                            // getId throws NumberFormatException when the id is missing or not an
                            // integer. The fallback payload gives id 0, which plays "0000.mp3" if
                            // that file exists.
                            fileToPlay = dec.getId();
                            stopCam();
                            executeDetection(dec.getId());
                        }
                    });
            }
        }
    }
}
