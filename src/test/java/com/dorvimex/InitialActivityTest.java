/*
 * Checks the launcher's routing. With no stored user, its sign-in and join buttons start
 * LoginActivity and JoinActivity; with a user stored through DatabaseController, it starts
 * MainActivity without any click.
 */
package com.dorvimex;

import android.widget.Button;

import com.dorvimex.database.DatabaseController;
import com.dorvimex.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The launcher screen. */
@RunWith(AppTestRunner.class)
public class InitialActivityTest {

    @Before
    public void setUp() {
        TestSupport.quietFacebook();
    }

    @Test
    public void withoutStoredUserOffersSignInAndJoin() {
        InitialActivity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();
        Button signIn = (Button) activity.findViewById(R.id.sign_in_button);
        Button join = (Button) activity.findViewById(R.id.sign_up_button);

        // getNextStartedActivity pops each start as it checks it, so the second check sees only
        // the start caused by the join click.
        signIn.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        join.performClick();
        assertEquals(JoinActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedUserGoesStraightToMain() {
        User user = new User();
        user.setName("Ana");
        user.setEmail("ana@example.com");
        // The user is stored before the screen is built, because the routing happens during setup.
        new DatabaseController(RuntimeEnvironment.getApplication()).addUser(user);

        InitialActivity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
