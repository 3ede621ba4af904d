/*
 * Collects name, surname, email and password from a sign-up form, checks them on the UI thread,
 * and posts them as JSON to the server's signup endpoint in a background AsyncTask. attemptSignUp
 * copies the field texts into the reg* fields before it starts UserJoinTask. The task reads those
 * copies off the UI thread and writes the name, surname and email from the server's reply into
 * activity fields. onPostExecute then builds a User from them and opens QuestionsTypeActivity.
 * While the task runs, mRegTask blocks a second attempt and showProgress swaps the form for a
 * status view.
 */
package com.dorvimex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.Tracker;
import com.dorvimex.database.DatabaseController;
import com.dorvimex.model.User;
import com.dorvimex.util.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinActivity extends ActionBarActivity
{
	private Toolbar toolbar;
	/**
	 * Keeps track of the sign-up task.
	 */
	private UserJoinTask mRegTask = null;
	/**
	 * UI references.
	 */
	private EditText regPasswordView;
	private EditText regEmailView;
	private EditText regNameView;
	private EditText regSurnameView;
	private View mJoinFormView;
	private View mJoinStatusView;
	private TextView mSignupStatusMessageView;
	private Button mSignUpButton;
	private DatabaseController databaseController;
	private static final String TAG = JoinActivity.class.getName();
	/**
	 * Minimum accepted password length: a 3-character password is rejected and a 4-character one
	 * passes.
	 */
	private static final int PASSWORD_LENGTH = 4;
	private Tracker mTracker;
	/**
	 * Written by doInBackground from the server's reply and read later by onPostExecute on the UI
	 * thread, so they only hold meaningful values after a successful task.
	 */
	private JSONObject respJSON;
	private String email;
	private String name;
	private String surname;
	private String auth;

	private CallbackManager callbackManager;

	/**
	 * Snapshot of the form taken by attemptSignUp, so the background task reads plain strings
	 * instead of touching the views.
	 */
	private String regName;
	private String regSurname;
	private String regEmail;
	private String regPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The Facebook SDK is initialized before its CallbackManager is created.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();

		setContentView(R.layout.activity_join);
		initializeActionbar();
		// These helpers look up views in the layout inflated just above, so they must run after
		// setContentView.
		initializeRegNameView();
		initializeRegSurnameView();
		initializeRegEmailView();
		initializeRegPasswordView();
		initializeTermsAndConditionsView();
		mJoinFormView = findViewById(R.id.join_form);
		mJoinStatusView = findViewById(R.id.join_status);
		mSignupStatusMessageView = (TextView) findViewById(R.id.signup_status_message);
		databaseController = new DatabaseController(this);

		// Wired last because attemptSignUp uses the field, form and status views, which are all
		// assigned by this point.
		initializeSignUpButton();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_join, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings)
		{
			// The settings item is consumed without any further action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Attempts to register the account specified by the sign-up form.
	 * If there are form errors (missing fields, short password), the
	 * errors are presented and no actual sign-up attempt is made.
	 */
	public void attemptSignUp()
	{
		// mRegTask is non-null only while a task is in flight, so a repeated tap does nothing
		// until onPostExecute clears it.
		if (mRegTask != null)
		{
			return;
		}

		// Reset errors.
		regPasswordView.setError(null);
		regEmailView.setError(null);
		regNameView.setError(null);
		regSurnameView.setError(null);

		// Store values at the time of the signup attempt.
		regPassword = regPasswordView.getText().toString();
		regEmail = regEmailView.getText().toString();
		regName = regNameView.getText().toString();
		regSurname = regSurnameView.getText().toString();

		// Every field is checked, and each failure overwrites focusView, so the last failing field
		// gets focus. For example, an empty email plus a 2-character password focuses the password
		// field.
		boolean cancel = false;
		View focusView = null;

		// Check for required fields.
		if (TextUtils.isEmpty(regEmail))
		{
			regEmailView.setError(getString(R.string.error_field_required));
			focusView = regEmailView;
			cancel = true;
		}
		if (TextUtils.isEmpty(regName))
		{
			regNameView.setError(getString(R.string.error_field_required));
			focusView = regNameView;
			cancel = true;
		}
		if (TextUtils.isEmpty(regSurname))
		{
			regSurnameView.setError(getString(R.string.error_field_required));
			focusView = regSurnameView;
			cancel = true;
		}

		// Check for a valid password.
		if (TextUtils.isEmpty(regPassword))
		{
			regPasswordView.setError(getString(R.string.error_field_required));
			focusView = regPasswordView;
			cancel = true;
		} else if (regPassword.length() < PASSWORD_LENGTH)
		{
			// Length is measured on the untrimmed text, so spaces count toward the four-character
			// minimum.
			regPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = regPasswordView;
			cancel = true;
		}

		if (cancel)
		{
			// There was an error; don't attempt sign-up and focus the
			// form field with an error.
			focusView.requestFocus();
		} else
		{
			// Show a progress spinner, and kick off a background task to
			// perform the user sign-up attempt.
			mSignupStatusMessageView.setText(R.string.progress_signing_up);
			showProgress(true);
			mRegTask = new UserJoinTask();
			// Runs on the shared thread pool instead of the default serial executor, so it isn't
			// queued behind other AsyncTasks. The task takes no parameters, hence the empty Void
			// array.
			mRegTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
	}

	/**
	 * Represents an asynchronous registration task used to sign up
	 * the user.
	 */
	public class UserJoinTask extends AsyncTask<Void, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Stays false unless the request succeeds and the reply parses completely.
			boolean isSignUp = false;

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(Constants.SERVER_URL + "/user/signup");
			httpPost.setHeader("content-type", "application/json");

			JSONObject signUpUser = new JSONObject();

			try
			{
				// Name, surname and email are trimmed before sending, while the password is sent
				// exactly as typed.
				signUpUser.put("name", regName.trim());
				signUpUser.put("surname", regSurname.trim());
				signUpUser.put("password", regPassword);
				signUpUser.put("email", regEmail.trim());

				StringEntity requestEntity = new StringEntity(signUpUser.toString());
				httpPost.setEntity(requestEntity);
			} catch (JSONException e)
			{
				e.printStackTrace();
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			try
			{
				// Success depends only on the reply body parsing as JSON with string fields name,
				// surname and email. getString throws JSONException if any of them is missing,
				// which skips the assignment to isSignUp.
				HttpResponse resp = httpClient.execute(httpPost);
				String respStr = EntityUtils.toString(resp.getEntity());
				respJSON = new JSONObject(respStr);
				name = respJSON.getString("name");
				surname = respJSON.getString("surname");
				email = respJSON.getString("email");
				isSignUp = true;
				// The analytics sign-up event is logged only on that success path and is tagged
				// with the trimmed email.
				Answers.getInstance().logSignUp(new SignUpEvent()
						.putSuccess(true)
						.putCustomAttribute("user", regEmail.trim()));
			} catch (ClientProtocolException e)
			{
				// writing exception to log
				e.printStackTrace();
			} catch (IOException e)
			{
				// writing exception to log
				e.printStackTrace();
			} catch (JSONException e)
			{
				// writing exception to log
				e.printStackTrace();
			}

			return isSignUp;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			// Cleared first so that a later attemptSignUp can start a new task, whatever the
			// outcome. The form is then shown again.
			mRegTask = null;
			showProgress(false);
			if (success)
			{
				// Combines the server-returned name, surname and email with the locally typed
				// password. Passing the User via putExtra requires it to be Serializable or
				// Parcelable.
				User user = new User();
				user.setName(name);
				user.setSurname(surname);
				user.setEmail(email);
				user.setPassword(regPassword);

				Intent qActivity = new Intent(JoinActivity.this, QuestionsTypeActivity.class);
				qActivity.putExtra("user", user);
				startActivity(qActivity);
			}
		}
	}

	private void initializeTermsAndConditionsView()
	{
		TextView termsAndConditionsTextView = (TextView) findViewById(R.id.terms_and_conditions);
		// The terms link is wired only if the layout contains it.
		if (termsAndConditionsTextView != null)
		{
			termsAndConditionsTextView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent termsConditionsActivity = new Intent(JoinActivity.this, TermsAndConditionsActivity.class);
					startActivity(termsConditionsActivity);
				}
			});
		}
	}

	private void initializeSignUpButton()
	{
		mSignUpButton = (Button) findViewById(R.id.sign_up_button);
		mSignUpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				attemptSignUp();
			}
		});
	}

	private void initializeRegPasswordView()
	{
		regPasswordView = (EditText) findViewById(R.id.regpassword);
		// Each text field swaps its background and colors when it gains or loses focus, through
		// drawFocus and lostFocus.
		regPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					drawFocus(v);
				} else
				{
					lostFocus(v);
				}
			}
		});
	}

	private void initializeRegEmailView()
	{
		regEmailView = (EditText) findViewById(R.id.regemail);
		regEmailView.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					drawFocus(v);
				} else
				{
					lostFocus(v);
				}
			}
		});
	}

	private void initializeRegSurnameView()
	{
		regSurnameView = (EditText) findViewById(R.id.surname);
		regSurnameView.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					drawFocus(v);
				} else
				{
					lostFocus(v);
				}
			}
		});
	}

	private void initializeRegNameView()
	{
		regNameView = (EditText) findViewById(R.id.name);
		regNameView.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					drawFocus(v);
				} else
				{
					lostFocus(v);
				}
			}
		});
		// The name field starts with focus. Being focusable in touch mode lets it keep focus when
		// the user taps it.
		regNameView.requestFocus();
		regNameView.setFocusableInTouchMode(true);
	}

	private void initializeActionbar()
	{
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		// Shows the up arrow in the toolbar. Its clicks reach onOptionsItemSelected and fall
		// through to the superclass.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void drawFocus(View v)
	{
		// Casts to EditText, so this is only attached to EditText fields.
		v.setBackgroundResource(R.drawable.selected_text);
		((EditText) v).setTextColor(getResources().getColor(R.color.black));
		((EditText) v).setHintTextColor(getResources().getColor(R.color.primaryColor));
	}

	private void lostFocus(View v)
	{
		// Restores the default background and a white hint. The text color stays as drawFocus set
		// it.
		v.setBackgroundResource(R.drawable.default_text);
		((EditText) v).setHintTextColor(getResources().getColor(R.color.white));
	}

	/**
	 * Shows the progress UI and hides the sign-up form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show)
	{
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			// Both views fade over the platform's short animation duration.
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Made visible before the alpha animation so the fade-in can be seen. The final
			// visibility is applied only in onAnimationEnd, so a hidden view ends up GONE after it
			// has faded out.
			mJoinStatusView.setVisibility(View.VISIBLE);
			mJoinStatusView.animate()
					.setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							mJoinStatusView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

			// Mirrors the status view: the form fades out while the spinner fades in, and the
			// reverse when show is false.
			mJoinFormView.setVisibility(View.VISIBLE);
			mJoinFormView.animate()
					.setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							mJoinFormView.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});
		} else
		{
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mJoinStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			// Without ViewPropertyAnimator, both views switch visibility at once with no fade.
			mJoinFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
}
