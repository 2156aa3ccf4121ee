package dk.oblarel.venue.generel;

public class Constants {

    /**
     * How the user logged in. The plain name is stored as "LOGIN_TYPE" and sent as an intent extra.
     */
    public enum LoginType {
        EMAIL, GOOGLE, TOKEN, GUEST
    }
}
