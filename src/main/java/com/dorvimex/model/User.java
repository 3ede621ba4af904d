/*
 * Plain holder of one user's profile, each field a String with a getter and a setter.
 * DatabaseController copies each field to and from the column of the same name, and Serializable
 * lets the whole object travel in an Intent or Bundle.
 */
package com.dorvimex.model;

import java.io.Serializable;

/**
 * A user of the app, as stored in the local database and passed between the sign-up screens.
 */
public class User implements Serializable {

    /**
     * Fields start null; DatabaseController.getUser sets them from cursor strings, which are null
     * for NULL columns.
     */
    private String name;
    private String surname;
    private String email;
    /**
     * Nothing here transforms the value, and DatabaseController writes it into its password column
     * as given.
     */
    private String password;
    /**
     * Kept as text; nothing here checks or parses the date format.
     */
    private String dateOfBirth;
    private String city;
    private String country;
    private String picture;
    private String type;
    private String gender;
    /**
     * A single String; any structure inside it is up to the code that sets it.
     */
    private String questions;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getQuestions() {
        return questions;
    }

    public void setQuestions(String questions) {
        this.questions = questions;
    }
}
