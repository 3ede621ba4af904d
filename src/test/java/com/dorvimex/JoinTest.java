/*
 * Tests JoinActivity's sign-up form and the onboarding screens that follow it: type, gender and
 * country. The server's view is read back through SignInTest.serverSignIn. open builds a fresh
 * JoinActivity after stubbing the backend, join fills the four fields and clicks sign up, and
 * breadcrumb reads the trail text. waitForAvatar idles the looper until an avatar shows a given
 * drawable resource. The onboarding test also counts Volley NetworkDispatcher threads before and
 * after one more updateUser, to check that no new request queue was started.
 */
package com.dorvimex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.dorvimex.database.DatabaseController;
import com.dorvimex.model.User;
import com.dorvimex.services.UserService;
import com.dorvimex.util.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Join and the onboarding questions. */
@RunWith(AppTestRunner.class)
public class JoinTest {

    /**
     * Digits and dashes are removed from a random UUID, leaving letters a to f; for example
     * "3fa85f64" becomes "faf". JUnit makes a new instance for each test, so each test gets an
     * address not yet registered.
     */
    private final String email = "u" + UUID.randomUUID().toString().replaceAll("[^a-f]", "") + "@example.com";
    private JoinActivity join;

    @Test
    public void joinSignsUpAndAsksTheQuestions() throws Exception {
        open();
        join.findViewById(R.id.terms_and_conditions).performClick();
        assertEquals(TermsAndConditionsActivity.class, TestSupport.next(join).getClass());
        join("Eva", "Lind", email, "secret");
        SignInTest.waitFor(join, null);
        // The next screen's intent carries the entered values as a serialized User, and the server
        // accepts a sign-in for the new address.
        User user = (User) TestSupport.next(join).getIntent().getSerializableExtra("user");
        assertEquals("Eva Lind " + email + " secret", user.getName() + " " + user.getSurname() + " " + user.getEmail() + " " + user.getPassword());
        assertEquals(200, SignInTest.serverSignIn(email).getInt("status"));
    }

    @Test
    public void joinFlagsMissingFieldsAndShortPassword() throws Exception {
        open();
        // With every field empty, each of the four fields shows the required-field error.
        join("", "", "", "");
        for (int id : new int[]{R.id.name, R.id.surname, R.id.regemail, R.id.regpassword}) {
            assertEquals(join.getString(R.string.error_field_required), ((EditText) join.findViewById(id)).getError().toString());
        }
        // A three-letter password is refused while the e-mail's error clears. Nothing opens, and a
        // sign-in with that e-mail gets status 403, so no account was created.
        join("Eva", "Lind", email, "abc");
        assertNull(((EditText) join.findViewById(R.id.regemail)).getError());
        assertEquals(join.getString(R.string.error_invalid_password), ((EditText) join.findViewById(R.id.regpassword)).getError().toString());
        assertNull(shadowOf(join).getNextStartedActivity());
        assertEquals(403, SignInTest.serverSignIn(email).getInt("status"));
    }

    @Test
    public void questionsFollowTheAnswersAndSaveTheUser() throws Exception {
        TestSupport.stub("backend", TestSupport.BACKEND);
        User user = new User();
        // The onboarding starts from an already registered e-mail, which is handed straight to
        // QuestionsTypeActivity inside the User extra.
        user.setEmail(SignInTest.signUp());
        user.setPassword("secret");
        QuestionsTypeActivity type = Robolectric.buildActivity(QuestionsTypeActivity.class, new Intent().putExtra("user", user)).setup().get();
        type.findViewById(R.id.selectPlayer).performClick();
        waitForAvatar(type, R.drawable.player_male);
        type.findViewById(R.id.next_button).performClick();

        QuestionsGenderActivity gender = TestSupport.next(type);
        assertEquals("Player > Gender", breadcrumb(gender));
        gender.findViewById(R.id.radioFemale).performClick();
        // Choosing Female updates the breadcrumb's last step from "Gender" to "Female".
        assertEquals("Player > Female", breadcrumb(gender));
        waitForAvatar(gender, R.drawable.player_female);
        gender.findViewById(R.id.next_button).performClick();

        QuestionsCountryActivity country = TestSupport.next(gender);
        assertEquals("Player > Female > Country", breadcrumb(country));
        waitForAvatar(country, R.drawable.player_female);
        ((Spinner) country.findViewById(R.id.country_spinner)).setSelection(2);
        // Spinner index 2 ends up stored as Portugal. The 100 ms of looper time lets the posted
        // selection callback run before next is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        country.findViewById(R.id.next_button).performClick();

        // The answers are saved locally as soon as next is clicked, before the server replies.
        User stored = DatabaseController.getLoggedUser(country);
        assertEquals(user.getEmail() + " secret Player Female Portugal", stored.getEmail() + " " + stored.getPassword() + " "
                + stored.getType() + " " + stored.getGender() + " " + stored.getCountry());
        // One save: one PUT, one toast, one main screen; a later update starts no new request queue.
        SignInTest.waitForToasts(1);
        // The sleep and idle let any late callbacks post their work. Exactly one MainActivity
        // start may appear.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(country).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(country).getNextStartedActivity());
        // updateUser is called once more so the number of dispatcher threads can be compared
        // before and after.
        long threads = dispatchers();
        UserService.getInstance(country, null).updateUser(new JSONObject(), Constants.SERVER_URL + "/user/");
        assertEquals("one request queue for every update", threads, dispatchers());
        // The server holds the same three answers as the local record.
        JSONObject server = SignInTest.serverSignIn(user.getEmail());
        assertEquals("Player Female Portugal", server.getString("type") + " " + server.getString("gender") + " " + server.getString("country"));
    }

    @Test
    public void refusedSignUpOpensNothingAndTheFormTakesAnotherTry() throws Exception {
        open();
        join("Eva", "Lind", SignInTest.signUp(), "secret"); // e-mail already registered
        // The refused request is over once the progress view is GONE. Only then can the test check
        // that no screen opened.
        final View progress = join.findViewById(R.id.join_status);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return progress.getVisibility() == View.GONE;
            }
        }, 10000);
        assertNull(shadowOf(join).getNextStartedActivity());
        // A second attempt on the same form with a fresh e-mail must go through.
        join("Eva", "Lind", email, "secret");
        SignInTest.waitFor(join, null);
        assertEquals(email, ((User) TestSupport.next(join).getIntent().getSerializableExtra("user")).getEmail());
    }

    private static long dispatchers() {
        // Each started Volley RequestQueue runs its own NetworkDispatcher threads, so a higher
        // count means a new queue was started.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private void open() throws Exception {
        TestSupport.stub("backend", TestSupport.BACKEND);
        TestSupport.quietFacebook();
        join = Robolectric.buildActivity(JoinActivity.class).setup().get();
    }

    private void join(String name, String surname, String email, String password) {
        ((EditText) join.findViewById(R.id.name)).setText(name);
        ((EditText) join.findViewById(R.id.surname)).setText(surname);
        ((EditText) join.findViewById(R.id.regemail)).setText(email);
        ((EditText) join.findViewById(R.id.regpassword)).setText(password);
        join.findViewById(R.id.sign_up_button).performClick();
    }

    private static String breadcrumb(Activity activity) {
        return ((TextView) activity.findViewById(R.id.breadcrumd)).getText().toString();
    }

    /** Waits until Picasso (its dispatcher batches on the looper clock) has put the drawable into the avatar. */
    static void waitForAvatar(Activity activity, final int drawable) throws Exception {
        // ProfileActivity's avatar has a different ID, so this helper serves that screen as well
        // as the onboarding screens.
        final ImageView avatar = (ImageView) activity.findViewById(activity instanceof ProfileActivity ? R.id.avatar : R.id.avatar_type);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll advances the looper 50 ms so batched deliveries arrive. It then
                // compares the bitmap's source resource with the expected drawable.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return avatar.getDrawable() instanceof BitmapDrawable
                        && shadowOf(((BitmapDrawable) avatar.getDrawable()).getBitmap()).getCreatedFromResId() == drawable;
            }
        }, 5000);
    }
}
