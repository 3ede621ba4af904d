/*
 * Drives court recording end to end under Robolectric. setUp signs a user in, uploads a 6x4 PNG as
 * their picture over HTTP, stores them in the app database and registers ContactsProvider.
 * openCourt reaches CourtActivity through MainActivity's Library tab and keeps the scan intent,
 * which scan() later answers with a court name. The tests then press duration and start buttons
 * and poll the camera endpoint on port 3000, keyed by the user's e-mail, through awaitCamera until
 * its JSON state becomes recording, stopped, uploaded or removed. The email and scanIntent fields
 * carry state from setUp and openCourt into these helpers, so openCourt must run before scan.
 */
package com.dorvimex;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvimex.database.DatabaseController;
import com.dorvimex.model.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Court recording from the library's court button, the court camera's stand-in and the timer. */
@RunWith(AppTestRunner.class)
public class CourtTest {

    /**
     * Set in setUp from the signed-in user. It names the uploaded picture, keys the camera URL and
     * is the "email" extra expected on the return to MainActivity.
     */
    private String email;
    /**
     * Filled by openCourt. receiveResult has to be given the intent that was started, so scan()
     * only works after openCourt.
     */
    private Intent scanIntent;

    /** The phone's contacts: contact 7 is "Rafa" with a 6x4 photo. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Returning true reports that the provider loaded, so the content resolver will route
         * com.android.contacts queries to it.
         */
        public boolean onCreate() {
            return true;
        }

        /**
         * The contact ID in the URI is never read, so any contact URI resolves to the same person.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The row holds one value: the PNG bytes when the path ends in /photo, otherwise the
            // name "Rafa". MatrixCursor.addRow needs as many values as projection columns, so this
            // fits only one-column projections.
            cursor.addRow(new Object[]{uri.getPath().endsWith("/photo") ? png() : "Rafa"});
            return cursor;
        }

        /**
         * The type, insert, delete and update methods do nothing, because the tests only read
         * contacts.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A 6x4 PNG. */
    static byte[] png() {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The width and height differ so the tests can see the app reshape the image. Both the
            // user's picture and the contact photo come from here, and the tests expect 4x4
            // bitmaps back.
            ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", png);
            return png.toByteArray();
        } catch (Exception e) {
            // The checked exception from ImageIO is wrapped so png() can be called from query(),
            // which declares no exceptions.
            throw new RuntimeException(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.stub("backend", TestSupport.BACKEND);
        TestSupport.stub("camera", TestSupport.CAMERA);
        TestSupport.stub("media", TestSupport.MEDIA);
        TestSupport.quietFacebook();
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        User user = TestSupport.signIn("Ana");
        email = user.getEmail();
        user.setPassword("secret1");
        user.setPicture(email.substring(0, email.indexOf('@')) + ".png");
        // PUTs the PNG to /pictures/<name> on the local host's default port and requires 200. This
        // gives the court screen a picture to load into leftPlayer.
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1/pictures/" + user.getPicture()).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(png());
        assertEquals(200, put.getResponseCode());
        // The user is stored after setPassword and setPicture, so the saved record names the
        // uploaded file before MainActivity reads it.
        new DatabaseController(RuntimeEnvironment.getApplication()).addUser(user);
    }

    /** Signs in at MainActivity, clicks the Library tab's court button: the court screen with its scan started. */
    private CourtActivity openCourt() throws Exception {
        // visible() attaches the window so views are laid out and can take clicks.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // Selecting the tab posts work to the main looper. Idling runs it so courtVideo is present
        // before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.courtVideo).performClick();
        CourtActivity court = TestSupport.next(main);
        ShadowActivity.IntentForResult scan = shadowOf(court).getNextStartedActivityForResult();
        assertEquals(VerticalOrientationCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(49374, scan.requestCode);
        // Robolectric records the scan both as a for-result start and as a plain start. The plain
        // intent is kept because receiveResult matches a result to the intent that started it.
        scanIntent = shadowOf(court).getNextStartedActivity();
        return court;
    }

    private void scan(CourtActivity court, String name) {
        // The result extras have the shape of a QR scan: SCAN_RESULT carries the court name and
        // the format is QR_CODE.
        Intent result = new Intent().putExtra("SCAN_RESULT", name).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(court).receiveResult(scanIntent, Activity.RESULT_OK, result);
    }

    /** The recording the camera stand-in keeps for the user, or null (404). */
    private JSONObject camera() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:3000/camerapi/" + email).openConnection();
        // A 404 means no recording exists for this user. It is returned as null so callers can
        // assert that nothing was started.
        if (connection.getResponseCode() == 404) return null;
        try (InputStream in = connection.getInputStream()) {
            // The "\A" delimiter makes Scanner read the whole body as a single token.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /**
     * Polls through idleUntil with a limit of 10000 until the camera reports the given state. When
     * toast is non-null, the latest toast must also match it; a null toast skips that check.
     */
    private void awaitCamera(final String state, final String toast) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONObject recording = camera();
                return recording != null && state.equals(recording.getString("state"))
                        && (toast == null || toast.equals(ShadowToast.getTextOfLatestToast()));
            }
        }, 10000);
    }

    @Test
    public void scanPickOpponentRecordCountDownStopAndUpload() throws Exception {
        final CourtActivity court = openCourt();
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // Picasso delivers in 200 ms batches
                // The wait ends once leftPlayer holds a BitmapDrawable, meaning the user's
                // uploaded picture has loaded.
                return ((ImageView) court.findViewById(R.id.leftPlayer)).getDrawable() instanceof BitmapDrawable;
            }
        }, 10000);
        Bitmap picture = ((BitmapDrawable) ((ImageView) court.findViewById(R.id.leftPlayer)).getDrawable()).getBitmap();
        // The 6x4 upload arrives as a 4x4 bitmap.
        assertEquals(4, picture.getWidth());
        assertEquals(4, picture.getHeight());
        // The court is scanned before recording starts, since start refuses to go on without it.
        scan(court, "court1");

        // Clicking the right player opens an ACTION_PICK. The test answers it with contact 7, and
        // ContactsProvider supplies the name and photo.
        court.findViewById(R.id.rightPlayer).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(court).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(court).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        assertEquals("Rafa", ((TextView) court.findViewById(R.id.unknown)).getText().toString());
        Bitmap photo = ((BitmapDrawable) ((ImageView) court.findViewById(R.id.rightPlayer)).getDrawable()).getBitmap();
        assertEquals(4, photo.getWidth());
        assertEquals(4, photo.getHeight());

        // button15 picks 15 minutes, so the camera should receive a duration of 15 * 60 * 1000 =
        // 900000 ms.
        court.findViewById(R.id.button15).performClick();
        court.findViewById(R.id.startRecordingCourt).performClick();
        awaitCamera("recording", null);
        assertEquals(900000, camera().getInt("duration"));

        TimerActivity timer = TestSupport.next(court);
        TextView clock = (TextView) timer.findViewById(R.id.downCounter);
        // The timer first shows 14:59 for a 15-minute recording. Sixty seconds of main-looper time
        // later it shows 13:59, so the countdown runs on that looper's clock.
        assertEquals("14:59", clock.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("13:59", clock.getText().toString());
        assertTrue(shadowOf(clock.getTypeface()).getFontDescription().getFamilyName().endsWith("digital_regular.ttf"));

        timer.findViewById(R.id.stopRecordingCourt).performClick();
        // After stop, five more seconds of looper time leave 13:59 on the clock, which shows the
        // countdown has halted.
        awaitCamera("stopped", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("13:59", clock.getText().toString());

        // Upload returns to MainActivity carrying the user's e-mail. The camera later reports
        // "uploaded", and the upload toast must be the latest one shown.
        timer.findViewById(R.id.uploadVideoCourt).performClick();
        Intent main = shadowOf(timer).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(email, main.getStringExtra("email"));
        awaitCamera("uploaded", timer.getString(R.string.upload_toast));
    }

    @Test
    public void startNeedsScannedCameraAndDurationThenRemove() throws Exception {
        CourtActivity court = openCourt();
        // Starting with no scanned court gives the QR warning.
        court.findViewById(R.id.startRecordingCourt).performClick();
        assertEquals(court.getString(R.string.qr_warning_toast), ShadowToast.getTextOfLatestToast());

        scan(court, "court2");
        // With a court scanned but no duration chosen, start shows the time warning, opens no
        // screen and leaves the camera with no recording (404).
        court.findViewById(R.id.startRecordingCourt).performClick();
        assertEquals(court.getString(R.string.time_warning_toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(court).getNextStartedActivity());
        assertNull(camera());

        // button30 gives 30 * 60 * 1000 = 1800000 ms.
        court.findViewById(R.id.button30).performClick();
        court.findViewById(R.id.startRecordingCourt).performClick();
        awaitCamera("recording", null);
        assertEquals(1800000, camera().getInt("duration"));
        TimerActivity timer = TestSupport.next(court);
        // Remove returns to MainActivity, and the camera ends in state "removed" with the remove
        // toast shown.
        timer.findViewById(R.id.removeVideoCourt).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(timer).getNextStartedActivity().getComponent().getClassName());
        awaitCamera("removed", timer.getString(R.string.remove_toast));
    }

    @Test
    public void startOnACameraThatCannotBeReachedSaysSo() throws Exception {
        CourtActivity court = openCourt();
        scan(court, "court3"); // no such host
        court.findViewById(R.id.button15).performClick();
        court.findViewById(R.id.startRecordingCourt).performClick();
        // The failure arrives asynchronously, so the test polls until the record error toast is
        // the latest toast.
        final String error = court.getString(R.string.record_error_toast);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return error.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000);
    }
}
