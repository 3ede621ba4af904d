/*
 * Collects what a recording needs (a camera name from a QR scan, a duration from the segmented
 * time picker, and optionally an opponent from the contacts picker), then asks that camera to
 * start recording. onCreate resets the static camera to empty and opens the scanner at once.
 * onActivityResult stores the scanned text in camera, and onStart reports it whenever it is
 * non-empty. The start button calls startRecord only once camera is set, and startRecord proceeds
 * only once a time was picked. It then posts a JSON body to the camera's host through
 * PostCameraTask and, without waiting for the reply, opens TimerActivity.
 */
package com.dorvimex;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.squareup.picasso.Picasso;
import com.dorvimex.database.DatabaseController;
import com.dorvimex.model.Club;
import com.dorvimex.model.User;
import com.dorvimex.util.CircleTransform;
import com.dorvimex.util.Contacts;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity gets information for starting a record in dorvimex
 */
public class CourtActivity extends ActionBarActivity {
    private static final String TAG 	= CourtActivity.class.getName();
    private TextView cameraSelected;
    /**
     * Static, so the scanned name is shared by every instance of this activity. onCreate sets it
     * back to empty on each creation, and onActivityResult fills it from the scan.
     */
    private static String camera;
    private TextView selectTimeLbl;
    private TextView unknown;
    private ImageView leftPlayer;
    private ImageView rightPlayer;
    private ImageView courtImage;
    private FloatingActionButton startRecordButton;
    private RadioButton selectWhere;
    private SegmentedGroup timePicker;
    /**
     * Recording length in minutes. The value 1 marks that no time button has been checked yet, and
     * startRecord refuses to run while it holds that value.
     */
    private int myDuration;
    private Club club;
    private View rootView;
    private User user;
    /**
     * Read from the launching intent and only forwarded to TimerActivity.
     */
    private String auth;
    private String url = "";
    private String action = "";
    private String successMessage = "";
    private String failMessage = "";
    /**
     * Replaced by each doInBackground run and shut down in onPostExecute, so it refers to the
     * client of the latest request.
     */
    HttpClient httpClientPost;
    /**
     * doInBackground resets this to false as it starts and reads it when a request fails. If it is
     * true at that moment, the task reports "Video stopped" instead of the failure message.
     */
    boolean cancelled = false;
    @Override
    public void onStart() {
        super.onStart();
        // onCreate has just emptied camera, so the label and toast do not appear on the first
        // start, only once a scan result has been stored.
        if(camera!=null && camera.compareTo("")!=0) {
            cameraSelected.setVisibility(View.VISIBLE);
            cameraSelected.setText(user.getName() + " " + getString(R.string.select_time));
            Toast.makeText(this,R.string.camera_scanned,Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_court);
        rootView = findViewById(android.R.id.content);
        leftPlayer = (ImageView) rootView.findViewById(R.id.leftPlayer);
        rightPlayer = (ImageView) rootView.findViewById(R.id.rightPlayer);
        // Only the right player slot is clickable; it opens the contacts picker so the opponent's
        // name and photo can be shown.
        rightPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initPickContacts();
            }
        });
        unknown = (TextView) rootView.findViewById(R.id.unknown);
        cameraSelected = (TextView) rootView.findViewById(R.id.camera_selected);
        timePicker = (SegmentedGroup) rootView.findViewById(R.id.timePicker);
        // Each change passes the checked button id, which setTimeToRecord maps to minutes.
        timePicker.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                setTimeToRecord(i);
            }
        });
        selectTimeLbl = (TextView) rootView.findViewById(R.id.selectTimeLbl);
        courtImage = (ImageView) rootView.findViewById(R.id.courtImage);
        Picasso.with(this)
                .load(R.drawable.court_grey_256)
                .into(courtImage);
        startRecordButton = (FloatingActionButton) rootView.findViewById(R.id.startRecordingCourt);
        startRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // camera is checked for null as well as empty because onActivityResult stores the
                // scan contents in it unchecked.
                if (camera != null && !camera.isEmpty()) {
                    startRecord();
                } else {
                    Toast.makeText(CourtActivity.this, R.string.qr_warning_toast, Toast.LENGTH_SHORT).show();
                }
            }
        });
        User loggedUser = DatabaseController.getLoggedUser(this);
        user = loggedUser;
        // When the logged user has a picture file name, it is appended to the media base path and
        // drawn as a circle in the left slot; otherwise the layout's image stays.
        if(loggedUser.getPicture()!=null && !"".equals(loggedUser.getPicture())){
            String picture = "http://media.example/pictures/";
            picture = picture.concat(loggedUser.getPicture());
            Picasso.with(this)
                    .load(picture)
                    .transform(new CircleTransform())
                    .into(leftPlayer);
        }
        // 1 is the not-yet-chosen marker that startRecord checks.
        myDuration = 1;
        club = new Club();
        auth=getIntent().getStringExtra("auth");
        action = getIntent().getStringExtra("action");
        // Clearing the static camera means a name scanned by an earlier instance is not reused;
        // the scan started next is what sets it again.
        camera = "";
        // The scan opens in a portrait capture activity, and its result returns through
        // onActivityResult with IntentIntegrator.REQUEST_CODE.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(VerticalOrientationCaptureActivity.class);
        integrator.initiateScan();
    }

    /**
     * Starts recording after start record is clicked, sending a post to the camera dns
     * Then starts the timer activity to stop recording
     */
    private void startRecord(){
        // A duration of 1 means no time button was checked, so only a warning is shown.
        if(this.myDuration==1){
            Toast.makeText(this,R.string.time_warning_toast,Toast.LENGTH_SHORT).show();
        } else {
            camera = camera + ".ddns.net";
            PostCameraTask cameraTask = new PostCameraTask();
            url = "http://@dns:3000/camerapi/@email/record".replace(
                    "@email",
                    user.getEmail()).replace(
                    "@dns",
                    camera);
            action = "start";
            // With a null success message, onPostExecute shows nothing when the camera answers
            // 200, so only failures produce a toast.
            successMessage = null;
            failMessage = getString(R.string.record_error_toast);
            JSONObject data = new JSONObject();
            // The start time is a fourteen-digit local timestamp, from year down to second.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String started = sdf.format(new Date());
            try {
                data.put("email", user.getEmail());
                data.put("auth", user.getPassword());
                // The duration is sent in milliseconds as a string; for example, 30 minutes gives
                // 30*60*1000 = 1800000.
                data.put("duration", ""+myDuration*60*1000);
                data.put("started", started);
                data.put("country", "");
                data.put("city", "");
                data.put("club", "");
                data.put("court", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Hiding the button prevents a second start from this screen while the request runs
            // and the timer opens.
            startRecordButton.setVisibility(View.GONE);
            /*
            Start post camera network thread request
             */
            cameraTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[] { url, action, successMessage, failMessage, data.toString() });
            /*
            Start Timer activity
             */
            Intent intent = new Intent(this,TimerActivity.class) ;
            intent.putExtra("auth", auth);
            intent.putExtra("email", user.getEmail());
            // TimerActivity gets the text before the first .ddns.net, so cam7.ddns.net goes back
            // to cam7. The duration goes in minutes, not milliseconds.
            intent.putExtra("camera", camera.substring(0,camera.indexOf(".ddns.net")));
            intent.putExtra("duration", myDuration);
            startActivity(intent);
        }
    }

    /**
     * Sets the record time
     * @param i the id of the checked time button
     */
    private void setTimeToRecord(int i){
        // Ids other than the five time buttons leave myDuration unchanged; for example, checking
        // button45 sets it to 45.
        switch (i){
            case R.id.button15:
                myDuration = 15;
                break;
            case R.id.button30:
                myDuration = 30;
                break;
            case R.id.button45:
                myDuration = 45;
                break;
            case R.id.button60:
                myDuration = 60;
                break;
            case R.id.button90:
                myDuration = 90;
                break;
            default:
                break;
        }
    }

    /**
     * Opens the contact picker to choose the opponent
     */
    private void initPickContacts(){
        Intent i=new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // onActivityResult matches request code 898 to recognize the contact pick.
        startActivityForResult(i,898);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A contact pick that does not return RESULT_OK leaves the opponent slot untouched.
        if (requestCode == 898) {
            if (resultCode == RESULT_OK) {
                Uri contactUri = data.getData();
                renderContact(contactUri);
            }
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // QR scanner result
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode,
                    data);
            // Only a null parse result is reported as an error. Contents that are null are stored
            // as they are, and the start button then treats camera as unset.
            if (scanResult != null) {
                camera = scanResult.getContents();
            } else {
                Toast.makeText(this, R.string.read_qr_code_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void renderContact(Uri uri){
        // The name and photo are both read through the Contacts helper from the picked contact's
        // URI, and the photo is cropped to a circle before display.
        unknown.setText(Contacts.getName(uri, rootView.getContext().getContentResolver()));
        rightPlayer.setImageBitmap((new CircleTransform()).transform(Contacts.getPhoto(uri, rootView.getContext().getContentResolver(), rootView.getContext().getResources())));
    }

    /**
     * The parameters are positional: 0 is the URL, 1 the action, 2 the success message, 3 the
     * failure message and 4 the JSON body, in the order startRecord builds them.
     */
    public class PostCameraTask extends AsyncTask<String, Void, String>{

            @Override
            protected String doInBackground(String... params) {
                // The result starts as the success message and switches to the failure message on
                // a non-200 status or any exception. It becomes the toast text, and null means no
                // toast.
                String message = params[2];
                cancelled = false;
                httpClientPost = new DefaultHttpClient();
                // Turning off Expect: 100-continue sends the body along with the headers instead
                // of waiting for the server's go-ahead.
                HttpProtocolParams.setUseExpectContinue(httpClientPost.getParams(), false);
                HttpPost post = new HttpPost(params[0]);
                StringEntity entity = null;
                post.setHeader("content-type", "application/json");
                try {
                    // If the body cannot be encoded, the request goes out without an entity.
                    entity = new StringEntity(params[4]);
                    post.setEntity(entity);
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                HttpResponse resp;
                try {
                    resp = httpClientPost.execute(post);
                    if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        message = params[3];
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    message = params[3];
                } catch (Exception e) {
                    message = params[3];
                    // A failure that happens while cancelled is set is reported as a stop rather
                    // than an error.
                    if (cancelled) {
                        message = "Video stopped";
                    }
                }
                return message;
            }

            @Override
            protected void onPostExecute(String message) {
                // The client created by this run is shut down to release its connections before
                // the optional toast.
                httpClientPost.getConnectionManager().shutdown();
                if (message != null) {
                    Toast.makeText(CourtActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        }
}
