/*
 * Holds four user strings, each read and written through a plain getter and setter with no checks,
 * so every field stays null until its setter runs.
 */
package com.renreria.zushi.classes;

/**
 * The signed-in user that a login hands to its CloudResponseHandler.
 */
public class RenreriaUser {

    private String firstName;

    private String lastName;

    private String email;

    private String userId;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Stores the id exactly as given; null or empty values are not rejected.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
