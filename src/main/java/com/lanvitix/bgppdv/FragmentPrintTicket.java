/*
 * Shows a sale ticket as a text preview in a dialog and lets the user print it or share it as a
 * PDF through a messaging app. The caller must call setTicketInfo before show, because a dialog
 * created without a ticket dismisses itself in onViewCreated. Once tvContent has a width, a
 * one-shot pre-draw listener posts refresh, which renders the ticket into tvContent at 60 columns.
 * Sharing first confirms the name and phone, writes them into the ticket and redraws the preview.
 * It then draws tvContent into a one-page PDF in a temp file and sends that file through
 * FileProvider. Each action button disables both buttons on tap, and checkButtons decides again
 * when they are enabled.
 */
package com.lanvitix.bgppdv;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.lanvitix.bgppdv.classes.TicketInfo;
import com.lanvitix.bgppdv.printer_agent.PrinterAgent;
import com.lanvitix.bgppdv.printer_agent.PrinterDriver;
import com.lanvitix.bgppdv.printer_agent.TextRender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FragmentPrintTicket extends DialogFragment
{
    /**
     * Set only through setTicketInfo and not saved in any Bundle, so it is null after the system
     * recreates the fragment.
     */
    private TicketInfo ticketInfo;
    private TextView tvContent, tvTitle;
    private String mTitle;
    /**
     * Stays null when Globals.getWhatsappPackage returns null, and then the share button is hidden
     * instead of wired.
     */
    private String waPackage = null;
    private Button btWA, btPrint;

    public FragmentPrintTicket()
    {
        setCancelable(false); // impede o dialog de fechar com 'back'
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_print_ticket, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Recreated by the system (a rotation, a restored process) the dialog has no ticket, so it
        // closes. The ticket stays in the last-ticket cache for a reprint.
        if (ticketInfo == null)
        {
            dismiss();
            return;
        }

        tvTitle = view.findViewById(R.id.textView100);
        tvContent = view.findViewById(R.id.textView101);
        btPrint = view.findViewById(R.id.button47);
        btWA = view.findViewById(R.id.button48);

        waPackage = Globals.getWhatsappPackage(getActivity());
        if (waPackage != null)
        {
            btWA.setVisibility(View.VISIBLE);
            btWA.setOnClickListener(v ->
            {
                // Both buttons are disabled before the action starts, so a second tap cannot start
                // a second send or print; for sharing, the confirm dialog's dismiss listener
                // re-enables them through checkButtons.
                btPrint.setEnabled(false);
                btWA.setEnabled(false);

                sendWA();
            });
        }
        else
            btWA.setVisibility(View.INVISIBLE);

        btPrint.setOnClickListener(v ->
        {
            btPrint.setEnabled(false);
            btWA.setEnabled(false);

            print();
        });

        Button btExit = view.findViewById(R.id.button49);
        btExit.setOnClickListener(v -> dismiss());
        // Exit is disabled for 3000 ms after the view is created; new Handler() binds to the
        // looper of the thread running onViewCreated, so the re-enable runs on that thread.
        btExit.setEnabled(false);
        new Handler().postDelayed(() -> btExit.setEnabled(true), 3000);

        // renderiza o conteúdo somente quando a largura do tvContent já é conhecida
        tvContent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                tvContent.getViewTreeObserver().removeOnPreDrawListener(this); // executa apenas uma vez

                // refresh runs as a separate message after this draw pass, so the setText it makes
                // does not happen inside the pre-draw callback itself.
                new Handler().post(() -> refresh());

                return true; // Prossigue com o ciclo de redesenho.
            }
        });
    }

    /**
     * Must be called before show; the title is applied to tvTitle only when refresh runs.
     */
    public void setTicketInfo(TicketInfo ti, String tit)
    {
        ticketInfo = ti;
        mTitle = tit;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag)
    {
        // A sale's reply can come while the screen is off, after the activity saved its state:
        // the ticket is added all the same and shows when the screen is on again.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    private void print()
    {
        // The paper render uses the printer's pixel width, while the on-screen preview in refresh
        // uses the width of tvContent.
        PrinterAgent.printDocument(getActivity(), PrinterAgent.printTicket(getActivity(), ticketInfo, PrinterDriver.PixelsWidth));
    }

    private void refresh()
    {
        // btPrint is null when onViewCreated dismissed early for a missing ticket, and getActivity
        // is null once the fragment is detached; either way there is nothing to draw.
        if (getActivity() == null || btPrint == null)
            return;

        tvTitle.setText(mTitle);

        checkButtons();

        // renderiza a impressão nos padrões do pdv "texto" para exibir na tela do celular,
        // chama printTicket e utiliza TextRender.printDocument
        int cols = PrinterDriver.Columns;
        // PrinterDriver.Columns is a static field, so the preview sets it to 60 only for this
        // render and puts the previous value back afterwards, leaving the printer's own column
        // count as it was.
        PrinterDriver.Columns = 60;
        // Non-zero here because refresh is first reached from the pre-draw listener, after layout
        // has measured tvContent.
        int w = tvContent.getWidth();
        tvContent.setText(TextRender.printDocument(PrinterAgent.printTicket(getActivity(), ticketInfo, w), 60));
        PrinterDriver.Columns = cols;
    }

    private void checkButtons()
    {
        try
        {
            // The share button is enabled only if the package manager finds that package's icon;
            // any exception, such as the package not being installed, disables it.
            getActivity().getPackageManager().getApplicationIcon("com.whatsapp");
            btWA.setEnabled(true);
        }
        catch (Exception ee)
        {
            btWA.setEnabled(false);
        }

        if (PrinterAgent.printerAvailable(getContext()))
            btPrint.setEnabled(true);
        else
            btPrint.setEnabled(false);
    }

    private void sendWA()
    {
        if (getActivity() == null) return;

        Dialog dlg = new Dialog(getActivity());
        dlg.setTitle(R.string.confirme_o_nome_e_telefone);
        dlg.setContentView(R.layout.print_ticket_form);
        dlg.setCancelable(false);

        final EditText etName = dlg.findViewById(R.id.editText1);
        final EditText etPhone = dlg.findViewById(R.id.editText2);

        // The form starts with the name and phone already stored on the ticket, so the user only
        // corrects them.
        etName.setText(ticketInfo.PlayerName);
        etPhone.setText(ticketInfo.PlayerPhone);

        dlg.findViewById(R.id.button1).setOnClickListener(v ->
        {
            dlg.dismiss();
            // The edited values overwrite the ticket's fields in place, so any later print or
            // share of this same TicketInfo carries them.
            ticketInfo.PlayerName = etName.getText().toString();
            ticketInfo.PlayerPhone = etPhone.getText().toString();
            // The preview is drawn again with the name and phone as confirmed, for the PDF below.
            refresh();

            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, 1000);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, getActivity().getString(R.string.country_code) + etPhone.getText().toString());
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
            values.put(ContactsContract.CommonDataKinds.Phone.LABEL, etPhone.getText().toString());

            // getPdf runs after refresh, so the PDF shows the confirmed name and phone; the
            // authority must match a FileProvider declared for that package name plus ".provider".
            Uri picUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", getPdf());

            Intent whatsappIntent = new Intent();
            whatsappIntent.setAction(Intent.ACTION_SEND);
            whatsappIntent.putExtra(Intent.EXTRA_STREAM, picUri);
            whatsappIntent.setType("application/pdf");
            // setPackage limits the send intent to the app found in onViewCreated instead of
            // showing a chooser.
            whatsappIntent.setPackage(waPackage);
            getActivity().startActivity(whatsappIntent);
        });

        dlg.findViewById(R.id.button2).setOnClickListener(v ->
        {
            dlg.dismiss();
        });

        // Dismissal by either button lands here, so the action buttons are always checked again
        // after the form closes.
        dlg.setOnDismissListener(dialog ->
        {
            checkButtons();
        });

        dlg.show();

        if (dlg.getWindow() != null)
            dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public File getPdf()
    {
        PdfDocument document = new PdfDocument();

        // The page is exactly the measured pixel size of tvContent, so the PDF is one page that
        // looks like the on-screen preview; 1 is the page number.
        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(tvContent.getMeasuredWidth(), tvContent.getMeasuredHeight(),1).create();
        PdfDocument.Page page = document.startPage(pi);
        tvContent.draw(page.getCanvas());
        document.finishPage(page);

        File pdfFile = null;
        try
        {
            // createTempFile puts the file in the default temp directory and adds a generated part
            // between the "bingo_" plus ticket code prefix and ".pdf".
            pdfFile = File.createTempFile("bingo_" + ticketInfo.Code, ".pdf");
            FileOutputStream fos = new FileOutputStream(pdfFile);
            document.writeTo(fos);
        }
        catch (IOException e)
        {
            // If creating the file fails, null is returned; if only the write fails, the created
            // file is still returned.
            e.printStackTrace();
        }

        document.close();

        return pdfFile;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        try
        {
            // Done in onStart so the dialog fills the screen width; the catch covers a dialog or
            // window that does not exist yet.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        catch (Exception ignored)
        {
            // pode acontecer se o dialog ainda não foi exibido
        }
    }
}
