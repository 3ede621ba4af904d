/*
 * Opens the system image picker when the view is clicked, launching it from the stored context; no
 * result comes back to this listener.
 */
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
        Intent imagePick = new Intent(Intent.ACTION_GET_CONTENT);
        imagePick.setType("image/*");
        // setAction replaces the GET_CONTENT action given to the constructor, so the intent goes
        // out as a pick request limited to image MIME types.
        imagePick.setAction(Intent.ACTION_PICK);
        context.startActivity(imagePick);
    }
}
