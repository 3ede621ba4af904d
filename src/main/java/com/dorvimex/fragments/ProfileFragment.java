package com.dorvimex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvimex.ProfileActivity;
import com.dorvimex.R;
import com.dorvimex.database.DatabaseController;
import com.dorvimex.listener.profile.PhotoProfileListener;
import com.dorvimex.model.User;

/**
 * Shows the signed-in user's data; the picture opens the image picker and the edit button opens
 * ProfileActivity.
 */
public class ProfileFragment extends Fragment {

    //views
    private TextView name;
    private TextView email;
    private TextView type;
    private TextView gender;
    private TextView country;

    /**
     * Static constructor. The two strings are not used.
     * @return the fragment created
     */
    public static ProfileFragment newInstance(String param1, String param2) {
        return new ProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        name = (TextView) rootView.findViewById(R.id.profileName);
        email = (TextView) rootView.findViewById(R.id.profileEmail);
        type = (TextView) rootView.findViewById(R.id.profileType);
        gender = (TextView) rootView.findViewById(R.id.profileGender);
        country = (TextView) rootView.findViewById(R.id.profileCountry);

        rootView.findViewById(R.id.profilePicture).setOnClickListener(new PhotoProfileListener(getActivity()));
        rootView.findViewById(R.id.editProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ProfileActivity.class));
            }
        });

        return rootView;
    }

    /**
     * Fills the views on every resume, so a name changed in ProfileActivity shows on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        User user = DatabaseController.getLoggedUser(getActivity());
        name.setText(user.getName());
        email.setText(user.getEmail());
        type.setText(user.getType());
        gender.setText(user.getGender());
        country.setText(user.getCountry());
    }
}
