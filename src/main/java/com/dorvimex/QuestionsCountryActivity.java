/*
 * Last sign-up question: the user picks a country from a spinner of flag rows, then the collected
 * User is stored locally and sent to the server. It receives the User built by the type and gender
 * screens as the "user" extra and shows the matching avatar and a breadcrumb. Each spinner choice
 * is recorded on that User. Saving stores the new user locally and sends email, gender, type and
 * country through UserService, passing this activity as the listener. updateUserCallback then
 * opens MainActivity. MyAdapter draws each row from countries_array and flags at the same
 * position.
 */
package com.dorvimex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.dorvimex.database.DatabaseController;
import com.dorvimex.listener.HttpResponseListener;
import com.dorvimex.model.User;
import com.dorvimex.services.UserService;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsCountryActivity extends Activity implements AdapterView.OnItemSelectedListener, HttpResponseListener{

    private Spinner countries;
    private User newUser;
    /**
     * Static, so it is shared by all instances. Each save reloads it from the database.
     */
    private static User loggedUser;
    private Context context;
    private DatabaseController databaseController;
    private JSONObject respJSON;
    private TextView breadcrumb;
    private ImageView avatarPicture;
    private Button saveBtn;


    /**
     * Loaded from R.array.countries in onCreate. MyAdapter reads it by position, so it must be set
     * before any row is drawn.
     */
    private String[] countries_array;


    private UpdateUserTask mUpdateTask;

    /**
     * Flag drawables indexed by spinner position. Entry i must be the flag for countries_array[i].
     * The string array must have no more than these 25 entries, or getCustomView throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] flags = {
            R.drawable.spain,
            R.drawable.unitedkingdom,
            R.drawable.portugal,
            R.drawable.france,
            R.drawable.italy,
            R.drawable.netherlands,
            R.drawable.germany,
            R.drawable.usa,
            R.drawable.japan,
            R.drawable.china,
            R.drawable.brazil,
            R.drawable.grecee,
            R.drawable.finland,
            R.drawable.australia,
            R.drawable.chile,
            R.drawable.armenia,
            R.drawable.slovenia,
            R.drawable.ukraine,
            R.drawable.turkey,
            R.drawable.russia,
            R.drawable.romania,
            R.drawable.indonesia,
            R.drawable.bulgaria,
            R.drawable.thailand,
            R.drawable.philippines
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions_country);
        // Must come before the adapter is created, since its rows read this array.
        countries_array = getResources().getStringArray(R.array.countries);
        countries = (Spinner) findViewById(R.id.country_spinner);
        countries.setAdapter(new MyAdapter(QuestionsCountryActivity.this, R.layout.country_row, countries_array));
        countries.setOnItemSelectedListener(this);
        context = this;
        Bundle extras = getIntent().getExtras();
        // Without a "user" extra, newUser stays null and the setAvatar call below throws.
        if (extras != null) {
            newUser = (User) extras.getSerializable("user");
        }
        avatarPicture = (ImageView) findViewById(R.id.avatar_type);
        // The gender screen stores "Male" or "Female" and the type screen stores "Player", "Coach"
        // or "Fan", which match the exact-case tests in setAvatar.
        setAvatar(newUser.getGender());

        saveBtn = (Button) findViewById(R.id.next_button);
        saveBtn.setBackgroundResource(R.drawable.button_primary);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveQuestions();
            }
        });

        breadcrumb = (TextView) findViewById(R.id.breadcrumd);
        // For example, type "Coach" and gender "Female" give "Coach > Female > " followed by the
        // country title string.
        breadcrumb.setText(newUser.getType() + " > " + newUser.getGender() + " > " + getResources().getString(R.string.questions_tittle_country));

        databaseController = new DatabaseController(this);
    }

    private void saveQuestions(){
        // Reloaded here so the check below reflects what is stored right now.
        loggedUser = DatabaseController.getLoggedUser(this);


            if (loggedUser != null) {
                // delete(1) runs only when a logged user is already stored. newUser is then always
                // added.
                databaseController.delete(1);
            }
            databaseController.addUser(newUser);
        JSONObject body = new JSONObject();
        try {
            // If put throws, the body is only partly filled, but the update below is still sent.
            body.put("email",newUser.getEmail());
            body.put("gender",newUser.getGender());
            body.put("type",newUser.getType());
            body.put("country",newUser.getCountry());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This activity is passed as the HttpResponseListener for the request.
        UserService.getInstance(context,this).updateUser(body,Constants.SERVER_URL + "/user/");
    }

    public class UpdateUserTask extends AsyncTask<String, Void, Boolean> {
        protected Boolean doInBackground(String... params) {
            boolean isUpdated = false;
            // Sends the non-empty user fields to the remote server
            HttpClient httpClient = new DefaultHttpClient();
            String url = Constants.SERVER_URL + "/user/";
            HttpPut put = new HttpPut(url);
            put.setHeader("content-type", "application/json");
            JSONObject json=new JSONObject();
            try{
                if(!"".equals(newUser.getEmail())){
                    json.put("email", newUser.getEmail());
                }
                if(!"".equals(newUser.getGender())){
                    json.put("gender", newUser.getGender());
                }
                if(!"".equals(newUser.getType())){
                    json.put("type", newUser.getType());
                }
                if(!"".equals(newUser.getCountry())){
                    json.put("country", newUser.getCountry());
                }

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
                isUpdated = true;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return isUpdated;
        }

        protected void onPostExecute(final Boolean success) {
            if(success){

                Toast.makeText(context, getResources().getString(R.string.user_updated), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(QuestionsCountryActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }else {
                Toast.makeText(context, getResources().getString(R.string.user_updated_error), Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Matches exact case, unlike the lower-case version in ProfileActivity. For example, "Male"
     * with type "Fan" loads fan_male. Any other gender or type loads nothing.
     */
    private void setAvatar(String gender){
        switch(gender){
            case "Male":
                if ("Player".equals(newUser.getType())){
                    Picasso.with(this).load(R.drawable.player_male).into(avatarPicture);
                }else if("Coach".equals(newUser.getType())){
                    Picasso.with(this).load(R.drawable.coach_male).into(avatarPicture);
                }else if("Fan".equals(newUser.getType())){
                    Picasso.with(this).load(R.drawable.fan_male).into(avatarPicture);
                }
                break;
            case "Female":
                if ("Player".equals(newUser.getType())){
                    Picasso.with(this).load(R.drawable.player_female).into(avatarPicture);
                }else if("Coach".equals(newUser.getType())){
                    Picasso.with(this).load(R.drawable.coach_female).into(avatarPicture);
                }else if("Fan".equals(newUser.getType())){
                    Picasso.with(this).load(R.drawable.fan_female).into(avatarPicture);
                }
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Records the country name shown at that position on newUser and reveals the save button.
        String selectedCountry = parent.getItemAtPosition(position).toString();
        newUser.setCountry(selectedCountry);
        saveBtn.setVisibility(View.VISIBLE);
    }

    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * Required by HttpResponseListener and left empty on this screen.
     */
    @Override
    public void videosCallback(JSONArray result) {

    }

    @Override
    public void updateUserCallback(JSONObject result) {
        // Logs the reply, confirms it with a toast, then opens MainActivity. With
        // FLAG_ACTIVITY_CLEAR_TOP, if a MainActivity is already in the task, the activities above
        // it are finished.
        Log.i("[UpdateUser Callback]", result.toString());
        Toast.makeText(context, getResources().getString(R.string.user_updated), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void videoDelete(Boolean result) {

    }



    /**
     * Builds both the closed spinner view and the drop-down rows through getCustomView, so the
     * flag appears in both.
     */
    public class MyAdapter extends ArrayAdapter<String> {

        public MyAdapter(Context context, int textViewResourceId,   String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // Inflates a fresh row on each call. Passing parent with false lets layout parameters
            // resolve without attaching the row.
            View mySpinner = inflater.inflate(R.layout.country_row, parent, false);
            TextView main_text = (TextView) mySpinner .findViewById(R.id.company);
            main_text.setText(countries_array[position]);

            ImageView left_icon = (ImageView) mySpinner .findViewById(R.id.image);
            left_icon.setImageResource(flags[position]);

            return mySpinner;
        }
    }
}
