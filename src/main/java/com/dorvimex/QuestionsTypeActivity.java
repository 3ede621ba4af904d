/*
 * First sign-up question: the user chooses Player, Coach or Fan for the User received as the
 * "user" extra. Each choice stores the type on that User, previews the male avatar for that type
 * and shows the next button. The next button forwards the User to QuestionsGenderActivity.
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

import com.squareup.picasso.Picasso;
import com.dorvimex.model.User;

public class QuestionsTypeActivity extends Activity {

    private Context context;
    private User newUser;
    private RadioButton selectPlayer;
    private RadioButton selectCoach;
    private RadioButton selectFan;
    private ImageView avatarPicture;
    private Button nextBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions_type);
        context = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without the extra, newUser stays null and the first radio click fails in
            // selectKindOfUser.
            newUser = (User) extras.getSerializable("user");
        }

        selectPlayer = (RadioButton) findViewById(R.id.selectPlayer);
        selectCoach = (RadioButton) findViewById(R.id.selectCoach);
        selectFan = (RadioButton) findViewById(R.id.selectFan);
        avatarPicture = (ImageView) findViewById(R.id.avatar_type);
        selectPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectKindOfUser("Player");
            }
        });
        selectCoach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectKindOfUser("Coach");
            }
        });
        selectFan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectKindOfUser("Fan");
            }
        });

        nextBtn = (Button) findViewById(R.id.next_button);
        nextBtn.setBackgroundResource(R.drawable.button_primary);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextQuestion();
            }
        });
    }

    private void nextQuestion(){
        Intent intent = new Intent(this, QuestionsGenderActivity.class);
        // If a QuestionsGenderActivity is already in the task, CLEAR_TOP finishes the activities
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("user", newUser);
        startActivity(intent);
    }

    /**
     * Always previews the male avatar because no gender is chosen yet; the gender screen picks the
     * gendered image. The stored strings are the exact-case names that the later screens compare
     * against.
     */
    private void selectKindOfUser(String userType){
        String selectedUser = "";
        switch(userType){
            case "Player":
                Picasso.with(this).load(R.drawable.player_male).into(avatarPicture);
                selectedUser = "Player";
                break;
            case "Coach":
                Picasso.with(this).load(R.drawable.coach_male).into(avatarPicture);
                selectedUser = "Coach";
                break;
            case "Fan":
                Picasso.with(this).load(R.drawable.fan_male).into(avatarPicture);
                selectedUser = "Fan";
                break;
        }
        newUser.setType(selectedUser);
        // This is the only place the next button is made visible, so a type must be stored first.
        nextBtn.setVisibility(View.VISIBLE);
    }
}
