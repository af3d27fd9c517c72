/*
 * Maps the login reply's keys onto fields through Jackson 1.x annotations. There are no setters,
 * so Jackson fills the annotated private fields directly and the app only reads them.
 */
package com.obvovex.video.livechat.model.loginData;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Reply of a login (guest, Google, Facebook, e-mail OTP), read with Jackson: the user's token
 * and id, currency, where to go next ("Home", "Host" or "Info") and the user type.
 */
public class LoginBean {
    @JsonProperty("token")
    private String token;
    @JsonProperty("myId")
    private String myId;
    @JsonProperty("currency")
    private String currency;
    /**
     * Compared as text against the three targets; any other value, null included, matches none of
     * them.
     */
    @JsonProperty("redirect")
    private String redirect;
    @JsonProperty("user_type")
    private String userType;

    public String getToken() {
        return token;
    }

    public String getMyId() {
        return myId;
    }

    public String getCurrency() {
        return currency;
    }

    public String getRedirect() {
        return redirect;
    }

    public String getUserType() {
        return userType;
    }
}
