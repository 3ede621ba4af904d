/*
 * Shows a full-screen countdown of a recording session and sends stop, remove and upload commands
 * to a camera over HTTP. onCreate reads the auth, email, camera host and duration extras, then
 * starts a ClockDownCounter that rewrites the Chronometer text each second. Stopping, whether by
 * button or by the countdown ending, swaps the stop button for an expanded menu that holds remove
 * and upload. Each command writes the shared url and action fields and then runs a GetCameraTask,
 * whose toast reads the action field when the task finishes.
 */
package com.dorvimex;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.dorvimex.util.Timer;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TimerActivity extends ActionBarActivity {

    private static final String TAG = TimerActivity.class.getName();
    /**
     * Each command method overwrites url, action and both messages before it starts its task, so
     * these fields hold whatever the last command set.
     */
    private String auth, email, url                 = "", action = "", successMessage = "", failMessage = "", camera;
    /**
     * The remaining time split for display; only ClockDownCounter writes these fields.
     */
    private long   minutes, seconds;
    private ClockDownCounter downCounter;
    private Chronometer downTimer;
    private FloatingActionButton stopRecordButton, removeVideoButton, uploadVideoButton;
    private FloatingActionsMenu  stopMenuButton;
    private int myDuration;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below Jelly Bean the window flag hides the status bar; from Jelly Bean on, the decor
        // view's system UI flag does it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
// Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
        setContentView(R.layout.activity_timer);
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "digital_regular.ttf");
        auth = getIntent().getStringExtra("auth");
        email = getIntent().getStringExtra("email");
        // The camera extra is a host label, and the fixed domain suffix turns it into the full
        // host name placed in each command URL.
        camera = getIntent().getStringExtra("camera") + ".ddns.net";
        myDuration = getIntent().getIntExtra("duration", 0);
        // The duration is in minutes and is converted to milliseconds, with one tick per second;
        // for example, 5 minutes gives 300000 ms. A missing extra defaults to 0, which gives a
        // zero-length countdown, and the int product fits only up to 35791 minutes.
        downCounter = new ClockDownCounter((myDuration) * 60 * 1000, 1000);
        downTimer = (Chronometer) findViewById(R.id.downCounter);
        // minutes and seconds are still 0 here, so the display starts at zero until the first
        // tick.
        downTimer.setText(Timer.completeTime(minutes) + ":" + Timer.completeTime(seconds));
        downTimer.setTypeface(myTypeface);
        downTimer.setGravity(Gravity.CENTER);
        stopRecordButton = ((FloatingActionButton) findViewById(R.id.stopRecordingCourt));
        stopRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecord();
            }
        });
        removeVideoButton = (FloatingActionButton) findViewById(R.id.removeVideoCourt);
        removeVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeVideo();
            }
        });
        uploadVideoButton = (FloatingActionButton) findViewById(R.id.uploadVideoCourt);
        uploadVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadVideo();
            }
        });
        stopMenuButton = (FloatingActionsMenu) findViewById(R.id.stopMenu);
        stopMenuButton.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {

            }

            @Override
            public void onMenuCollapsed() {

            }
        });

        // Started last, after the Chronometer and buttons exist, because onTick and onFinish write
        // to them.
        downCounter.start();
    }

    /**
     * Null success and fail messages make the task return null whatever the reply, and with action
     * "stop" no toast follows. Cancelling the countdown freezes the display at the last tick and
     * stops onFinish from firing later.
     */
    private void stopRecord() {
        GetCameraTask actionTask = new GetCameraTask();
        // Fills the placeholders with the email and the camera host to form the camera's stop
        // endpoint on port 3000.
        url = "http://@dns:3000/camerapi/@email/stop".replace("@email",email).replace("@dns", camera);
        action = "stop";
        successMessage = null;
        failMessage = null;
        downCounter.cancel();
        stopRecordButton.setVisibility(View.GONE);
        stopMenuButton.setVisibility(View.VISIBLE);
        stopMenuButton.expand();
        // The thread pool executor lets this request overlap other camera tasks instead of queuing
        // behind them on AsyncTask's serial default; the parameters are url, action, success
        // message and fail message.
        actionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, action, successMessage, failMessage, "");
    }

    /**
     * Sends the remove command and at once opens MainActivity with the auth, action, email and
     * position 2 extras, without waiting for the reply. Only a failed request shows the camera
     * error text; a 200 reply falls through to the remove toast.
     */
    private void removeVideo() {
        GetCameraTask actionTask = new GetCameraTask();
        url = "http://@dns:3000/camerapi/@email/remove".replace("@email",email).replace("@dns", camera);
        action = "remove";
        successMessage = null;
        failMessage = getString(R.string.camera_error_toast);
        actionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, action, successMessage, failMessage, "");
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("auth", auth);
        intent.putExtra("action", action);
        intent.putExtra("email", email);
        intent.putExtra("position", 2);
        startActivity(intent);
    }

    /**
     * Same flow as removeVideo but with the upload endpoint: a 200 reply leads to the upload
     * toast, and anything else leads to the camera error text.
     */
    private void uploadVideo() {
        GetCameraTask actionTask = new GetCameraTask();
        url = "http://@dns:3000/camerapi/@email/upload".replace("@email",email).replace("@dns", camera);
        action = "upload";
        successMessage = null;
        failMessage = getString(R.string.camera_error_toast);
        actionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, action, successMessage, failMessage, "");
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("auth", auth);
        intent.putExtra("action", action);
        intent.putExtra("email", email);
        intent.putExtra("position", 2);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps further ticks from writing to the views of a destroyed activity.
        downCounter.cancel();
    }

    /**
     * An inner class, so its callbacks can write the activity's minutes and seconds fields and
     * update its views.
     */
    class ClockDownCounter extends CountDownTimer {

        public ClockDownCounter(long time, long interval) {
            super(time, interval);
        }

        /**
         * Clears the display to zero and shows the same stop menu as stopRecord, but sends no stop
         * request.
         */
        @Override
        public void onFinish() {
            minutes = 0;
            seconds = 0;
            downTimer.setText(Timer.completeTime(minutes) + ":" + Timer.completeTime(seconds));
            stopRecordButton.setVisibility(View.GONE);
            stopMenuButton.setVisibility(View.VISIBLE);
            stopMenuButton.expand();
        }

        @Override
        public void onTick(long time) {
            // time is the remaining milliseconds. For 125400 ms, minutes is 125400 / 60000 = 2 and
            // seconds is (125400 % 60000) / 1000 = 5400 / 1000 = 5; integer division drops the
            // leftover 400 ms.
            minutes = (time / (1000 * 60));
            seconds = (time % (1000 * 60) / 1000);
            downTimer.setText(Timer.completeTime(minutes) + ":" + Timer.completeTime(seconds));
        }
    }
    /**
     * Sends one GET to the camera. params[2] is returned for a 200 reply and params[3] for any
     * other status or a request that fails.
     */
    class GetCameraTask extends AsyncTask<String, Void, String> {

        /**
         * Created for each request in doInBackground and shut down in onPostExecute, so each task
         * owns one client.
         */
        HttpClient httpClient;

        @Override
        protected String doInBackground(String... params) {
            String message = params[2];
            httpClient = new DefaultHttpClient();
            URI uri = null;
            try {
                // If the URL is malformed, the exception is only logged and uri stays null when it
                // is set on the request.
                uri = new URI(params[0]);
            } catch (URISyntaxException e1) {

                e1.printStackTrace();
            }

            // Prepare a request object
            HttpGet httpGet = new HttpGet();
            httpGet.setURI(uri);
            try {
                HttpResponse resp = httpClient.execute(httpGet);
                // Only status 200 counts as success; for example, 201 and 404 both yield
                // params[3].
                if(resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
                    message = params[3];
                }
            } catch (ClientProtocolException e) {

                e.printStackTrace();
                message = params[3];
            } catch (IOException e) {
                e.printStackTrace();
                message = params[3];
            } catch (ParseException e) {

                // A ParseException leaves the message as params[2], so this case reports the same
                // as success.
                e.printStackTrace();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            // A failed remove or upload shows the returned message. Otherwise the toast depends on
            // the activity's action field when the request finishes. "stop" shows no toast.
            if (message != null) {
                Toast.makeText(TimerActivity.this, message, Toast.LENGTH_SHORT).show();
            } else if(action.compareTo("remove")==0){
                Toast.makeText(TimerActivity.this, R.string.remove_toast, Toast.LENGTH_SHORT).show();
            }else if(action.compareTo("upload")==0){
                Toast.makeText(TimerActivity.this, R.string.upload_toast, Toast.LENGTH_SHORT).show();
            }
            // Close the connection. No need to keep it open
            httpClient.getConnectionManager().shutdown();
        }
    }
}
