/*
 * Checks that getTabType picks a club's tab by its type field, parsed from JSON by Gson.
 */
package dk.oblarel.venue.models.venueapi.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import org.junit.Test;

public class ClubConfigurationTest {

    @Test
    public void getTabTypeFindsTheTabByTypeName() {
        ClubConfiguration club = new Gson().fromJson(
                "{\"tabs\":[{\"type\":\"main\",\"title\":\"Home\"},{\"type\":\"wallet\",\"title\":\"Wallet\"}]}",
                ClubConfiguration.class);

        assertEquals("Wallet", club.getTabType("wallet").getTitle());
        // A type with no tab gives null, not an error.
        assertNull(club.getTabType("tickets"));
    }
}
