/*
 * Tests LoginActivity against the stubbed backend: setUp signs up a fresh account and opens the
 * sign-in screen. The tests fill the two fields and press the button. Checks that need a server
 * answer wait through waitFor, which idles the looper until a field error or a started activity
 * appears. The static helpers signUp, serverSignIn, waitFor and waitForToasts are shared by the
 * other test classes for creating accounts and waiting on asynchronous answers.
 */
package com.dorvimex;

import android.app.Activity;
import android.widget.EditText;

import com.dorvimex.database.DatabaseController;
import com.dorvimex.model.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in and forgot password. */
@RunWith(AppTestRunner.class)
public class SignInTest {

    private String email;
    private LoginActivity login;
    private EditText emailView, passwordView;

    @Before
    public void setUp() throws Exception {
        TestSupport.stub("backend", TestSupport.BACKEND);
        TestSupport.quietFacebook();
        // A new e-mail is used for each test, so accounts created by earlier runs on the backend
        // do not clash.
        email = signUp();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        emailView = (EditText) login.findViewById(R.id.email);
        passwordView = (EditText) login.findViewById(R.id.password);
    }

    @Test
    public void signInStoresUserAndOpensMain() throws Exception {
        signIn(email, "secret");
        // A null field makes waitFor wait for the next started activity, which here is the main
        // screen.
        waitFor(login, null);
        User user = DatabaseController.getLoggedUser(login);
        // The stored user carries the server's name and surname plus the e-mail and password typed
        // in.
        assertEquals("Eva Lind " + email + " secret", user.getName() + " " + user.getSurname() + " " + user.getEmail() + " " + user.getPassword());
        assertEquals(email, TestSupport.next(login).getIntent().getStringExtra("email"));
    }

    @Test
    public void badFieldsAndRefusalsAreFlagged() throws Exception {
        signIn("", "");
        // Both fields empty: each gets the required-field error, and this is checked right after
        // the click with no wait, so no server answer is involved.
        assertErrors(R.string.error_field_required, R.string.error_field_required);
        signIn(email, "abc");
        // A short password fails the local check with no wait; the email error from the previous
        // attempt must also be cleared.
        assertErrors(0, R.string.error_invalid_password);
        // A prefixed e-mail that has no account is refused by the server, and the error lands on
        // the e-mail field.
        signIn("x" + email, "secret");
        waitFor(login, emailView);
        assertErrors(R.string.error_invalid_email, 0);
        // A known e-mail with the wrong password is refused, and the error lands on the password
        // field.
        signIn(email, "wrong1");
        waitFor(login, passwordView);
        assertErrors(0, R.string.error_incorrect_password);
        // None of the four attempts may open another screen or store a user.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(DatabaseController.getLoggedUser(login));
    }

    @Test
    public void forgotPasswordLinkOpensItsScreen() throws Exception {
        login.findViewById(R.id.forgot_password).performClick();
        assertTrue(TestSupport.<ForgotPasswordActivity>next(login).findViewById(R.id.email).isShown());
    }

    private void signIn(String email, String password) {
        emailView.setText(email);
        passwordView.setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    private void assertErrors(int email, int password) {
        // 0 means no error is expected on that field. Both sides become "null" for a missing
        // error, so one comparison checks both fields: for example, (0, error_invalid_password)
        // expects "null " followed by that string's text.
        assertEquals((email == 0 ? null : login.getString(email)) + " " + (password == 0 ? null : login.getString(password)),
                emailView.getError() + " " + passwordView.getError());
    }

    /** Signs up Eva Lind, password "secret", on the stand-in under a new e-mail, and returns it. */
    static String signUp() throws Exception {
        // Keeps only the letters a to f from a random UUID, dropping digits and dashes. For
        // example, "1a2b3c4d-…" gives "abcd…". The "u" prefix keeps the local part non-empty even
        // if no such letter appears.
        String email = "u" + UUID.randomUUID().toString().replaceAll("[^a-f]", "") + "@example.com";
        TestSupport.backend("POST", "/user/signup", "{\"name\":\"Eva\",\"surname\":\"Lind\",\"email\":\"" + email + "\",\"password\":\"secret\"}");
        return email;
    }

    /** The stand-in's answer to signing in with the e-mail and "secret". */
    static JSONObject serverSignIn(String email) throws Exception {
        return TestSupport.backend("POST", "/user/signin", "{\"email\":\"" + email + "\",\"password\":\"secret\"}");
    }

    /** Runs the looper until the field shows an error or, with no field, the activity has started another. */
    static void waitFor(final Activity activity, final EditText field) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // peekNextStartedActivity leaves the intent in the queue, so TestSupport.next can
                // still take it after the wait.
                return field == null ? shadowOf(activity).peekNextStartedActivity() != null : field.getError() != null;
            }
        }, 10000);
    }

    /** Runs the looper until the count of toasts shown (one per server answer on these screens). */
    static void waitForToasts(final int count) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Matches the exact count, so the condition stays false if more toasts than
                // expected have been shown.
                return ShadowToast.shownToastCount() == count;
            }
        }, 10000);
    }
}
