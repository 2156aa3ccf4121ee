/*
 * Carries the signed-in user's profile between components as a Parcelable. writeToParcel and the
 * Parcel constructor move the six strings in one fixed order, and they must change together: a
 * field added to only one shifts every later value into the wrong field. googleId and the e-mail
 * can be read back; the remaining fields only have setters.
 */
package dk.oblarel.venue.models.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The logged-in user, handed to MainActivity as the "USER" extra.
 */
public class User implements Parcelable {
    private String googleId;
    private String displayname;
    private String firstname;
    private String lastname;
    private String email;
    private String avatar;

    public User() {
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them; null strings come back as
     * null.
     */
    protected User(Parcel in) {
        googleId = in.readString();
        displayname = in.readString();
        firstname = in.readString();
        lastname = in.readString();
        email = in.readString();
        avatar = in.readString();
    }

    /**
     * Parcelable needs this static field; the system calls it to rebuild User objects from a
     * Parcel.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(googleId);
        dest.writeString(displayname);
        dest.writeString(firstname);
        dest.writeString(lastname);
        dest.writeString(email);
        dest.writeString(avatar);
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no content flags are reported.
        return 0;
    }

    /**
     * The display name, or the e-mail when there is none.
     */
    public String getName() {
        // An empty display name is still returned; only null falls back to the e-mail.
        return displayname != null ? displayname : email;
    }

    public String getGoogleId() {
        return googleId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
