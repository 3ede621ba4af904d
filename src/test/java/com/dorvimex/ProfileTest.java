/*
 * Checks the profile features against one local user. setUp signs the user up on the backend,
 * stores a matching User (Eva, Player, Male, Spain) through DatabaseController, and then builds a
 * visible MainActivity. The tests check the profile tab's fields and its two buttons, saving from
 * a ProfileActivity built next to that main screen, and signing out with back.
 */
package com.dorvimex;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvimex.database.DatabaseController;
import com.dorvimex.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The profile tab, profile editing and the main screen's sign-out. */
@RunWith(AppTestRunner.class)
public class ProfileTest {

    /**
     * E-mail from SignInTest.signUp; the local user and the server account share it, so the
     * server's answer can be checked after a save.
     */
    private String email;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.stub("backend", TestSupport.BACKEND);
        TestSupport.quietFacebook();
        email = SignInTest.signUp();
        User user = new User();
        user.setName("Eva");
        user.setEmail(email);
        user.setType("Player");
        user.setGender("Male");
        user.setCountry("Spain");
        // Written straight to the app database, so later DatabaseController.getLoggedUser calls in
        // these tests find this user without a sign-in screen.
        new DatabaseController(RuntimeEnvironment.getApplication()).addUser(user);
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    @Test
    public void profileTabShowsUserAndOpensPickerAndEditor() throws Exception {
        main.setTab(2);
        String shown = "";
        // Joins the five profile fields in this order, each followed by a space, so one assertion
        // checks all of them.
        for (int id : new int[]{R.id.profileName, R.id.profileEmail, R.id.profileType, R.id.profileGender, R.id.profileCountry}) {
            shown += ((TextView) main.findViewById(id)).getText() + " ";
        }
        assertEquals("Eva " + email + " Player Male Spain ", shown);
        main.findViewById(R.id.profilePicture).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK + " image/*", pick.getAction() + " " + pick.getType());
        main.findViewById(R.id.editProfile).performClick();
        assertEquals(ProfileActivity.class, TestSupport.next(main).getClass());
    }

    @Test
    public void newNameReachesDatabaseDrawerAndServer() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The avatar chosen for a male player has to appear before the screen is used; waiting for
        // it keeps the save from running before the screen has finished loading.
        JoinTest.waitForAvatar(profile, R.drawable.player_male);
        ((EditText) profile.findViewById(R.id.profileName)).setText("Evita");
        profile.findViewById(R.id.saveProfile).performClick();
        assertEquals("Evita", DatabaseController.getLoggedUser(profile).getName());
        // The main activity built in setUp is still alive, and its drawer header must show the new
        // name without being rebuilt.
        assertEquals("Evita", ((TextView) main.findViewById(R.id.drawerUserName)).getText().toString());
        // The single toast shows that the server answered the save; only after it does asking the
        // server for the account prove the name reached it.
        SignInTest.waitForToasts(1);
        assertEquals("Evita", SignInTest.serverSignIn(email).getString("name"));
    }

    @Test
    public void saveWithNoNameTypedKeepsTheName() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        JoinTest.waitForAvatar(profile, R.drawable.player_male);
        // Saves without typing anything into the name field; the stored name and the drawer must
        // still read Eva.
        profile.findViewById(R.id.saveProfile).performClick();
        assertEquals("Eva", DatabaseController.getLoggedUser(profile).getName());
        assertEquals("Eva", ((TextView) main.findViewById(R.id.drawerUserName)).getText().toString());
    }

    @Test
    public void backOnMainSignsOut() throws Exception {
        // Back on the main screen signs out: the logged user is cleared and the initial screen
        // opens.
        main.onBackPressed();
        assertNull(DatabaseController.getLoggedUser(main));
        InitialActivity initial = TestSupport.next(main);
        // The initial screen must not forward anywhere by itself once the user is signed out.
        assertNull(shadowOf(initial).getNextStartedActivity());
    }
}
