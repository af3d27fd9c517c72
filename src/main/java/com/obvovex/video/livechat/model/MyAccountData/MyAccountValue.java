/*
 * Maps the profile reply's snake_case keys onto camelCase fields through Jackson 1.x annotations
 * on the fields, so a field can be renamed without changing its JSON key.
 */
package com.obvovex.video.livechat.model.MyAccountData;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The signed-in user's profile (GET /v1/profile/details), read with Jackson.
 */
public class MyAccountValue {
    @JsonProperty("first_name")
    private String firstName;
    @JsonProperty("last_name")
    private String lastName;
    @JsonProperty("image")
    private String image;
    @JsonProperty("email")
    private String email;
    @JsonProperty("gender")
    private String gender;
    @JsonProperty("bio")
    private String bio;
    /**
     * The date of birth stays the reply's raw string, and no date parsing happens here.
     */
    @JsonProperty("dob")
    private String dob;
    /**
     * A primitive boolean, so a reply without is_guest leaves it false and the user counts as not
     * a guest.
     */
    @JsonProperty("is_guest")
    private boolean isGuest;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImage() {
        return image;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public String getBio() {
        return bio;
    }

    public String getDob() {
        return dob;
    }

    public boolean getIsGuest() {
        return isGuest;
    }
}
