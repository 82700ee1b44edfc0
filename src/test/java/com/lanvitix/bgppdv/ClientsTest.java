/*
 * Robolectric tests of the clients screen, run through AppRun. Each test starts a new device,
 * registers, logs in and then works the screens as a user would. They check that a new client can
 * be added, found with the search field and credited; that searching leaves a failed list and the
 * pending list as they were; that a credit request still finishes after its screen is left; that
 * the new-client form rejects bad input; and that a changed password is used by the next request.
 */
package com.lanvitix.bgppdv;

import static com.lanvitix.bgppdv.AppRun.click;
import static com.lanvitix.bgppdv.AppRun.texts;
import static com.lanvitix.bgppdv.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    /**
     * The client "ana" showing up is taken as the sign that the list has loaded.
     */
    private static void openClients(AppRun app) {
        app.menu(R.id.funcClients);
        app.until("client list", () -> texts(app.screen()).contains("ana"));
    }

    /**
     * The save button, button39, appearing shows that the new-client form is open.
     */
    private static void newClient(AppRun app) {
        click(app.screen(), R.id.button36);
        app.until("client form", () -> app.screen().findViewById(R.id.button39) != null);
    }

    /**
     * Only the latest toast is compared, so an earlier toast with the same text matches as well.
     */
    private static boolean toast(String text) { return text.equals(ShadowToast.getTextOfLatestToast()); }

    @Test
    public void clientIsAddedFoundAndCredited() {
        AppRun app = new AppRun();
        app.loggedIn();
        openClients(app);
        newClient(app);
        type(app.screen(), R.id.editTextTextPersonName, "marcos");
        // Eleven digits, the first two being the area code (DDD); compare the six-digit number
        // refused below.
        type(app.screen(), R.id.editTextTextPersonName2, "11988887777");
        type(app.screen(), R.id.editTextTextPersonName3, "abc");
        click(app.screen(), R.id.button39);
        app.until("list with the new client", () -> app.screen().findViewById(R.id.lvClients) != null
                && texts(app.screen().findViewById(R.id.lvClients)).contains("marcos"));
        // "mar" is expected to narrow the list to a single row, the new client.
        type(app.screen(), R.id.editTextTextPersonName9, "mar");
        ListView list = app.screen().findViewById(R.id.lvClients);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        app.until("client form", () -> app.screen().findViewById(R.id.button37) != null);
        click(app.screen(), R.id.button37);
        app.until("credit form", () -> app.screen().findViewById(R.id.button40) != null);
        // A comma decimal; after the credit, the list shows 20 formatted as currency next to the
        // name.
        type(app.screen(), R.id.editTextTextPersonName3, "20,00");
        click(app.screen(), R.id.button40);
        app.until("back at the client", () -> toast("Crédito adicionado") && app.screen().findViewById(R.id.button37) != null);
        // Leaves the client form for the list, where the new funds should show.
        app.activity.onBackPressed();
        app.until("funds in the list", () -> texts(app.screen()).contains("marcos\n" + Globals.floatToCurrencyString(20f, true)));
    }

    @Test
    public void searchLeavesAFailedListAndThePendingListAlone() {
        AppRun app = new AppRun();
        app.loggedIn();
        String password = Globals.Password;
        // With an empty password the request for the registered list fails, leaving the screen
        // with a failed list.
        Globals.Password = ""; // the server refuses the registered list
        app.menu(R.id.funcClients);
        app.until("refused", () -> toast(app.activity.getString(R.string.houve_um_erro)));
        // Restored before the search, so later requests carry the right password.
        Globals.Password = password;
        // Searching the failed list and then leaving must not disturb what happens next.
        type(app.screen(), R.id.editTextTextPersonName9, "a");
        app.activity.onBackPressed();
        openClients(app);
        // Switches to the pending list; after a search the adapter must still be the pending-list
        // adapter.
        click(app.screen(), R.id.toggleButton2);
        ListView list = app.screen().findViewById(R.id.lvClients);
        app.until("pending list", () -> list.getAdapter() != null);
        type(app.screen(), R.id.editTextTextPersonName9, "ana");
        assertTrue(list.getAdapter() instanceof FragmentClients.ClientsToAuthAdapter);
    }

    @Test
    public void leavingTheCreditBeforeItsReply() {
        AppRun app = new AppRun();
        app.loggedIn();
        openClients(app);
        ((ListView) app.screen().findViewById(R.id.lvClients)).performItemClick(null, 0, 0);
        app.until("client form", () -> app.screen().findViewById(R.id.button37) != null);
        click(app.screen(), R.id.button37);
        app.until("credit form", () -> app.screen().findViewById(R.id.button40) != null);
        type(app.screen(), R.id.editTextTextPersonName3, "1,00");
        // Registered before the click, so the credit request finishing is seen whether it is
        // answered or dropped.
        BooleanSupplier credit = AppRun.requestDone("creditUser.php");
        click(app.screen(), R.id.button40);
        app.activity.onBackPressed(); // the credit screen is left before the reply
        app.until("the credit's reply", credit);
    }

    @Test
    public void newClientInputChecks() {
        AppRun app = new AppRun();
        app.loggedIn();
        openClients(app);
        newClient(app);
        // A space in the name is refused as an invalid character.
        type(app.screen(), R.id.editTextTextPersonName, "jo ao");
        click(app.screen(), R.id.button39);
        assertTrue(toast(app.activity.getString(R.string.caracter_invalido)));
        type(app.screen(), R.id.editTextTextPersonName, "joao");
        type(app.screen(), R.id.editTextTextPersonName3, "abc");
        // Six digits have no room for the area code, so the form asks for the DDD.
        type(app.screen(), R.id.editTextTextPersonName2, "119888");
        click(app.screen(), R.id.button39);
        assertTrue(toast(app.activity.getString(R.string.telefone_deve_conter_ddd)));
    }

    @Test
    public void passwordChangeIsSentByTheNextRequest() {
        AppRun app = new AppRun();
        // This user gets a warning that the password must also be updated in the panel, answered
        // below.
        app.loggedIn("agente2");
        app.menu(R.id.funcChangePassword);
        assertEquals(app.activity.getString(R.string.aten_o_ser_necess_rio_atualizar_a_senha_no_painel), AppRun.alert());
        app.answerAlert(DialogInterface.BUTTON_POSITIVE);
        // 9999 is a wrong current password and is refused first; the correct one then brings back
        // the menu.
        type(app.screen(), R.id.editTextTextPassword, "9999");
        type(app.screen(), R.id.editTextTextPassword2, "5678");
        type(app.screen(), R.id.editTextTextPassword3, "5678");
        click(app.screen(), R.id.button33);
        app.until("refused", () -> toast("Senha atual incorreta"));
        type(app.screen(), R.id.editTextTextPassword, AppRun.PASSWORD);
        click(app.screen(), R.id.button33);
        app.until("menu", () -> app.activity.findViewById(R.id.rootView) != null);
        // Opening the clients list makes the next request, which has to succeed with the new
        // password.
        openClients(app);
    }
}
