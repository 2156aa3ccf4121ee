/*
 * Carries one club's app settings in fields that Gson maps to the JSON keys named in each
 * SerializedName. Besides plain accessors, it turns stored color strings into Android color ints.
 * It adds a missing "#" to the primary and secondary colors and falls back to fixed colors when a
 * tab bar color is unset. getTabType finds a tab by its type's enum name. The gradient helper
 * takes its colors from the club that ClubConfigurationService reports as selected, not from this
 * instance.
 */
package dk.oblarel.venue.models.venueapi.config;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.oblarel.venue.services.configuration.ClubConfigurationService;

import java.util.Iterator;
import java.util.List;

public class ClubConfiguration {
    @SerializedName("venueId")
    @Expose
    private String venueId;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("logo")
    @Expose
    private String logo;
    @SerializedName("logoList")
    @Expose
    private String logoList;
    @SerializedName("host")
    @Expose
    private String host;
    @SerializedName("shop")
    @Expose
    private String shop;
    @SerializedName("pushTopic")
    @Expose
    private String pushTopic;
    @SerializedName("primaryColor")
    @Expose
    private String primaryColor;
    @SerializedName("secondaryColor")
    @Expose
    private String secondaryColor;
    /**
     * Stays null unless it is set by JSON, the constructor or setTabs; getTabType needs it to be
     * non-null.
     */
    @SerializedName("tabs")
    @Expose
    private List<TabConfiguration> tabs = null;
    /**
     * Like the other Boolean flags without an initializer, this is null when the JSON omits the
     * key, so callers must handle null before unboxing.
     */
    @SerializedName("enabledBasket")
    @Expose
    private Boolean enabledBasket;
    @SerializedName("enabledMobilePay")
    @Expose
    private Boolean enabledMobilePay;
    @SerializedName("loginBackground")
    @Expose
    private String loginBackground;
    @SerializedName("seasonCardImage")
    @Expose
    private String seasonCardImage;

    /**
     * The JSON key is singular, while the field and its accessors are plural.
     */
    @SerializedName("enabledWalletGroup")
    @Expose
    private Boolean enabledWalletGroups;


    /**
     * Defaults to false, which stays in place when the object is built through the no-argument
     * constructor and the key is absent.
     */
    @SerializedName("enabledPrivatra")
    @Expose
    private Boolean enabledPrivatra = false;

    /**
     * Same default rule as enabledPrivatra.
     */
    @SerializedName("enabledBarcode")
    @Expose
    private Boolean enabledBarcode = false;

    @SerializedName("tabBarSelectedColor")
    @Expose
    private String tabBarSelectedColor;

    @SerializedName("tabBarUnselectedColor")
    @Expose
    private String tabBarUnselectedColor;


    /**
     * The JSON key spells SDK in capitals, unlike the field name.
     */
    @SerializedName("privaTraSDKHost")
    @Expose
    private String privaTraSdkHost;

    @SerializedName("videoRecorder")
    @Expose
    private VideoRecorderConfig videoRecorder;

    @SerializedName("loginLinkColor")
    @Expose
    private String loginLinkColor;

    @SerializedName("privaTraAppScheme")
    @Expose
    private String privaTraAppScheme;

    public ClubConfiguration() {
    }

    /**
     * Fields not taken here keep their initial values: enabledPrivatra stays false, and the tab
     * bar colors, Privatra settings, video recorder and login link color stay null.
     */
    public ClubConfiguration(String venueId, String name, String logo, String logoList, String host, String shopUrl, String pushTopic, String primaryColor, String secondaryColor, List<TabConfiguration> tabs, Boolean enabledBasket, Boolean enabledMobilePay, Boolean enabledBarcode, String loginBackground, String seasonCardImage, Boolean enabledWalletGroups) {
        this.venueId = venueId;
        this.name = name;
        this.logo = logo;
        this.logoList = logoList;
        this.host = host;
        this.shop = shopUrl;
        this.pushTopic = pushTopic;
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        this.tabs = tabs;
        this.enabledBasket = enabledBasket;
        this.enabledMobilePay = enabledMobilePay;
        this.enabledBarcode = enabledBarcode;
        this.loginBackground = loginBackground;
        this.seasonCardImage = seasonCardImage;
        this.enabledWalletGroups = enabledWalletGroups;
    }

    public String getVenueId() {
        return venueId;
    }

    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getShop() {
        return shop;
    }

    public void setShop(String shop) {
        this.shop = shop;
    }

    public String getPushTopic() {
        return pushTopic;
    }

    public void setPushTopic(String pushTopic) {
        this.pushTopic = pushTopic;
    }

    /**
     * Normalizes on read: a value with no "#" anywhere gets one prepended, and the field itself is
     * updated. So "1A2B3C" is returned, and kept, as "#1A2B3C". Null is returned unchanged.
     */
    public String getPrimaryColor() {
        if (primaryColor != null && !primaryColor.contains("#")) {
            primaryColor = "#" + primaryColor;
        }
        return primaryColor;
    }

    /**
     * Goes through getPrimaryColor so the "#" is added first; Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse.
     */
    public int getPrimaryColorAsColor() {
        return Color.parseColor(getPrimaryColor());
    }

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    /**
     * Same normalization as getPrimaryColor, applied to the secondary color.
     */
    public String getSecondaryColor() {
        if (secondaryColor != null && !secondaryColor.contains("#")) {
            secondaryColor = "#" + secondaryColor;
        }
        return secondaryColor;
    }

    public int getSecondaryColorAsColor() {
        return Color.parseColor(getSecondaryColor());
    }

    public void setSecondaryColor(String secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public List<TabConfiguration> getTabs() {
        return tabs;
    }

    /**
     * Returns the first tab whose type's enum name equals the given string exactly, or null when
     * none matches. For example, "tickets" matches a tab whose type is the tickets constant.
     */
    public TabConfiguration getTabType(String type) {
        Iterator<TabConfiguration> iterator = tabs.iterator();
        TabConfiguration tab = null;
        while (iterator.hasNext()) {
            TabConfiguration tabConfiguration = iterator.next();
            if (tabConfiguration.getType().name().equals(type)) {
                tab = tabConfiguration;
                break;
            }
        }
        return tab;
    }

    public void setTabs(List<TabConfiguration> tabs) {
        this.tabs = tabs;
    }

    public Boolean getEnabledBasket() {
        return enabledBasket;
    }

    public void setEnabledBasket(Boolean enabledBasket) {
        this.enabledBasket = enabledBasket;
    }

    public Boolean getEnabledMobilePay() {
        return enabledMobilePay;
    }

    public void setEnabledMobilePay(Boolean enabledMobilePay) {
        this.enabledMobilePay = enabledMobilePay;
    }

    public String getLoginBackground() {
        return loginBackground;
    }

    public void setLoginBackground(String loginBackground) {
        this.loginBackground = loginBackground;
    }

    public String getSeasonCardImage() {
        return seasonCardImage;
    }

    public void setSeasonCardImage(String seasonCardImage) {
        this.seasonCardImage = seasonCardImage;
    }

    public String getLogoList() {
        return logoList;
    }

    public void setLogoList(String logoList) {
        this.logoList = logoList;
    }

    public Boolean getEnabledPrivatra() {
        return enabledPrivatra;
    }

    public void setEnabledPrivatra(Boolean enabledPrivatra) {
        this.enabledPrivatra = enabledPrivatra;
    }

    /**
     * Builds a top-to-bottom gradient from the primary to the secondary color. Both colors come
     * from the club ClubConfigurationService returns as selected for the context, not from this
     * object's own fields.
     */
    public GradientDrawable getPrimarySecondaryGradientDrawable(Context context) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ClubConfigurationService.Companion.getSelectedClub(context).getPrimaryColorAsColor(), ClubConfigurationService.Companion.getSelectedClub(context).getSecondaryColorAsColor()});
    }

    public Boolean getEnabledBarcode() {
        return enabledBarcode;
    }

    public void setEnabledBarcode(Boolean enabledBarcode) {
        this.enabledBarcode = enabledBarcode;
    }

    public String getTabBarSelectedColor() {
        return tabBarSelectedColor;
    }

    /**
     * Unlike the primary color, no "#" is added here, so a stored value must already be in a form
     * parseColor accepts; null falls back to a fixed default.
     */
    public int getTabBarSelectedColorAsColor() {
        String color = tabBarSelectedColor;
        if (tabBarSelectedColor == null) {
            color = "#FFD84F";
        }
        return Color.parseColor(color);
    }

    public void setTabBarSelectedColor(String tabBarSelectedColor) {
        this.tabBarSelectedColor = tabBarSelectedColor;
    }

    public String getTabBarUnselectedColor() {
        return tabBarUnselectedColor;
    }

    /**
     * Works like the selected color, with a different fixed fallback when unset.
     */
    public int getTabBarUnselectedColorAsColor() {
        String color = tabBarUnselectedColor;
        if (tabBarUnselectedColor == null) {
            color = "#FFFFFF";
        }
        return Color.parseColor(color);
    }

    public void setTabBarUnselectedColor(String tabBarUnselectedColor) {
        this.tabBarUnselectedColor = tabBarUnselectedColor;
    }

    /**
     * Returns an empty string instead of null, so callers can use the result without a null check.
     */
    public String getPrivaTraSdkHost() {
        if (privaTraSdkHost == null) {
            return "";
        }
        return privaTraSdkHost;
    }

    public void setPrivaTraSdkHost(String privaTraSdkHost) {
        this.privaTraSdkHost = privaTraSdkHost;
    }

    public VideoRecorderConfig getVideoRecorder() {
        return videoRecorder;
    }

    public void setVideoRecorder(VideoRecorderConfig videoRecorder) {
        this.videoRecorder = videoRecorder;
    }

    public String getLoginLinkColor() {
        return loginLinkColor;
    }

    public void setLoginLinkColor(String loginLinkColor) {
        this.loginLinkColor = loginLinkColor;
    }

    public String getPrivaTraAppScheme() {
        return privaTraAppScheme;
    }

    public void setPrivaTraAppScheme(String privaTraAppScheme) {
        this.privaTraAppScheme = privaTraAppScheme;
    }

    /**
     * May be null; the presenter's tab builder treats null as disabled.
     */
    public Boolean getEnabledWalletGroups() {
        return enabledWalletGroups;
    }

    public void setEnabledWalletGroups(Boolean enabledWalletGroups) {
        this.enabledWalletGroups = enabledWalletGroups;
    }
}
