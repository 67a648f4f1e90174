/*
 * Hosts the app's fragments, beginning with the start screen.
 */
package com.belvara.tajniludzie;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Holds the start, lobby and game screens in fragment_container.
 */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation the fragment manager restores the current screen itself, so adding
        // StartFragment again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new StartFragment()).commit();
        }
    }
}
