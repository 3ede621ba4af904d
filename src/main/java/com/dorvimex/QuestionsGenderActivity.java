/*
 * Second sign-up question: the user picks Male or Female for the User received as the "user" extra
 * from the type screen. Each radio click stores the gender on that User, shows the avatar for its
 * type and that gender, and rewrites the breadcrumb. The next button then passes the updated User
 * on to QuestionsCountryActivity.
 */
package com.dorvimex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dorvimex.model.User;

public class QuestionsGenderActivity extends Activity {

    /**
     * Static, so it refers to the most recently created instance.
     */
    private static Context context;
    private User newUser;
    private RadioButton radioMale;
    private RadioButton radioFemale;
    private ImageView avatarPicture;
    private Button nextBtn;
    private TextView breadcrumb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions_gender);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Expects the User from QuestionsTypeActivity. Without it, newUser stays null and the
            // breadcrumb line below throws.
            newUser = (User) extras.getSerializable("user");
        }

        context = this;
        radioMale = (RadioButton) findViewById(R.id.radioMale);
        radioFemale = (RadioButton) findViewById(R.id.radioFemale);
        radioMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectGender("Male");
                modifyBreadcrumb("Male");
            }
        });
        radioFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectGender("Female");
                modifyBreadcrumb("Female");
            }
        });

        avatarPicture = (ImageView) findViewById(R.id.avatar_type);
        nextBtn = (Button) findViewById(R.id.next_button);
        nextBtn.setBackgroundResource(R.drawable.button_primary);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextQuestion();
            }
        });

        breadcrumb = (TextView) findViewById(R.id.breadcrumd);
        breadcrumb.setText(newUser.getType() + " > " + getResources().getString(R.string.questions_tittle_gender));
    }

    private void nextQuestion(){
        Intent intent = new Intent(this, QuestionsCountryActivity.class);
        // If a QuestionsCountryActivity is already in the task, CLEAR_TOP finishes the activities
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("user", newUser);
        startActivity(intent);
    }

    /**
     * The radio listeners pass only "Male" or "Female". The avatar also depends on the type chosen
     * on the previous screen: for example, "Female" with "Player" loads player_female. An
     * unmatched type loads no image, but the gender is still stored.
     */
    private void selectGender(String gender){
        String selectedGender = "";
        switch(gender){
            case "Male":
                if ("Player".equals(newUser.getType())){
                    Picasso.with(this).load(R.drawable.player_male).into(avatarPicture);
                }else if("Coach".equals(newUser.getType())){
                    Picasso.with(this).load(R.drawable.coach_male).into(avatarPicture);
                }else if("Fan".equals(newUser.getType())){
                    Picasso.with(this).load(R.drawable.fan_male).into(avatarPicture);
                }
                selectedGender = "Male";
                break;
            case "Female":
                if ("Player".equals(newUser.getType())){
                    Picasso.with(this).load(R.drawable.player_female).into(avatarPicture);
                }else if("Coach".equals(newUser.getType())){
                    Picasso.with(this).load(R.drawable.coach_female).into(avatarPicture);
                }else if("Fan".equals(newUser.getType())){
                    Picasso.with(this).load(R.drawable.fan_female).into(avatarPicture);
                }
                selectedGender = "Female";
                break;
        }
        newUser.setGender(selectedGender);
        // The next button is shown only after a gender has been stored.
        nextBtn.setVisibility(View.VISIBLE);
    }

    /**
     * For example, type "Coach" with "Male" gives "Coach > " followed by the male label string.
     */
    private void modifyBreadcrumb(String gender){
        switch(gender){
            case "Male":
                breadcrumb.setText(newUser.getType() + " > " + getString(R.string.questions_gender_male));
                break;
            case "Female":
                breadcrumb.setText(newUser.getType() + " > " + getString(R.string.questions_gender_female));
                break;
        }
    }
}
