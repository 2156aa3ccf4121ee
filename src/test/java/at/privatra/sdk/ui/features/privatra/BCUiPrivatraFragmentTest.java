package at.privatra.sdk.ui.features.privatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import at.privatra.sdk.bluetooth.VendingMachineStandIn;
import at.privatra.sdk.token.BCCardMenuItemType;
import at.privatra.sdk.token.BCCardMenuSectionItem;
import at.privatra.sdk.token.BCSdkState;
import at.privatra.sdk.token.BCTokenManager;
import at.privatra.sdk.ui.R;
import at.privatra.sdk.bluetooth.BCBluetoothManagerTest;
import at.privatra.sdk.ui.UiSdk;
import at.privatra.sdk.ui.business.BCUiSdk;
import at.privatra.sdk.ui.business.models.BCUiError;
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyFragment;
import at.privatra.sdk.ui.features.bottomsheet.BCUiBottomSheetFragment;
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragmentImpl;
import at.privatra.sdk.ui.features.provider.BCUiBluetoothProvider;
import at.privatra.sdk.ui.features.scan.BCUiScanFragment;
import at.privatra.sdk.ui.features.settings.BCUiSettingsFragment;
import at.privatra.sdk.ui.features.pin.BCUiPinFragment;
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialFragmentImpl;
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver;
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserverImpl;
import at.privatra.sdk.ui.utils.timber.TimberDebugTree;
import timber.log.Timber;

/**
 * The SDK's root screen as the host shows it, against the Privatra backend stand-in
 * (stubs/privatra-backend, which stubs/run.sh starts).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BCUiPrivatraFragmentTest {
    /**
     * The same value is used to choose and to unlock, so a wallet registered with it can be
     * unlocked later in the same test.
     */
    private static final String PIN = "123456";
    private final Application application = RuntimeEnvironment.getApplication();
    private FragmentActivity activity;
    /**
     * Set by showRoot; screen() and settings() read its child fragments, so they need showRoot to
     * have run first.
     */
    private BCUiPrivatraFragment root;
    /** What the host adds to the settings menu. */
    private List<BCCardMenuSectionItem> hostItems;
    /**
     * Read when the test instance is built; the default socket factory is process-wide, so
     * trustDefaults puts this one back after every test.
     */
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void startSdk() throws Exception {
        UiSdk.freshDevice();
        BCUiSdk.Companion.initialize(application, UiSdk.config(), null);
        // setup() drives the activity to resumed, so a fragment committed in showRoot gets its
        // view at once.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void trustDefaults() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    @Test
    public void aFreshInstallSetsUpThePinWhichRegistersTheWalletAndShowsTheCards() throws Exception {
        showRoot();
        // A fresh device has no wallet, so the PIN screen opens in setup mode; enterPin reads this
        // title to know whether a biometrics prompt can follow.
        await(() -> screen() instanceof BCUiPinFragment);
        assertEquals("Choose your PIN", text(R.id.bcui_pin_title));

        enterPin();
        await(() -> screen() instanceof BCUiPaymentFragmentImpl);
        assertEquals(BCSdkState.SDK_REGISTERED, BCTokenManager.Instance.get().getState());
        assertTrue(BCTokenManager.Instance.get().isUnlocked());
    }

    /** Every root instance logs through one SDK log tree, so no line is written twice. */
    @Test
    public void rootInstancesPlantOneLogTree() {
        // Neither instance is shown: the log tree is planted on creation, and two creations must
        // still leave exactly one TimberDebugTree in the forest.
        BCUiPrivatraFragment.Companion.createInstance(null);
        BCUiPrivatraFragment.Companion.createInstance(null);
        assertEquals(1, Timber.forest().stream().filter(TimberDebugTree.class::isInstance).count());
    }

    @Test
    public void afterALockThePinScreenUnlocksTheWallet() throws Exception {
        register();
        lockAndComeBack();
        assertEquals("Enter your PIN", text(R.id.bcui_pin_title));

        enterPin();
        await(() -> screen() instanceof BCUiPaymentFragmentImpl);
        assertTrue(BCTokenManager.Instance.get().isUnlocked());
    }

    @Test
    public void anSdkResetReturnsToTheRootWhichSetsUpANewPin() throws Exception {
        register();
        // The reset goes straight to the token manager, not through the UI, so the root has to
        // react to the state change by itself.
        BCTokenManager.Instance.get().reset();
        // After register the payment screen is showing. Requiring the setup title tells a return
        // to PIN setup apart from the unlock screen.
        await(() -> screen() instanceof BCUiPinFragment && "Choose your PIN".equals(text(R.id.bcui_pin_title)));
        assertEquals(BCSdkState.SDK_NEW, BCTokenManager.Instance.get().getState());
    }

    @Test
    public void theCardSettingsSheetOpensFromThePinScreensSettingsButtonWithTheHostsItems() throws Exception {
        // A single CUSTOM_ACTION item with only a title. It is set before register because
        // showRoot passes hostItems to createInstance.
        hostItems = Collections.singletonList(new BCCardMenuSectionItem(null, null, "Club help", null, BCCardMenuItemType.CUSTOM_ACTION, false));
        register();
        // Locking brings up the PIN screen, whose settings button is clicked next.
        lockAndComeBack();

        screen().requireView().findViewById(R.id.bcui_pin_settings).performClick();
        // The sheet's inner fragment gets its view some frames after the click, so both the
        // fragment and its view are polled for.
        await(() -> settings() != null && settings().getView() != null);
        ViewGroup items = settings().requireView().findViewById(R.id.bcui_settings_list);
        // The host's item is expected as the last row of the list, after the SDK's own entries.
        assertEquals("Club help", ((TextView) items.getChildAt(items.getChildCount() - 1)).getText().toString());
    }

    /**
     * Looks two levels down: the bottom sheet is a child of root and the settings fragment a child
     * of the sheet. The result is null until both exist.
     */
    private Fragment settings() {
        return root.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof BCUiBottomSheetFragment)
                .flatMap(f -> f.getChildFragmentManager().getFragments().stream()).filter(c -> c instanceof BCUiSettingsFragment)
                .findFirst().orElse(null);
    }

    @Test
    public void aPaymentRequestPushedByTheBackendShowsItsConfirmationAndItsApprovalIsRecordedThenThePaymentSuccessPageShows() throws Exception {
        register();
        // nanoTime makes the merchant name unique, so the title wait cannot match an order left on
        // the same backend by an earlier run.
        String merchant = "Shop " + System.nanoTime();
        String privatraId = BCTokenManager.Instance.get().getPrivaTraID();
        // The order route answers with JSON holding the new order's code, which approval later
        // uses to find its decision.
        String code = new JSONObject(control("order", "{\"privatra_id\":\"" + privatraId
                + "\",\"merchant_name\":\"" + merchant + "\",\"amount\":250}")).getString("code");

        // the confirmation names the merchant, the amount and the currency
        await(() -> screen() instanceof BCUiPaymentFragmentImpl && text(R.id.bcui_payment_title).contains(merchant));
        // Amount 250 is shown as 2.50, so the request's amount is in hundredths. The request names
        // no currency, so EUR comes from elsewhere.
        assertEquals(merchant + " asks for 2.50 EUR", text(R.id.bcui_payment_title));

        // approving it is recorded by the backend
        screen().requireView().findViewById(R.id.bcui_payment_approve).performClick();
        // The approval reaches the backend asynchronously, and approval returns null until it has
        // been recorded.
        await(() -> approval(privatraId, code) != null);
        assertEquals("APPROVED", approval(privatraId, code).getString("state"));

        // the value-added-service page the backend names for a successful payment
        await(() -> screen().getChildFragmentManager().findFragmentById(R.id.bcui_payment_vas) != null);
        // The page fragment's root view is a WebView. Robolectric's shadow records the last URL it
        // was asked to load, which the next line checks.
        WebView vas = (WebView) screen().getChildFragmentManager().findFragmentById(R.id.bcui_payment_vas).requireView();
        assertTrue(shadowOf(vas).getLastLoadedUrl().contains("payment_success/current"));
    }

    @Test
    public void reopeningTheWalletKeepsOneSocketJoined() throws Exception {
        register();
        // the host initializes the SDK on every opening of the wallet
        BCUiSdk.Companion.initialize(application, UiSdk.config(), null);
        // Together with the one in startSdk, the SDK is now initialized three times. The test
        // expects the backend still to count a single joined socket.
        BCUiSdk.Companion.initialize(application, UiSdk.config(), null);
        String privatraId = BCTokenManager.Instance.get().getPrivaTraID();
        lockAndComeBack();
        // Locking must first drop the wallet's socket count to zero, so the count of one after
        // unlocking shows a rejoin, not a leftover connection.
        await(() -> online(privatraId) == 0);
        enterPin();
        await(() -> screen() instanceof BCUiPaymentFragmentImpl && online(privatraId) == 1);
    }

    /** The sockets joined on the wallet's channel at the stand-in. */
    private static int online(String privatraId) {
        try {
            // No body, so control sends a GET of the backend's whole recorded state.
            JSONArray wallets = new JSONObject(control("state", null)).getJSONArray("wallets");
            for (int i = 0; i < wallets.length(); i++) {
                if (privatraId.equals(wallets.getJSONObject(i).optString("privatraId"))) {
                    return wallets.getJSONObject(i).getInt("online");
                }
            }
            // -1 marks a wallet that is not listed, distinct from 0 online, so the wait for zero
            // cannot pass for an unknown wallet.
            return -1;
        } catch (org.json.JSONException e) {
            // Rethrown unchecked so the method can be called inside a BooleanSupplier lambda.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aCodeTakenOnTheScanScreenIsClaimedAtTheBackendAndBackLeavesIt() throws Exception {
        register();
        // Camera permission is granted on the shadowed application before the scan button is
        // pressed.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        screen().requireView().findViewById(R.id.bcui_payment_scan).performClick();
        await(() -> screen() instanceof BCUiScanFragment && screen().getView() != null);
        // back leaves the scan screen for the cards
        activity.getOnBackPressedDispatcher().onBackPressed();
        await(() -> screen() instanceof BCUiPaymentFragmentImpl && screen().getView() != null);
        // The scan screen is opened a second time, so the code is entered on a scan screen reached
        // after a back navigation.
        screen().requireView().findViewById(R.id.bcui_payment_scan).performClick();
        await(() -> screen() instanceof BCUiScanFragment && screen().getView() != null);

        // nanoTime keeps the code unique, so the state check matches only this run's claim.
        String code = "SCAN-" + System.nanoTime();
        ((EditText) screen().requireView().findViewById(R.id.bcui_scan_code)).setText(code);
        screen().requireView().findViewById(R.id.bcui_scan_confirm).performClick();
        // A plain substring search, so it matches only if the backend writes the field exactly as
        // "qr_code":"<code>", with no spaces.
        await(() -> control("state", null).contains("\"qr_code\":\"" + code + "\""));
    }

    @Test
    public void theTutorialOfTheBackendPagesToItsEndAndThenShowsTheCards() throws Exception {
        register();
        // the wallet opened again as the host opens it, still unlocked: the tutorial loads first
        BCUiSdk.Companion.initialize(application, UiSdk.config(), null);
        // A new activity and root, as a new opening of the wallet. The token manager stays
        // unlocked from register.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        showRoot();
        // The wallet is still unlocked, so no PIN screen comes before the tutorial.
        await(() -> screen() instanceof BCUiTutorialFragmentImpl);

        await(() -> "Pay with your card".equals(pageText(R.id.bcui_tutorial_page_title)));
        // The primary button moves to the next page; on the last page it leaves the tutorial.
        page().findViewById(R.id.bcui_tutorial_page_primary).performClick();
        await(() -> "Approve payments".equals(pageText(R.id.bcui_tutorial_page_title)));
        page().findViewById(R.id.bcui_tutorial_page_primary).performClick();

        await(() -> screen() instanceof BCUiPaymentFragmentImpl);
    }

    @Test
    public void aBlueBuyPurchaseAtTheVendingMachineCompletes() throws Exception {
        BCBluetoothManagerTest.trustBackendCa(application);
        register();
        // the host hands in Bluetooth, on and permitted
        BCUiSdk.Companion.setBluetoothProvider(new BCUiBluetoothProvider() {
            @Override
            public void requestBluetooth(Function0<Unit> onSuccess, Function1<? super BCUiError, Unit> onError) {
                onSuccess.invoke();
            }
        });
        // The machine must exist before connect is pressed. Its received list records the commands
        // it gets, in order.
        VendingMachineStandIn machine = new VendingMachineStandIn(application, "VM-42", false);
        screen().requireView().findViewById(R.id.bcui_payment_bluebuy).performClick();
        await(() -> screen() instanceof BCUiBluebuyFragment && screen().getView() != null);
        ((EditText) screen().requireView().findViewById(R.id.bcui_bluebuy_machine)).setText("VM-42");
        screen().requireView().findViewById(R.id.bcui_bluebuy_connect).performClick();

        // The product list fills asynchronously once connected; three products are expected.
        await(() -> products().getAdapter() != null && products().getAdapter().getItemCount() == 3);
        // Robolectric runs no layout pass for this list, so it is measured and laid out at 1080 by
        // 1920 to create view holders. Without that, findViewHolderForAdapterPosition returns
        // null.
        products().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        products().layout(0, 0, 1080, 1920);
        // Position 1 is the second row; its click must produce "VEND 2" as the first command the
        // machine received.
        products().findViewHolderForAdapterPosition(1).itemView.performClick();

        await(() -> application.getString(R.string.bcui_blueBuy_product_dropped).equals(text(R.id.bcui_bluebuy_status)));
        assertEquals("VEND 2", machine.received.get(0));
    }

    private RecyclerView products() {
        // The product list is a child fragment whose root view is the RecyclerView; the cast
        // depends on that.
        return (RecyclerView) screen().getChildFragmentManager().findFragmentById(R.id.bcui_bluebuy_products).requireView();
    }

    // region helpers

    private void showRoot() {
        // hostItems is null unless the test set it before this call.
        root = BCUiPrivatraFragment.Companion.createInstance(hostItems);
        // commitNow adds the fragment synchronously, so root's child fragment manager can be read
        // as soon as this returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, root).commitNow();
    }

    private void register() throws Exception {
        showRoot();
        await(() -> screen() instanceof BCUiPinFragment);
        enterPin();
        await(() -> screen() instanceof BCUiPaymentFragmentImpl);
    }

    /** A new PIN on a device that offers biometrics: the user skips them. */
    private void skipBiometrics() throws Exception {
        // Polls until an AlertDialog is actually showing, then its negative button declines
        // biometrics.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /** The token SDK locks while the app is in the background; the app then comes back. */
    private void lockAndComeBack() throws Exception {
        BCTokenManager.Instance.get().lock();
        ((LifecycleObserverImpl) UiSdk.get(LifecycleObserver.class)).onStart(activity);
        await(() -> screen() instanceof BCUiPinFragment && "Enter your PIN".equals(text(R.id.bcui_pin_title)));
    }

    private void enterPin() throws Exception {
        // Read before typing: after confirm the screen changes, and the title could no longer tell
        // setup from unlock.
        boolean setup = "Choose your PIN".equals(text(R.id.bcui_pin_title));
        View view = screen().requireView();
        ((EditText) view.findViewById(R.id.bcui_pin_input)).setText(PIN);
        view.findViewById(R.id.bcui_pin_confirm).performClick();
        // A biometrics prompt is expected only when choosing a PIN on a device that reports a
        // fingerprint sensor. Otherwise none appears, and waiting for one would time out.
        if (setup && BCTokenManager.Instance.get().isFingerprintAvailable()) {
            skipBiometrics();
        }
    }

    private Fragment screen() {
        // Null while the container is empty; the await conditions use instanceof, which is false
        // for null.
        return root.getChildFragmentManager().findFragmentById(R.id.bcui_privatra_container);
    }

    private String text(int id) {
        // Each missing step (no screen, no view, no such id) yields "" rather than null, so
        // callers can call equals or contains while screens switch.
        View view = screen() == null ? null : screen().getView();
        TextView text = view == null ? null : view.findViewById(id);
        return text == null ? "" : text.getText().toString();
    }

    private View page() {
        View pager = screen().requireView().findViewById(R.id.view_pager);
        // The last shown child fragment in manager order is taken as the current page. When no
        // page fragment is shown, the pager view is returned instead.
        Fragment page = screen().getChildFragmentManager().getFragments().stream()
                .filter(f -> f.getView() != null && f.getView().isShown()).reduce((a, b) -> b).orElse(null);
        return page == null ? pager : page.requireView();
    }

    private String pageText(int id) {
        TextView text = page().findViewById(id);
        // Null when the page lacks the view; callers put the literal first in equals, so null
        // simply compares false.
        return text == null ? null : text.getText().toString();
    }

    /** Runs the main looper until [condition] holds; the SDK's network calls end there. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time. fail throws, which ends the loop on timeout.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // idle runs every task queued on the main looper, including work posted after network
            // replies, before each check of the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The short sleep lets background threads make progress between idles.
            Thread.sleep(20);
        }
    }

    /** The decision on the order [code] that the stand-in recorded for the wallet, or null. */
    private static JSONObject approval(String privatraId, String code) {
        try {
            // Every wallet's approvals are scanned, but a match counts only inside the wallet with
            // the given id. Null means nothing has been recorded yet.
            JSONArray wallets = new JSONObject(control("state", null)).getJSONArray("wallets");
            for (int i = 0; i < wallets.length(); i++) {
                JSONArray approvals = wallets.getJSONObject(i).getJSONArray("approvals");
                for (int j = 0; j < approvals.length(); j++) {
                    if (privatraId.equals(wallets.getJSONObject(i).optString("privatraId"))
                            && code.equals(approvals.getJSONObject(j).getString("code"))) {
                        return approvals.getJSONObject(j);
                    }
                }
            }
            return null;
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in's control endpoint: POSTs json (or GETs without). */
    private static String control(String route, String json) {
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            // The host and port are those UiSdk.config gives the SDK, so the tests and the SDK
            // reach one backend.
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:18443/control/" + route).openConnection();
            connection.setSSLSocketFactory(tls.getSocketFactory());
            connection.setHostnameVerifier((host, session) -> true);
            // A non-null body turns this into a JSON POST; with null the connection stays a GET.
            if (json != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The \A delimiter reads the whole body as one token, and an empty body returns
                // "".
                return in.useDelimiter("\\A").hasNext() ? in.next() : "";
            }
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so callers inside lambdas need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    // endregion
}
