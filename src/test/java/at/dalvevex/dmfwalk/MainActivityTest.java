/*
 * Drives MainActivity under Robolectric through its service menu, QR scanning, credits display,
 * playback and back and pause handling, asserting on view text, visibility and drawable resources.
 * start() grants the camera permission before setting the activity up, and scan() clicks the scan
 * button, then renders the payload as a QR bitmap and hands it to CameraSource.show, which reaches
 * the detector only while a camera is started. After each picture the main looper is idled, so
 * queued UI work is done before the asserts. mediaFile() gives a file media info so
 * ShadowMediaPlayer can play it.
 */
package at.dalvevex.dmfwalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * One controller per test instance; the helpers and the pause/resume steps all act on the
     * activity it sets up.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    MainActivity activity;

    void start()
    {
        // Granted before setup so the activity sees the permission from its first lifecycle step;
        // the no-permission test skips start() for that reason.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = controller.setup().get();
    }

    String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int visibility(int id)
    {
        return activity.findViewById(id).getVisibility();
    }

    /** Holds a QR code with the payload up to the camera and lets the UI run. */
    void show(String payload) throws Exception
    {
        // Encodes at 240 by 240 pixels; the loops below copy each matrix cell to one pixel, true
        // giving black and false giving white.
        BitMatrix matrix = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // Does nothing unless a camera was started, so a picture shown while the preview is closed
        // or paused is dropped.
        CameraSource.show(picture);
        // Runs what is queued on the main thread, so results from the detection reach the views
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void scan(String payload) throws Exception
    {
        activity.findViewById(R.id.btnIScan).performClick();
        show(payload);
    }

    /** Asserts the resources that the play button's background and icon were made from. */
    void assertPlayButton(int background, int icon)
    {
        ImageButton button = activity.findViewById(R.id.btnPlay);
        // Compares resource ids, because the shadow records which drawable resource each drawable
        // was created from.
        assertEquals(background, shadowOf(button.getBackground()).getCreatedFromResId());
        assertEquals(icon, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    /** Puts the named mp3 in the external files dir and tells the host's MediaPlayer about it. */
    void mediaFile(String name) throws Exception
    {
        File file = new File(activity.getExternalFilesDir(""), name);
        assertTrue(file.createNewFile());
        // Registers the file's path as a data source with 60000 ms duration and no preparation
        // delay, so ShadowMediaPlayer can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(file.getPath())),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void startCreatesSyncFileOrReadsIt() throws Exception
    {
        start();
        File sync = new File(activity.getFilesDir(), "sync.txt");
        // With no sync file present, startup writes the zero token and shows version 1.0.0.
        assertEquals("version=0\nfiles=0", new String(Files.readAllBytes(sync.toPath()), StandardCharsets.UTF_8));
        assertEquals("APP VER: 1.0.0", text(R.id.txtVersion));

        Files.write(sync.toPath(), "version=3\nfiles=2".getBytes(StandardCharsets.UTF_8));
        // A fresh activity is built so that its creation reads the rewritten file; the token
        // version=3 shows as 1.0.3.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("APP VER: 1.0.3", text(R.id.txtVersion));
    }

    @Test
    public void longPressOnMapTogglesServiceMenu()
    {
        start();
        assertEquals(View.INVISIBLE, visibility(R.id.btnPlay));
        // Each long press flips the play and check buttons together between invisible and visible.
        activity.findViewById(R.id.imgMap).performLongClick();
        assertEquals(View.VISIBLE, visibility(R.id.btnPlay));
        assertEquals(View.VISIBLE, visibility(R.id.btnICheck));
        activity.findViewById(R.id.imgMap).performLongClick();
        assertEquals(View.INVISIBLE, visibility(R.id.btnPlay));
        assertEquals(View.INVISIBLE, visibility(R.id.btnICheck));
    }

    @Test
    public void scanShowsCreditsAndClosesCamera() throws Exception
    {
        start();
        activity.findViewById(R.id.btnIScan).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.surfaceView));
        assertEquals(View.INVISIBLE, visibility(R.id.imgMap));

        // Payload keys are separated by semicolons; translation, director, sound and cast gain
        // German labels, and a cast naming two people ("Eva und Max") gets the plural "Es
        // sprechen".
        scan("id=7;title=Der Hof;subtitle=Teil 2;author=A. Berg;translation=K. Roth;director=M. Lenz;"
                + "sound=T. Graf;cast=Eva und Max");
        assertEquals("Starte: Der Hof", ShadowToast.getTextOfLatestToast());
        assertEquals("Der Hof", text(R.id.txtTitle));
        assertEquals("Teil 2", text(R.id.txtSubtitle));
        assertEquals("A. Berg", text(R.id.txtAuthor));
        assertEquals("Übersetzung: K. Roth", text(R.id.txtTranslation));
        assertEquals("Einrichtung: M. Lenz", text(R.id.txtDirector));
        assertEquals("Sounddesign: T. Graf", text(R.id.txtSound));
        assertEquals("Es sprechen: Eva und Max", text(R.id.txtCast));
        assertEquals(View.INVISIBLE, visibility(R.id.surfaceView));
        assertEquals(View.VISIBLE, visibility(R.id.imgMap));
    }

    @Test
    public void scanRulesForCastEmptyFieldsAndUnknownCodes() throws Exception
    {
        start();
        // The second scan, with no translation and a single cast member, checks that fields are
        // cleared rather than kept from the earlier code and that the label becomes "Es spricht".
        scan("id=7;title=Der Hof;translation=K. Roth;cast=Eva und Max");
        scan("id=8;title=Der Wald;cast=Eva");
        assertEquals("Es spricht: Eva", text(R.id.txtCast));
        assertEquals("", text(R.id.txtTranslation));

        // A code that is no key=value payload sets the title to the not-recognised text and clears
        // the credits.
        scan("Hallo");
        assertEquals("QR Code nicht erkannt", text(R.id.txtTitle));
        assertEquals("", text(R.id.txtCast));
    }

    @Test
    public void scanWithoutCameraPermissionRequestsItAndStartsNoPreview() throws Exception
    {
        // Set up without granting the camera permission, so the click requests it and no picture
        // gets through; the title keeps "...".
        activity = controller.setup().get();
        scan("id=7;title=Der Hof");
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("...", text(R.id.txtTitle));
    }

    @Test
    public void scanPlaysTheItemsReadableFileAndStopsWhenNextFileIsMissing() throws Exception
    {
        start();
        // The file for id 6 exists but has no media info, so the play button stays green with the
        // play icon.
        assertTrue(new File(activity.getExternalFilesDir(""), "0006.mp3").createNewFile());
        scan("id=6;title=Unlesbar");
        assertPlayButton(R.drawable.circle_green, android.R.drawable.ic_media_play);

        // Files are named by the id padded to four digits, so id 7 plays 0007.mp3 and the button
        // turns yellow with the pause icon.
        mediaFile("0007.mp3");
        scan("id=7;title=Der Hof");
        assertPlayButton(R.drawable.circle_yellow, android.R.drawable.ic_media_pause);

        // No 0009.mp3 exists, so playback of 0007 stops and the button returns to green play.
        scan("id=9;title=Fehlt");
        assertPlayButton(R.drawable.circle_green, android.R.drawable.ic_media_play);
    }

    @Test
    public void playButtonPausesAndResumes() throws Exception
    {
        start();
        mediaFile("0007.mp3");
        scan("id=7;title=Der Hof");
        // Each click toggles between paused (green, play) and playing (yellow, pause).
        activity.findViewById(R.id.btnPlay).performClick();
        assertPlayButton(R.drawable.circle_green, android.R.drawable.ic_media_play);
        activity.findViewById(R.id.btnPlay).performClick();
        assertPlayButton(R.drawable.circle_yellow, android.R.drawable.ic_media_pause);
    }

    @Test
    public void backClosesPreviewThenLeavesAndPauseReleasesCamera() throws Exception
    {
        start();
        activity.findViewById(R.id.btnIScan).performClick();
        // With the preview open, back only closes it and the activity keeps running.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, visibility(R.id.surfaceView));
        assertEquals(View.VISIBLE, visibility(R.id.imgMap));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btnIScan).performClick();
        // Pausing releases the camera, so the picture shown next is dropped, and resuming does not
        // reopen the preview: the title is still "..." until a new scan.
        controller.pause();
        show("id=7;title=Der Hof");
        controller.resume();
        show("id=7;title=Der Hof");
        assertEquals("...", text(R.id.txtTitle));
        scan("id=7;title=Der Hof");
        assertEquals("Der Hof", text(R.id.txtTitle));

        // With no preview open, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
