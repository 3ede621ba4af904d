/*
 * Keeps users in one SQLite table whose text columns come from COLUMNS. onCreate builds the table
 * from that array, and getUser reads the columns back by position in the same order. addUser
 * always writes id 1, so this class only ever writes row 1, and getLoggedUser and updateUserName
 * read and change that row.
 */
package com.dorvimex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvimex.model.User;

/**
 * Local SQLite store of users. Row 1 is the signed-in user.
 */
public class DatabaseController extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "dorvimex.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_USERS = "users";
    /**
     * Order matters: getUser reads cursor index 0 as name through 10 as questions, so a column
     * added or moved here must be matched there.
     */
    private static final String[] COLUMNS = {"name", "surname", "email", "password", "dateOfBirth",
            "city", "country", "picture", "type", "gender", "questions"};

    public DatabaseController(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds CREATE TABLE users (id INTEGER PRIMARY KEY, name TEXT, ..., questions TEXT), with
        // all eleven columns as TEXT.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE_USERS + " (id INTEGER PRIMARY KEY");
        for (String column : COLUMNS) {
            sql.append(", ").append(column).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version bump drops the table, so the stored user is lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
        onCreate(db);
    }

    /**
     * Returns the signed-in user, or null when nobody is signed in.
     */
    public static User getLoggedUser(Context context) {
        // Opens a new helper on each call; getUser returns null when row 1 is absent, for example
        // after delete(1).
        return new DatabaseController(context).getUser(1);
    }

    /**
     * Returns the user stored under id, or null if there is none.
     */
    public User getUser(int id) {
        User user = null;
        Cursor cursor = getReadableDatabase().query(TABLE_USERS, COLUMNS, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        // moveToFirst is false for an id with no row, so user stays null.
        if (cursor.moveToFirst()) {
            user = new User();
            user.setName(cursor.getString(0));
            user.setSurname(cursor.getString(1));
            user.setEmail(cursor.getString(2));
            user.setPassword(cursor.getString(3));
            user.setDateOfBirth(cursor.getString(4));
            user.setCity(cursor.getString(5));
            user.setCountry(cursor.getString(6));
            user.setPicture(cursor.getString(7));
            user.setType(cursor.getString(8));
            user.setGender(cursor.getString(9));
            user.setQuestions(cursor.getString(10));
        }
        cursor.close();
        return user;
    }

    /**
     * Stores the user as the signed-in user (row 1), replacing any user kept there.
     */
    public void addUser(User user) {
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("name", user.getName());
        values.put("surname", user.getSurname());
        values.put("email", user.getEmail());
        values.put("password", user.getPassword());
        values.put("dateOfBirth", user.getDateOfBirth());
        values.put("city", user.getCity());
        values.put("country", user.getCountry());
        values.put("picture", user.getPicture());
        values.put("type", user.getType());
        values.put("gender", user.getGender());
        values.put("questions", user.getQuestions());
        // CONFLICT_REPLACE turns a second addUser into an overwrite of row 1 instead of a failed
        // insert.
        getWritableDatabase().insertWithOnConflict(TABLE_USERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(int id) {
        getWritableDatabase().delete(TABLE_USERS, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Changes the name of the signed-in user.
     */
    public void updateUserName(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // With no row 1 the update changes nothing and creates no row.
        getWritableDatabase().update(TABLE_USERS, values, "id = ?", new String[]{"1"});
    }
}
