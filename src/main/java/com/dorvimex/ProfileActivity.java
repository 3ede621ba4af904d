/*
 * Shows the signed-in user's profile and lets them change their name. onCreate reads the user from
 * DatabaseController and picks an avatar from the user's lower-cased type and gender. It shows the
 * email read-only and the current name only as the field's hint. Saving writes the new name to the
 * local database and the navigation drawer first. UpdateUserTask then sends the name to the server
 * in the background and shows a toast once a reply parses. Focus changes on the name field swap
 * its background and colours.
 */
package com.dorvimex;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.dorvimex.database.DatabaseController;
import com.dorvimex.fragments.NavigationDrawerFragment;
import com.dorvimex.model.User;
import com.dorvimex.util.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile Activity Class
 */
public class ProfileActivity extends ActionBarActivity {

    /**
     * Read once in onCreate. Its email also builds the update URL in UpdateUserTask.
     */
    private User loggedUser;
    private EditText emailBox;
    private EditText profileName;
    private Button save;
    /**
     * Holds the lower-cased user type, which setAvatar compares against "player", "coach" and
     * "fan".
     */
    private String selectedUser;
    /**
     * Set at the end of onCreate; onPostExecute uses it for its toast.
     */
    private Context context;
    private ImageView avatarPicture;
    private String selectedGender;
    private UpdateUserTask mUpdateTask = null;
    /**
     * Holds the parsed reply from the last update request.
     */
    private JSONObject respJSON;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        loggedUser = DatabaseController.getLoggedUser(this);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        // setAvatar compares against lower-case names, so the type is lowered here, before the
        // first call below.
        selectedUser = loggedUser.getType().toLowerCase();
        selectedGender = loggedUser.getGender();

        avatarPicture = (ImageView) findViewById(R.id.avatar);
        // Needs avatarPicture and selectedUser set above, so this call can't move earlier.
        setAvatar(selectedGender);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        emailBox = (EditText) findViewById(R.id.profileEmail);
        emailBox.setText(loggedUser.getEmail());
        // The email builds the server update URL, so it is shown but can't be edited.
        emailBox.setEnabled(false);

        profileName = (EditText) findViewById(R.id.profileName);
        profileName.setHint(loggedUser.getName());
        // Highlights the name field while it has focus and restores its look when focus leaves.
        profileName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    drawFocus(v);
                }else{
                    lostFocus(v);
                }
            }
        });

        save = (Button) findViewById(R.id.saveProfile);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        context = this;
    }

    private void drawFocus(View v){
        v.setBackgroundResource(R.drawable.selected_profile_text);
        ((EditText) v).setTextColor(getResources().getColor(R.color.accentColor));
        ((EditText) v).setHintTextColor(getResources().getColor(R.color.accentColor));
    }

    /**
     * Only the background and the hint colour are reset; the typed text keeps the accent colour
     * drawFocus gave it.
     */
    private void lostFocus(View v){
        v.setBackgroundResource(R.drawable.default_profile_text);
        ((EditText) v).setHintTextColor(getResources().getColor(R.color.primaryColorDark));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sub, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()){
            // The toolbar's up arrow, enabled in onCreate, behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Lower-cases the gender so that "Male" and "male" both match. For example, "Female" with
     * selectedUser "coach" loads coach_female and stores "female". Any other gender leaves both
     * the image and selectedGender unchanged. An unknown type still stores the gender but loads no
     * image.
     */
    private void setAvatar(String gender){
        switch(gender.toLowerCase()){
            case "male":
                if ("player".equals(selectedUser)){
                    Picasso.with(this).load(R.drawable.player_male).into(avatarPicture);
                }else if("coach".equals(selectedUser)){
                    Picasso.with(this).load(R.drawable.coach_male).into(avatarPicture);
                }else if("fan".equals(selectedUser)){
                    Picasso.with(this).load(R.drawable.fan_male).into(avatarPicture);
                }
                selectedGender = "male";
                break;
            case "female":
                if ("player".equals(selectedUser)){
                    Picasso.with(this).load(R.drawable.player_female).into(avatarPicture);
                }else if("coach".equals(selectedUser)){
                    Picasso.with(this).load(R.drawable.coach_female).into(avatarPicture);
                }else if("fan".equals(selectedUser)){
                    Picasso.with(this).load(R.drawable.fan_female).into(avatarPicture);
                }
                selectedGender = "female";
                break;
        }
    }

    /**
     * Runs the remote name update off the UI thread. Its result says whether a reply body was read
     * and parsed.
     */
    public class UpdateUserTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... params) {
            boolean isUpdated = false;
            // Sends the new name to the remote server
            HttpClient httpClient = new DefaultHttpClient();
            // replaceAll applies to the literal "/user/:id" before concatenation, so the URL is
            // SERVER_URL + "/user/" + the email.
            HttpPut put = new HttpPut(Constants.SERVER_URL + "/user/:id".replaceAll(":id",loggedUser.getEmail()));
            put.setHeader("content-type", "application/json");
            JSONObject json=new JSONObject();
            try{
                json.put("name", profileName.getText());
                // If building the body throws, the request below is still sent, without an entity.
                StringEntity se = new StringEntity( json.toString());
                put.setEntity(se);
            }catch(JSONException e){
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                HttpResponse resp = httpClient.execute(put);
                respJSON = new JSONObject(EntityUtils.toString(resp.getEntity()));
                // Reached only when the reply body parses as a JSON object. The HTTP status code
                // is not checked.
                isUpdated = true;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Every exception above is caught, so this shutdown runs on every path.
            httpClient.getConnectionManager().shutdown();
            return isUpdated;
        }

        protected void onPostExecute(final Boolean success) {
            // A failed update shows nothing, and the name already stored locally by saveProfile
            // stays.
            if(success){
                Toast.makeText(context, getResources().getString(R.string.user_updated), Toast.LENGTH_SHORT).show();
            }
        }
    }



    public void saveProfile(){
        // The current name is only the field's hint: an empty field leaves it as it is.
        if (profileName.getText().length() == 0) {
            return;
        }
        // The local database and the drawer are updated before the request, so they show the new
        // name even if the server update fails.
        DatabaseController dbcontroller=new DatabaseController(this);
        dbcontroller.updateUserName(profileName.getText().toString());
        NavigationDrawerFragment.setName(profileName.getText().toString());

        mUpdateTask = new UpdateUserTask();
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
