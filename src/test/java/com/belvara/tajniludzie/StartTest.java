/*
 * Checks that a fresh MainActivity opens on StartFragment. With Firebase on, the new-game button,
 * given a name, must lead to a FirebaseLobby whose connection holds that name. The looper is idled
 * after the click so the fragment change has run before the container is read.
 */
package com.belvara.tajniludzie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsOnTheStartScreenAndItsButtonsStartAGame() {
        GlobalData.useFirebase = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof StartFragment);
        ((EditText) activity.findViewById(R.id.userName)).setText("ala");
        activity.findViewById(R.id.newGameButton).performClick();
        ShadowLooper.idleMainLooper();
        OnlineLobby lobby = (OnlineLobby) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(lobby instanceof FirebaseLobby);
        assertEquals("ala", lobby.connection.networkData.getUserName());
    }
}
