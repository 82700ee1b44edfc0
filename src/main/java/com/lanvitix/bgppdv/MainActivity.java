/*
 * Starts the app and switches its screens. onCreate sets up Globals, the network services and the
 * printer agent, puts the LoginStatus bar at the top of main_layout, and shows the authorization
 * screen. A successful authorization sets the club's base URL and opens the login dialog. A
 * successful login shows the menu, whose buttons call onFunction to put a function screen in
 * content_container. The back key first goes to the current screen, then to the back stack, then
 * returns to the menu, and leaves the activity only from the menu.
 */
package com.lanvitix.bgppdv;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanvitix.bgppdv.classes.DataSource;
import com.lanvitix.bgppdv.classes.TicketInfo;
import com.lanvitix.bgppdv.printer_agent.PrinterAgent;
import com.lanvitix.bgppdv.printer_agent.ScanActivity;

/**
 * The start and the host of every screen: authorization, login, the menu and the function screens,
 * all in content_container under the LoginStatus bar.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Item ids for the options menu: added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_PRINTER = 1, MENU_HOTSPOT = 2;

    /**
     * Becomes true at the first successful authorization, so any later report from the fragment is
     * ignored and no second login dialog opens.
     */
    private boolean authorized = false;
    private FragmentDynamicMenu menu;
    /**
     * The function screen now shown, or null while the menu or a startup screen is shown;
     * onBackPressed uses null to decide between going back to the menu and leaving.
     */
    private Fragment screen;
    private ActivityCompat.OnRequestPermissionsResultCallback permissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Globals.init(this);
        Globals.DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Globals.netServices = new NetServices(this);
        Globals.netServices.testSSL();
        PrinterAgent.init(this);

        // Index 0 puts the status bar above content_container in the vertical layout.
        Globals.loginStatus = new LoginStatus(this);
        ((LinearLayout) findViewById(R.id.main_layout)).addView(Globals.loginStatus, 0);

        AuthorizationFragment auth = new AuthorizationFragment();
        // The fragment reports again on every resume: only the first report leads to the login.
        auth.setListener(ok -> {
            if (!ok || authorized) return;
            authorized = true;
            // Set before showLogin, so any request the login dialog makes already goes to the
            // club's base URL.
            Globals.netServices.setServerBase(Globals.clubInfo.BaseUrl);
            showLogin();
        });
        show(auth);
    }

    private void showLogin() {
        LoginDialog2Fragment login = LoginDialog2Fragment.newInstance();
        login.setListener(loggedIn -> {
            if (loggedIn) showMenu();
            return loggedIn;
        });
        login.show(getSupportFragmentManager(), "login");
    }

    private void showMenu() {
        screen = null;
        // With a null name and POP_BACK_STACK_INCLUSIVE, every back stack entry is popped, so
        // nothing a function screen pushed stays above the menu.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The menu fragment is built only once: its listener, its standardMenu items and the start
        // of free-running DataSource updates happen on the first call, and later calls only show
        // the same instance again.
        if (menu == null) {
            menu = new FragmentDynamicMenu();
            menu.setListener(this::onFunction);
            show(menu);
            // show commits with commitNow, so the menu is already attached when invalidate fills
            // it.
            menu.invalidate(FragmentDynamicMenu.standardMenu);
            DataSource.FreeRun = true;
            DataSource.update();
        } else
            show(menu);
    }

    /**
     * commitNow applies the replace at once and nothing goes on the back stack, so going back
     * between these screens is left to onBackPressed.
     */
    private void show(Fragment f) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_container, f).commitNow();
    }

    /**
     * The last-ticket item opens a dialog and does not change the screen. An id that matches no
     * branch leaves f null and changes nothing. The movements and password screens get a listener
     * that brings back the menu.
     */
    private void onFunction(int id) {
        if (id == R.id.funcLastTicket) {
            reprintLastTicket();
            return;
        }
        Fragment f = null;
        if (id == R.id.funcJogo) f = new FragmentRound();
        else if (id == R.id.funcFutureRound) f = new FragmentFutureRound2();
        else if (id == R.id.funcReviewRound) f = new FragmentReviewRound();
        else if (id == R.id.funcTransactions) {
            FragmentMovt movt = new FragmentMovt();
            movt.setListener(this::showMenu);
            f = movt;
        } else if (id == R.id.funcCounters) f = new FragmentCounters();
        else if (id == R.id.funcDailyBalance) f = new FragmentBalance();
        else if (id == R.id.funcPick) f = new FragmentPick();
        else if (id == R.id.funcPayTicket) f = new FragmentPayTicket();
        else if (id == R.id.funcCancelTicket) f = new FragmentCancelTicket();
        else if (id == R.id.funcChangePassword) {
            FragmentChangePassword password = new FragmentChangePassword();
            password.setListener(isOk -> showMenu());
            f = password;
        } else if (id == R.id.funcClients) f = new FragmentClients();
        if (f == null) return;
        screen = f;
        show(f);
    }

    private void reprintLastTicket() {
        // The last ticket is read as JSON under "data" in the "last_ticket_b" preferences. A
        // missing value or JSON that fails to parse both lead to the "no ticket saved" message.
        String data = getSharedPreferences("last_ticket_b", MODE_PRIVATE).getString("data", null);
        TicketInfo ti = null;
        try {
            if (data != null) ti = TicketInfo.fromJson(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ti == null) {
            Globals.showMessage(this, getString(R.string.nenhum_bilhete_salvo));
            return;
        }
        ti.PrintVia = 2;
        FragmentPrintTicket fpt = new FragmentPrintTicket();
        fpt.setTicketInfo(ti, getString(R.string.reimprimir_bilhete));
        fpt.show(getSupportFragmentManager(), "print_ticket");
    }

    @Override
    public void onBackPressed() {
        // Each of these screens may handle the back key itself; a true result stops here, before
        // the back stack or the menu is touched.
        if (screen instanceof FragmentRound && ((FragmentRound) screen).onBackPressed()) return;
        if (screen instanceof FragmentFutureRound2 && ((FragmentFutureRound2) screen).onBackPressed()) return;
        if (screen instanceof FragmentClients && ((FragmentClients) screen).onBackPressed()) return;
        // For example, on a function screen with an empty back stack, back shows the menu and
        // clears screen, so the next back leaves the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else if (screen != null)
            showMenu();
        else
            super.onBackPressed();
    }

    /**
     * Only one callback is kept: a new request replaces the callback of an earlier one, and the
     * callback stays set after its result arrives.
     */
    public void requestPermission(String[] permissions, int requestCode, ActivityCompat.OnRequestPermissionsResultCallback callback) {
        permissionCallback = callback;
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionCallback != null)
            permissionCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        m.add(0, MENU_PRINTER, 0, R.string.menu_impressora);
        m.add(0, MENU_HOTSPOT, 0, R.string.menu_hotspot);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        // The printer's test page is printed for the logged-in user.
        m.findItem(MENU_PRINTER).setVisible(Globals.userInfo != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_PRINTER)
            startActivityForResult(new Intent(this, ScanActivity.class), 1);
        else if (item.getItemId() == MENU_HOTSPOT)
            HotspotDialogFragment.newInstance().show(getSupportFragmentManager(), "hotspot");
        return true;
    }
}
