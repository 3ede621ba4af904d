/*
 * Initializes Facebook, Fabric Crashlytics and Intercom. It then forwards a user already stored on
 * the device to MainActivity and wires the sign-in and join buttons in every case. checkUserDB
 * needs settings and Intercom to be ready, so it runs after both are set up. It records the stored
 * user's e-mail under loggedUser in UserPrefsFile and registers that e-mail with Intercom before
 * opening MainActivity.
 */
package com.dorvimex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.dorvimex.database.DatabaseController;
import com.dorvimex.model.User;

import io.fabric.sdk.android.Fabric;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

/**
 * InitialActivity: This is the view that ask if the user would sign in or join to Dorvimex
 */
public class InitialActivity extends Activity {
    private final String TAG = getClass().getName();
    private SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        // Fabric is started only if not yet initialized, so creating this screen again does not
        // initialize it twice.
        if (!Fabric.isInitialized())
            Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_initial);
        settings = this.getSharedPreferences("UserPrefsFile", MODE_PRIVATE);
        Intercom.initialize(this.getApplication(), "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
        checkUserDB();
        initializeSignInButton();
        initializeSignUpButton();
    }

    /**
     * Sign up button leads to Join activity view
     */
    private void initializeSignUpButton(){
        Button mSignUpButton  = (Button) findViewById(R.id.sign_up_button);
        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(InitialActivity.this, JoinActivity.class));
            }
        });
    }

    /**
     * Sign in button leads to Login activity view
     */
    private void initializeSignInButton(){
        Button mSignInButton  = (Button) findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(InitialActivity.this, LoginActivity.class));
            }
        });
    }

    /**
     * Checks if the user is registered on the phone, and logged in
     */
    private void checkUserDB(){
        DatabaseController controller = new DatabaseController(this);
        // The stored user is looked up by id 1, and any user found there counts as logged in.
        User user = controller.getUser(1);
        if(user!=null){
            // loggedUser holds the stored user's e-mail; apply writes it in the background.
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("loggedUser", user.getEmail());
            editor.apply();
            Intercom.client().registerIdentifiedUser(new Registration().withUserId(user.getEmail()));
            Intent intent = new Intent(InitialActivity.this, MainActivity.class);
            // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
            // closed instead of another MainActivity being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
