/*
 * Exercises the main activity's start, device registration and login flows end to end under
 * Robolectric, with AppRun driving the screens and polling with until. Several tests point static
 * NetServices URIs at an address that fails and restore them in finally blocks, so later tests see
 * the real addresses again. Other checks cover the prompt to save the login, MyClock's adjustment
 * to a server time, the closing of the progress dialog after a failure, and how pausing and
 * resuming affect the authorization retry.
 */
package com.lanvitix.bgppdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lanvitix.bgppdv.classes.MyClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsAuthorizationUnderLoginStatus() {
        AppRun app = new AppRun();
        assertTrue(app.activity.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof AuthorizationFragment);
        // Globals.loginStatus must be the first child of the screen's root view group, above the
        // authorization content.
        assertEquals(Globals.loginStatus, ((android.view.ViewGroup) app.screen()).getChildAt(0));
    }

    @Test
    public void unknownDeviceRegistersAndGetsTheLogin() {
        AppRun app = new AppRun();
        app.register();
        assertEquals(View.VISIBLE, app.dialogView("login").getVisibility());
    }

    @Test
    public void loginShowsMenuAndBalance() {
        AppRun app = new AppRun();
        app.loggedIn();
        assertEquals(AppRun.USER, Globals.loginStatus.tvStatus.getText().toString());
        // The balance is only checked to contain 150, so its currency formatting can vary.
        assertTrue(Globals.loginStatus.tvBalance.getText().toString().contains("150"));
    }

    @Test
    public void secondRunOnTheSameDeviceLogsInWithTheSavedLogin() {
        AppRun app = new AppRun();
        app.register();
        app.login(AppRun.CLUB, AppRun.USER, AppRun.PASSWORD); // no cash-desk id typed
        // The prompt is an alert that appears only after the server answers the login, hence the
        // polling.
        app.until("save the login?", () -> app.activity.getString(R.string.deseja_salvar_o_usu_rio_e_senha_).equals(AppRun.alert()));
        app.answerAlert(DialogInterface.BUTTON_POSITIVE);
        // A second AppRun constructed from app stands for a new run on the same device, where the
        // saved login should apply.
        AppRun again = new AppRun(app);
        again.until("login dialog", () -> again.dialogView("login") != null);
        // Nothing is typed: pressing the button alone must log in with what was saved.
        AppRun.click(again.dialogView("login"), R.id.button1);
        again.until("menu", () -> again.activity.findViewById(R.id.rootView) != null);
        again.until("balance", () -> Globals.loginStatus.tvBalance.length() > 0);
    }

    @Test
    public void serverTimeWeeksAwayFromTheDeviceClockIsKept() {
        Calendar server = Calendar.getInstance();
        // Thirty days ahead, far beyond small drift, to check that MyClock keeps a large offset.
        server.add(Calendar.DATE, 30);
        MyClock.adjust(server);
        // The 60 000 ms tolerance covers the time spent between adjust and getInstance.
        assertEquals(server.getTimeInMillis(), MyClock.getInstance().getTimeInMillis(), 60_000);
        // Resets MyClock to the device clock so the offset does not leak into other tests.
        MyClock.adjust(Calendar.getInstance());
    }

    @Test
    public void failedClubLookupEndsTheWaitAndTheLoginIsTriedAgain() {
        AppRun app = new AppRun();
        app.register();
        String lookup = NetServices.GET_CLUB_URI;
        NetServices.GET_CLUB_URI = NetServices.AUTH_SERVER + "apk/none.php"; // the lookup fails
        try {
            app.login(AppRun.CLUB, AppRun.USER, AppRun.PASSWORD);
            app.until("error shown", () -> app.activity.getString(R.string.houve_um_erro).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            NetServices.GET_CLUB_URI = lookup;
        }
        // After the failure no ProgressDialog may still be showing; the wait must have ended.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // With the URI restored, the same login dialog is reused and the retry must reach the menu
        // and a balance.
        AppRun.click(app.dialogView("login"), R.id.button1);
        app.until("menu", () -> app.activity.findViewById(R.id.rootView) != null);
        app.until("balance", () -> Globals.loginStatus.tvBalance.length() > 0);
    }

    @Test
    public void authorizationIsNotRetriedWhilePaused() {
        String auth = NetServices.AUTH_URI;
        NetServices.AUTH_URI = NetServices.GET_CLUB_URI; // answers error 1, neither 5 nor 6
        AppRun app;
        Fragment fragment;
        try {
            app = new AppRun();
            fragment = app.activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
            // The fragment's request field turning null marks the refused authorization as
            // handled.
            app.until("refused", () -> ReflectionHelpers.getField(fragment, "request") == null);
        } finally {
            NetServices.AUTH_URI = auth;
        }
        // Pausing before the 10 s retry fires must stop it, so the request stays null after 11 s
        // of looper time.
        app.controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // past the 10 s retry
        assertNull(ReflectionHelpers.getField(fragment, "request"));
        app.controller.resume();
        // Resuming asks again, now with the real URI, which leads to the register view.
        app.until("asked again on resume", () -> app.screen().findViewById(R.id.llRegister).getVisibility() == View.VISIBLE);
    }

    @Test
    public void wrongPasswordAndEmptyClubShowTheirMessages() {
        AppRun app = new AppRun();
        app.register();
        // An empty club is checked before any request, so its alert is read at once without until.
        app.login("", AppRun.USER, AppRun.PASSWORD);
        assertEquals(app.activity.getString(R.string.digite_o_clube), AppRun.alert());
        app.answerAlert(android.content.DialogInterface.BUTTON_POSITIVE);
        app.login(AppRun.CLUB, AppRun.USER, "errada");
        // A wrong password needs the server's answer, hence the polling.
        app.until("wrong password", () -> app.activity.getString(R.string.usuario_ou_senha_incorreta).equals(AppRun.alert()));
    }
}
