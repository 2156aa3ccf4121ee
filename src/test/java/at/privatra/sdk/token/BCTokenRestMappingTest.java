/*
 * Checks the token SDK's mapping helpers on hand-written JSON: a card-menu DTO mapped to
 * BCCardMenu and sorted by cards, a tutorial DTO mapped to BCTutorial with colours parsed,
 * replayed channel events ordered by meta id, and the JSON written by TimestampedId. Robolectric
 * provides the real android.graphics.Color constants used in the comparisons.
 */
package at.privatra.sdk.token;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BCTokenRestMappingTest {

    /**
     * Builds one menu section whose items object lists a before b while items_order says b then a,
     * so mapped items must come out as Help, then Limit.
     */
    private static String section(String privatraId, String contractId, String label) {
        return "{\"label\":\"" + label + "\",\"privatra_id\":\"" + privatraId + "\",\"icon\":\"https://i\","
                + "\"contract_id\":\"" + contractId + "\",\"items_order\":[\"b\",\"a\"],\"items\":{"
                + "\"a\":{\"label\":\"Limit\",\"value\":\"50\"},\"b\":{\"label\":\"Help\",\"url\":\"https://h\"}}}";
    }

    @Test
    public void cardMenuJsonGivesSectionsInItemOrderSortedByCards() throws Exception {
        String json = "{\"wallet\":" + section("p-1", "", "Wallet") + ",\"cards\":["
                + section("p-1", "c-2", "Second") + "," + section("p-1", "c-1", "First") + "]}";
        // The cards are listed c-1 then c-2 while the JSON holds c-2 first, so sortByCards must
        // reorder the card sections to follow the list.
        List<BCCard> cards = Arrays.asList(new BCCard("1", BCCardState.ACTIVE, "c-1", null, null),
                new BCCard("2", BCCardState.ACTIVE, "c-2", null, null));

        BCCardMenu menu = BCCardMenuKt.sortByCards(
                BCTokenRestMappingKt.toBCCardMenu(BCTokenDtoCardMenu.Companion.fromJson(json)), cards);

        assertEquals("p-1", menu.getWalletSection().getUniqueId());
        assertEquals("Wallet", menu.getWalletSection().getDisplayName());
        assertEquals("c-1", menu.getCardSection().get(0).getUniqueId());
        assertEquals("First", menu.getCardSection().get(0).getDisplayName());
        List<BCCardMenuSectionItem> items = menu.getCardSection().get(1).getItems();
        // Item b carries a url and maps to type URL with its label as title; item a carries a
        // value and maps to INFO with 50 as message.
        assertEquals("Help", items.get(0).getDisplayTitle());
        assertEquals(BCCardMenuItemType.URL, items.get(0).getItemType());
        assertEquals("50", items.get(1).getDisplayMessage());
        assertEquals(BCCardMenuItemType.INFO, items.get(1).getItemType());
    }

    @Test
    public void tutorialJsonGivesPagesWithColorsAndButtons() throws Exception {
        String json = "{\"pagination_indicator_primary_color\":\"#FF0000\",\"pages\":[{\"title\":\"Pay\","
                + "\"title_color\":\"#00FF00\",\"message\":\"m\",\"image_url\":\"https://img\",\"font_color\":\"bad\","
                + "\"primary_button\":{\"title\":\"Next\",\"background_color\":\"#0000FF\",\"action\":\"next\"}}]}";

        BCTutorial tutorial = BCTokenRestMappingKt.toBCTutorial(BCTokenDtoTutorial.Companion.fromJson(json));

        // The hex strings map to Color values: #FF0000 is Color.RED, and a colour absent from the
        // JSON, such as the secondary pagination colour, gives null.
        assertEquals(Integer.valueOf(Color.RED), tutorial.getPaginationPrimaryColor());
        assertNull(tutorial.getPaginationSecondaryColor());
        BCTutorialPage page = tutorial.getPages().get(0);
        assertEquals("Pay", page.getTitle());
        assertEquals(Integer.valueOf(Color.GREEN), page.getTitleColor());
        // The string "bad" is not a colour, so it maps to null instead of making the whole page
        // fail.
        assertNull(page.getFontColor());
        assertEquals(BCTutorialButtonAction.NEXT, page.getPrimaryButton().getAction());
        assertEquals(Integer.valueOf(Color.BLUE), page.getPrimaryButton().getBackgroundColor());
        // A page without secondary_button maps to a null button, while the primary button's action
        // string next maps to NEXT.
        assertNull(page.getSecondaryButton());
    }

    /** Replayed events without a meta id keep their place in the batch; ids order the rest. */
    @Test
    public void cachedEventsWithoutAnIdKeepTheirPlace() throws Exception {
        JSONArray events = new JSONArray("[[\"signature\",{}],[\"order\",{\"meta\":{\"id\":5}}],[\"signature\",{\"bc_tx_id\":\"t\"}]]");

        // Traced on this batch: the two signature events without a meta id come first in their
        // original order, and the order with id 5 moves behind them.
        assertEquals("[[\"signature\",{}],[\"signature\",{\"bc_tx_id\":\"t\"}],[\"order\",{\"meta\":{\"id\":5}}]]",
                BCTokenWebSocketMappingKt.sortByMetaDataId(events).toString());
    }

    /** A used token's id is written as one JSON string, backslashes included. */
    @Test
    public void usedTokenIdIsEscapedInItsJson() throws Exception {
        // The Java literal is five characters, tok, a backslash and 1; reading it back unchanged
        // proves the backslash was escaped when the JSON was written.
        String json = new TimestampedId("tok\\1", new Date(0)).toJson();

        assertEquals("tok\\1", new JSONObject(json).getString("id"));
    }
}
