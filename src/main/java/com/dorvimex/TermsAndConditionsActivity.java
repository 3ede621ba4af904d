/*
 * Screen whose whole content is the activity_terms_and_conditions layout; onCreate inflates it and
 * adds no behaviour.
 */
package com.dorvimex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the terms and conditions text.
 */
public class TermsAndConditionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);
    }
}
