package com.dorvimex.util;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;

import com.dorvimex.R;

import java.io.InputStream;

/**
 * Reads the name and photo of a contact picked from the phone's contacts.
 */
public class Contacts {

    /**
     * Returns the contact's display name, or "" if it can't be read.
     */
    public static String getName(Uri contactUri, ContentResolver contentResolver) {
        String name = "";
        Cursor cursor = contentResolver.query(contactUri,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Returns the contact's photo, or the default player avatar if the contact has none.
     */
    public static Bitmap getPhoto(Uri contactUri, ContentResolver contentResolver, Resources resources) {
        InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactUri);
        if (photo != null) {
            return BitmapFactory.decodeStream(photo);
        }
        Drawable avatar = resources.getDrawable(R.drawable.player_male);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(avatar.getIntrinsicWidth(), 1),
                Math.max(avatar.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        avatar.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        avatar.draw(new Canvas(bitmap));
        return bitmap;
    }
}
