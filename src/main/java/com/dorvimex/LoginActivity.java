/*
 * Presents an email and password sign-in form, and on success saves the returned profile locally
 * and opens MainActivity. onCreate first looks up a saved user with id 1 and starts MainActivity
 * if one exists, then wires up the form. Submitting, by button or keyboard action, runs
 * attemptLogin, which validates the input and starts at most one UserLoginTask at a time. That
 * task posts the credentials on a pool thread and copies the response fields into the activity's
 * shared fields. Its onPostExecute then builds a User from those fields, saves it and navigates
 * on, or marks the email or password field with an error.
 */
package com.dorvimex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.widget.LoginButton;
import com.dorvimex.database.DatabaseController;
import com.dorvimex.model.User;
import com.dorvimex.util.Constants;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Keeps track of the running login task.
     */
    private UserLoginTask mAuthTask = null;
    private final static String TAG = LoginActivity.class.getName();
    /**
     * Minimum password length checked in attemptLogin: a 3-character password such as "abc" gets
     * the invalid-password error and no request is sent.
     */
    private static final int PASSWORD_LENGTH = 4;
    /**
     * attemptLogin sets email and password, and UserLoginTask.doInBackground overwrites most of
     * these fields from the server response; onPostExecute then reads them to build the saved
     * User. auth holds the response's password value.
     */
    private String auth,name;
    private String city,country,surname,email,password,picture,type,dateOfBirth,gender,questions;
    /**
     * Written by the background task and read by getJsonProperty; respJSON is null when the
     * response body is not valid JSON.
     */
    private JSONObject respJSON, club;
    //UI references
    private TextView forgotPasswordTextView;
    private TextView mLoginStatusMessageView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;
    private AutoCompleteTextView mEmailView;
    /**
     * Suggestion list for the email field: it starts with one empty entry and gains one entry per
     * submitted attempt, repeats included.
     */
    List<String> emails;
    private LoginButton loginButton;
    private CallbackManager callbackManager;
    /**
     * Only used in UserLoginTask.onPostExecute to save the signed-in user.
     */
    private DatabaseController databaseController;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_login);
        // Runs before the form exists; when a saved user is found it starts MainActivity, but this
        // activity still goes on with the rest of its setup.
        checkUserDB();
        initializeToolbar();
        // Set up the login form.
        initializeEmailView();
        initializePasswordView();
        initializeForgotPassword();
        initializeFacebookButton();
        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
        Button mSignInButton = (Button) findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        // Created last, which is enough because only onPostExecute uses it and a login cannot
        // start before onCreate returns.
        this.databaseController = new DatabaseController(this);
    }

    /**
     * Only disables the button; no callback is registered with callbackManager.
     */
    private void initializeFacebookButton() {
        Button btn = (Button) findViewById(R.id.login_button);
        btn.setEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing or too short fields), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // While the fields are hidden, a press only reveals them; validation and the request
        // happen on a later press.
        if (this.mEmailView.getVisibility() == View.INVISIBLE) {
            this.mEmailView.setVisibility(View.VISIBLE);
            this.mPasswordView.setVisibility(View.VISIBLE);
        } else {
            // Ignores new submits while a task runs; onPostExecute and onCancelled set mAuthTask
            // back to null.
            if (mAuthTask != null) {
                return;
            }

            // Reset errors.
            mEmailView.setError(null);
            mPasswordView.setError(null);
            // Store values at the time of the login attempt.

            email = mEmailView.getText().toString();
            password = mPasswordView.getText().toString();
            // The typed email is added before validation, so even an empty or failing value
            // becomes a suggestion; the adapter is rebuilt so it shows up.
            emails.add(email);
            setEmailAdapter();

            boolean cancel = false;
            View focusView = null;

            // Check for a valid password.
            if (TextUtils.isEmpty(password)) {
                mPasswordView.setError(getString(R.string.error_field_required));
                focusView = mPasswordView;
                cancel = true;

            } else if (password.length() < PASSWORD_LENGTH) {
                mPasswordView.setError(getString(R.string.error_invalid_password));
                focusView = mPasswordView;
                cancel = true;
            }

            // Check for a valid email address.
            if (TextUtils.isEmpty(email)) {
                // The email is checked after the password, so when both fail the focus ends on the
                // email field.
                mEmailView.setError(getString(R.string.error_field_required));
                focusView = mEmailView;
                cancel = true;
            }

            // cancel is only true after a branch has also set focusView, so requestFocus never
            // runs on null.
            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Show a progress spinner, and kick off a background task to
                // perform the user login attempt.
                mLoginStatusMessageView.setText(R.string.progress_signing_in);
                // The status text is set before the form fades out, so the spinner shows it from
                // the start.
                showProgress(true);
                mAuthTask = new UserLoginTask();
                // Runs on the shared thread pool executor with an empty Void array, since
                // doInBackground takes no input.
                mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }

    private void initializePasswordView() {
        this.mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits for the R.id.login action or IME_NULL; other actions return false so the
                // editor handles them itself.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        mPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    drawFocus(v);
                } else {
                    lostFocus(v);
                }
            }
        });
    }

    private void initializeEmailView() {
        emails = new ArrayList<String>();
        // The empty entry gives the adapter one item before any attempt has been made.
        emails.add("");
        this.mEmailView = (AutoCompleteTextView) findViewById(R.id.email);

        setEmailAdapter();
        this.mEmailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    drawFocus(v);
                } else {
                    lostFocus(v);
                }
            }
        });
    }

    private void initializeForgotPassword() {
        this.forgotPasswordTextView = (TextView) findViewById(R.id.forgot_password);
        forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        });
    }

    private void setEmailAdapter() {

        // A new adapter over the same list on each call, so an email added just before is
        // included.
        ArrayAdapter<String> adp = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,emails);
        adp.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        // Suggestions appear after one typed character.
        mEmailView.setThreshold(1);

        mEmailView.setAdapter(adp);
    }

    private void initializeToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Both focus listeners pass the email or password view, and AutoCompleteTextView extends
     * EditText, so the casts hold.
     */
    private void drawFocus(View v) {
        v.setBackgroundResource(R.drawable.selected_text);
        ((EditText) v).setTextColor(getResources().getColor(R.color.black));
        ((EditText) v).setHintTextColor(getResources().getColor(R.color.primaryColor));
    }

    private void lostFocus(View v) {
        v.setBackgroundResource(R.drawable.default_text);
        ((EditText) v).setHintTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Reads the user with id 1, the same id MainActivity.onBackPressed deletes; CLEAR_TOP removes
     * activities above an existing MainActivity.
     */
    private void checkUserDB() {
        DatabaseController db = new DatabaseController(LoginActivity.this);
        User  user = db.getUser(1);
        if ( user != null) {
            Intent authIntent = new Intent(this, MainActivity.class);
            authIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(authIntent);
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made visible before animating so a fade-out can be seen; each end
            // listener then sets GONE on the view faded to 0. With show true, the progress view
            // goes to alpha 1 and the form to 0 and then GONE.
            mProgressView.setVisibility(View.VISIBLE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            // Same end state as the animated path, but without the fade.
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Status code of the response; it stays 0 when execute throws, which sends onPostExecute
         * to the incorrect-password branch.
         */
        private int codeResp;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isLogIn = false;
            HttpClient httpclient;
            HttpPost httppost;
            StringEntity se;
            httpclient = new DefaultHttpClient();
            // Posts the JSON object {"email": trimmed email, "password": password} to the server's
            // /user/signin path.
            httppost = new HttpPost(Constants.SERVER_URL + "/user/signin");
            httppost.setHeader("content-type", "application/json");
            JSONObject data = new JSONObject();
            try {
                data.put("email", email.trim());
                data.put("password", password);
                se = new StringEntity(data.toString());
                httppost.setEntity(se);
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage(), e);
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, e.getMessage(), e);
            }
            try {
                HttpResponse resp = httpclient.execute(httppost);
                try {
                    // The body is parsed before the status is read. A body that is not JSON leaves
                    // respJSON null, so even a 200 then does not count as a login.
                    respJSON = new JSONObject(EntityUtils.toString(resp.getEntity()));

                } catch (JSONException e) {
                    Log.i(TAG, "Error retrieving response");
                    respJSON = null;
                }
                codeResp = resp.getStatusLine().getStatusCode();

                // Only a 200 with a JSON body counts as signed in; a field missing from that body
                // becomes an empty string through getJsonProperty.
                if(codeResp == HttpStatus.SC_OK && respJSON != null){
                    auth = getJsonProperty("password");
                    name = getJsonProperty("name");
                    surname = getJsonProperty("surname");
                    email = getJsonProperty("email");
                    // When the response has no email, its _id is used instead, and that value
                    // later serves as the Intercom user id and the saved email.
                    if ("".equals(email))
                        email = getJsonProperty("_id");

                    dateOfBirth = getJsonProperty("dateOfBirth");
                    city = getJsonProperty("city");
                    country = getJsonProperty("country");
                    picture = getJsonProperty("picture");
                    gender = getJsonProperty("gender");
                    type = getJsonProperty("type");
                    isLogIn = true;

                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return isLogIn;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so a new attempt is allowed whatever the outcome.
            mAuthTask = null;
            showProgress(false);

            // Outcomes: a 200 that doInBackground accepted continues to MainActivity. A 403 puts
            // the invalid-email error on the email field. Any other code, including 0 after a
            // failed request, puts the incorrect-password error on the password field.
            if (success && codeResp == HttpStatus.SC_OK) {
                // Registers the user with Intercom under the email taken from the response.
                Intercom.client().registerIdentifiedUser(new Registration().withUserId(email));
                // user is authenticated
                Intent authIntent = new Intent(LoginActivity.this, MainActivity.class);
                // Logs a successful login event to Answers with the email as a custom attribute.
                Answers.getInstance().logLogin(new LoginEvent()
                        .putSuccess(true)
                        .putCustomAttribute("user", email));
                User user = new User();
                user.setName(name);
                user.setSurname(surname);
                user.setEmail(email);
                user.setPassword(auth);
                user.setDateOfBirth(dateOfBirth);
                user.setCity(city);
                user.setCountry(country);
                user.setPicture(picture);
                user.setType(type);
                user.setGender(gender);
                user.setQuestions(questions);
                // Saved before MainActivity starts, because MainActivity.onCreate loads the
                // logged-in user from the database.
                databaseController.addUser(user);
                authIntent.putExtra("auth", auth);
                authIntent.putExtra("email", email);
                // CLEAR_TOP removes activities above an existing MainActivity, if one is already
                // in the task.
                authIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(authIntent);

            } else if (codeResp == HttpStatus.SC_FORBIDDEN) {
                mEmailView.setError(getString(R.string.error_invalid_email));
                mEmailView.requestFocus();

            } else {
                mPasswordView.setError(getString(R.string.error_incorrect_password));
                mPasswordView.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            // Resets the same state as onPostExecute but shows no error.
            mAuthTask = null;
            showProgress(false);
        }

        /**
         * Called only after respJSON was checked to be non-null. getString throws for a missing
         * key, and that case is turned into an empty string.
         */
        private String getJsonProperty(String id) {
            String str;
            try {
                str = respJSON.getString(id);

            } catch (JSONException e) {
                Log.i(TAG, "Error retrieving " + id);
                str = "";
            }
            return str;
        }
    }
}
