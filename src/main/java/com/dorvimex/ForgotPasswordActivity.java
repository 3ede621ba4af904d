/*
 * Shows the forgot-password screen: a toolbar with an up button and an e-mail field that offers
 * autocomplete suggestions and changes its colors with focus. The layout is set before the toolbar
 * and field are looked up. The field is drawn as focused once at start, and its focus listener
 * redraws it after that.
 */
package com.dorvimex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import java.util.ArrayList;

public class ForgotPasswordActivity extends AppCompatActivity {
    private final String TAG = getClass().getName();

    // E-mail input
    private AutoCompleteTextView emailView;
    /**
     * The suggestion source for the e-mail field; it holds a single empty string.
     */
    private ArrayList<String> emails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        initializeToolbar();
        initializeEmailView();
    }

    /**
     * Toolbar of the view
     */
    private void initializeToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.app_bar);
        // The getSupportActionBar calls below act on this toolbar once it is set as the action
        // bar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Email edit text
     */
    private void initializeEmailView(){
        emails = new ArrayList<String>();
        emails.add("");
        emailView = (AutoCompleteTextView) findViewById(R.id.email);
        setEmailAdapter();
        drawFocus(emailView);
        emailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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

    /**
     * Sets the e-mail suggestions adapter on the e-mail view
     */
    private void setEmailAdapter(){
        ArrayAdapter<String> adp = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, emails);
        adp.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        // A threshold of 1 lets suggestions appear after the first typed character.
        emailView.setThreshold(1);
        emailView.setAdapter(adp);
    }

    /**
     * Draw edit text selected colors
     */
    private void drawFocus(View v){
        // The casts hold for the e-mail field because AutoCompleteTextView is an EditText; a view
        // of any other type would throw ClassCastException.
        v.setBackgroundResource(R.drawable.selected_text);
        ((EditText)v).setTextColor(getResources().getColor(R.color.black));
        ((EditText) v).setHintTextColor(getResources().getColor(R.color.primaryColor));
    }

    /**
     * Draw edit text normal colors
     */
    private void lostFocus(View v){
        // Only the background and hint color are reset; the black text color set on focus remains.
        v.setBackgroundResource(R.drawable.default_text);
        ((EditText) v).setHintTextColor(getResources().getColor(R.color.white));
    }
}
