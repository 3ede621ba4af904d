package com.dorvimex.listener.profile;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public class PhotoProfileListener implements View.OnClickListener {

    private final String TAG = getClass().getName();
    private Context context;

    public PhotoProfileListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        Intent videoLib = new Intent(Intent.ACTION_GET_CONTENT);
        videoLib.setType("image/*");
        videoLib.setAction(Intent.ACTION_PICK);
        context.startActivity(videoLib);
    }
}
