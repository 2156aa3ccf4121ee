package dk.oblarel.venue.models.venueapi.config;

/**
 * The tab types a club configuration can hold; the names are the JSON values.
 */
public enum TabType {
    tickets, webview, wallet, main, vouchers, sellables, sellableCategories
}
