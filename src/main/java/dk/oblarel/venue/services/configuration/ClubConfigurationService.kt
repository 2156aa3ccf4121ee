/*
 * Keeps the club configuration list in a file through StorageHandler and the chosen venue id in
 * default shared preferences. getSelectedClub reads both: a single stored configuration is
 * returned whatever id is saved, otherwise only the one whose venueId matches.
 */
package dk.oblarel.venue.services.configuration

import android.content.Context
import android.preference.PreferenceManager

import dk.oblarel.venue.handlers.StorageHandler
import dk.oblarel.venue.models.venueapi.config.ClubConfiguration

class ClubConfigurationService {
    companion object {
        /**
         * Used as the saved id when none was set, so with several configurations it only matches a
         * configuration with this venueId.
         */
        const val LOGGED_OUT_SELECTED_CLUB_VENUE_ID = "-999"
        private const val SELECTED_CLUB_KEY = "ClubConfigurationService.SELECTED_CLUB_KEY"

        fun setConfigurations(context: Context, configs: List<ClubConfiguration>) {
            StorageHandler.getInstance(context).saveFile(
                Array<ClubConfiguration>::class.java,
                configs.toTypedArray(),
                "FILE_CLUB_CONFIG"
            )
        }

        /**
         * A null from readFile becomes an empty list, so callers never get null.
         */
        fun getConfigurations(context: Context): List<ClubConfiguration> {
            return StorageHandler.getInstance(context).readFile(
                Array<ClubConfiguration>::class.java,
                "FILE_CLUB_CONFIG"
            )?.toList() ?: ArrayList()
        }

        @JvmStatic
        fun getSelectedClub(context: Context): ClubConfiguration? {
            val venueId = PreferenceManager.getDefaultSharedPreferences(context).getString(
                SELECTED_CLUB_KEY,
                LOGGED_OUT_SELECTED_CLUB_VENUE_ID
            )

            //If there is only one configuration, return that regardless of the venueId
            val configurations = getConfigurations(context)
            // With one configuration, e.g. a saved id of "-999", that configuration is still
            // returned.
            if (configurations.size == 1) {
                return configurations[0]
            }

            //Otherwise only if you find the one with matching VenueID, should you return that
            getConfigurations(context).forEach {
                if (it.venueId == venueId) {
                    return it
                }
            }
            return null
        }

        fun setSelectedClub(context: Context, venueId: String) {
            // commit writes synchronously, so a following getSelectedClub sees the new id.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SELECTED_CLUB_KEY, venueId).commit()
        }
    }
}
