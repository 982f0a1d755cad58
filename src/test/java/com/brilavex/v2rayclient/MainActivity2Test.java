/*
 * Robolectric tests of the splash screen, MainActivity2 and SettingScreen against the local
 * AccountServer at BASE_URL. The tests drive the UI through its views, by filling the two input
 * layouts and clicking the button, and then pump the paused main looper, where Retrofit callbacks
 * and posted events are delivered. Replies arrive from a real socket on another thread, so waitFor
 * polls a condition while idling the looper, for up to ten seconds. AccountServer's static endDate
 * and signinError set the replies, and tearDown restores them. The last test calls
 * SXUtil.isUserExpired directly.
 */
package com.brilavex.v2rayclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.brilavex.v2rayclient.manager.RetrofitClientManager;
import com.brilavex.v2rayclient.preferences.LocalCache;
import com.brilavex.v2rayclient.util.SXUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.v2ray.ang.util.AngConfigManager;

import java.net.ServerSocket;
import java.time.Duration;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import accountserver.AccountServer;
import okhttp3.OkHttpClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test
{
    /**
     * Captures the server's default end date, a past date, so tearDown can restore it and
     * assertions can compare it with what the app shows.
     */
    private static final String UNPAID = AccountServer.endDate;
    /**
     * The current activity; launch and the settings step replace it, and the helpers always read
     * views from it.
     */
    private AppCompatActivity activity;

    @After
    public void tearDown() {
        // Static fields outlive a test, so resetting them keeps one test's replies from leaking
        // into the next.
        AccountServer.endDate = UNPAID;
        AccountServer.signinError = null;
    }

    private void launch() throws Exception {
        AccountServer.start(RetrofitClientManager.BASE_URL);
        // setup runs create, start and resume. A second launch in the same test acts as a restart,
        // with LocalCache and the config list still holding their values.
        activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
    }

    private static void idle() {
        // Runs every task already queued on the paused main looper, including Retrofit callbacks
        // posted through RetrofitClientManager's handler.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private TextInputLayout field(int id) {
        return activity.findViewById(id);
    }

    private void connect(String user, String password) {
        field(R.id.userInputLayout).getEditText().setText(user);
        field(R.id.passwordInputLayout).getEditText().setText(password);
        activity.findViewById(R.id.button).performClick();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks the condition, sleeps 20 ms and then idles the looper so callbacks from network
        // threads are delivered; it gives up after ten seconds.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; idle()) {
            Thread.sleep(20);
        }
        // Fails the test if the deadline passed before the condition became true.
        assertTrue(done.getAsBoolean());
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A closed dialog gives empty text, so waiting on a message only matches a dialog still on
        // screen.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
    }

    private void grantVpn() throws InterruptedException {
        // The VPN permission prompt is started for a result; once it is queued, the app has
        // reached the connecting step.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Answering RESULT_OK plays the user granting VPN permission, and idle then runs whatever
        // the activity posted in response.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
    }

    private void selectFirstServer() {
        // Reads index 0, so at least one config must already be imported.
        LocalCache.setSelectedServer(AngConfigManager.INSTANCE.getConfigs().getVmess().get(0).getGuid());
    }

    @Test
    public void splashOpensMainActivity2AfterOneSecond() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Nothing starts before the delay has elapsed.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity2.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serversLoadRefreshDoesNotDoubleThemAndTheBannerLoads() {
        // create alone shows the loading dialog that stays open until the server list arrives on
        // the looper.
        activity = Robolectric.buildActivity(MainActivity2.class).create().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(activity).clickMenuItem(R.id.refresh_menu);
        idle();
        // Three entries after a refresh show that the list was replaced rather than appended to.
        assertEquals(3, AngConfigManager.INSTANCE.getConfigs().getVmess().size());
        assertEquals("Netherlands", AngConfigManager.INSTANCE.getConfigs().getVmess().get(1).getRemarks());
        // The banner shows "Ad" only after loadAd ran, so this shows that a request was made.
        assertEquals("Ad", text(R.id.homeBannerAdView));
    }

    @Test
    public void pickSignInWithTheUnpaidAccountRestartAndOpenSettings() throws Exception {
        launch();
        // Tapping the server row opens the sheet; executePendingTransactions and idle make it
        // attach and build its list.
        activity.findViewById(R.id.server_cl).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        ListView list = (ListView) ((DialogFragment) activity.getSupportFragmentManager().getFragments().get(0)).getView();
        assertEquals(3, list.getAdapter().getCount());
        // Choosing row 2 must store that config's guid, which the later relaunch shows as the
        // Singapore label.
        list.performItemClick(null, 2, 2);
        assertEquals(AngConfigManager.INSTANCE.getConfigs().getVmess().get(2).getGuid(), LocalCache.getSelectedServer());

        connect("alice", "secret");
        // The default end date is in the past, so sign-in ends in the expired dialog, and the
        // expiry view then shows the date served.
        waitFor(() -> dialogMessage().startsWith("Your user is expired"));
        assertEquals(UNPAID, text(R.id.expiryDate));
        // No VPN permission request was made, so this expired account did not go on to connect.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Relaunching checks that the credentials and the chosen server survived in LocalCache.
        launch();
        assertEquals("alice", field(R.id.userInputLayout).getEditText().getText().toString());
        assertEquals("secret", field(R.id.passwordInputLayout).getEditText().getText().toString());
        assertEquals("Singapore", text(R.id.serverName));
        shadowOf(activity).clickMenuItem(R.id.menu_menu);
        // The menu item starts SettingScreen; building it from that intent checks that it shows
        // the cached name and date.
        activity = Robolectric.buildActivity(SettingScreen.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("alice", text(R.id.userName));
        assertEquals(UNPAID, text(R.id.expiryDate));
    }

    @Test
    public void paidAccountConnectsTestsTheConnectionThenDisconnects() throws Exception {
        // One day ahead is not before today, so the account counts as paid.
        AccountServer.endDate = LocalDate.now().plusDays(1).toString();
        launch();
        // A guid that matches no loaded config; the test still expects permission to be asked and
        // the expiry view hidden.
        LocalCache.setSelectedServer("no longer listed");
        connect("bob", "secret");
        grantVpn();
        assertEquals(View.GONE, activity.findViewById(R.id.expiryDate).getVisibility());

        selectFirstServer();
        // The connection test needs a listener on this port to report a time instead of an error
        // message; try-with-resources closes it afterward.
        try (ServerSocket proxy = new ServerSocket(10808)) {
            connect("bob", "secret");
            grantVpn();
            assertEquals(activity.getString(R.string.disconnect), text(R.id.button));
            waitFor(() -> text(R.id.connection_status_tv).startsWith("Connection took"));
            // Tapping the status line reruns the test, which shows the testing text until the new
            // result arrives.
            activity.findViewById(R.id.connection_status_tv).performClick();
            assertEquals(activity.getString(R.string.connection_test_testing), text(R.id.connection_status_tv));
            waitFor(() -> text(R.id.connection_status_tv).startsWith("Connection took"));
        }
        activity.findViewById(R.id.server_cl).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // While connected, tapping the server row opens no sheet.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());

        launch();
        // Relaunching while the service still runs restores the disconnect label.
        assertEquals(activity.getString(R.string.disconnect), text(R.id.button));
        activity.findViewById(R.id.button).performClick();
        idle();
        // Disconnecting asks for confirmation first; the positive button then restores the connect
        // and not-connected texts.
        assertEquals("Do you want to disconnect?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.connect), text(R.id.button));
        assertEquals(activity.getString(R.string.connection_not_connected), text(R.id.connection_status_tv));
    }

    @Test
    public void connectNeedsAServerAUserNameAndAPassword() throws Exception {
        launch();
        connect("bob", "secret");
        // With both fields filled but no selection stored, connecting is refused with this toast.
        assertEquals("Please select server", ShadowToast.getTextOfLatestToast());
        selectFirstServer();
        connect("", "secret");
        assertEquals("Username should not be empty.", field(R.id.userInputLayout).getError());
        connect("bob", "");
        assertEquals("Password should not be empty.", field(R.id.passwordInputLayout).getError());
    }

    @Test
    public void signInErrorsAndFailures() throws Exception {
        launch();
        selectFirstServer();
        // This exact error message is handled like an expired account: the expired dialog appears
        // and the login flag stays false.
        AccountServer.signinError = "Invalid username or password or already logged in";
        connect("bob", "secret");
        waitFor(() -> dialogMessage().startsWith("Your user is expired"));
        assertFalse(LocalCache.isLogin());

        // Any other error text is expected to reach the user verbatim as a toast.
        AccountServer.signinError = "Server busy";
        connect("bob", "secret");
        waitFor(() -> "Server busy".equals(ShadowToast.getTextOfLatestToast()));

        AccountServer.signinError = null;
        // An empty date list: the test only waits until the fields are enabled again and no OkHttp
        // call is still running.
        AccountServer.endDate = null;
        connect("bob", "secret");
        waitFor(() -> field(R.id.userInputLayout).isEnabled()
                && ((OkHttpClient) RetrofitClientManager.getClient().callFactory()).dispatcher().runningCallsCount() == 0);
        idle();

        AccountServer.stop();
        connect("bob", "secret");
        // The fields are disabled as soon as the click starts sign-in, and the failure from the
        // stopped server enables them again.
        assertFalse(field(R.id.userInputLayout).isEnabled());
        waitFor(() -> field(R.id.userInputLayout).isEnabled());
    }

    @Test
    public void expiryDateBeforeTodayMissingOrUnreadableIsExpired() {
        LocalCache.setExpireDate(LocalDate.now().toString());
        assertFalse(SXUtil.isUserExpired());
        LocalCache.setExpireDate(LocalDate.now().minusDays(1).toString());
        assertTrue(SXUtil.isUserExpired());
        // LocalDate.parse accepts only ISO yyyy-MM-dd text, so even this far-future date counts as
        // expired.
        LocalCache.setExpireDate("31/12/2099");
        assertTrue(SXUtil.isUserExpired());
        LocalCache.setExpireDate(null);
        assertTrue(SXUtil.isUserExpired());
    }
}
