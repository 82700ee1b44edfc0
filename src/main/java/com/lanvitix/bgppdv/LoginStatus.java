/*
 * Shows the logged-in username and balance as a LinearLayout. The constructor registers
 * updateLayout with DataSource, so user-info updates refresh the view. blindUpdateLayout writes a
 * given balance directly and then cancels the pending DataSource user update.
 */
package com.lanvitix.bgppdv;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvitix.bgppdv.classes.DataSource;
import com.lanvitix.bgppdv.classes.UserInfo;

public class LoginStatus extends LinearLayout {

    Context context;
    TextView tvStatus, tvBalance;

    public LoginStatus(Context context) {
        super(context);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.login_status, this);

        tvStatus = findViewById(R.id.tvLoading);
        tvStatus.setText("");

        tvBalance = findViewById(R.id.textView1);
        tvBalance.setText("");

        DataSource.addUserInfoNotifier(this::updateLayout);
    }

    public void updateLayout(UserInfo u)
    {
        // The name comes from Globals.userInfo, not from the UserInfo passed in.
        tvStatus.setText(Globals.userInfo.Username);

        tvBalance.setText(Globals.floatToCurrencyString(u.Balance, false));
        // Zero counts as non-negative, so a balance of 0 shows in blue.
        tvBalance.setTextColor(u.Balance >= 0 ? Color.BLUE : Color.RED);
        tvBalance.setVisibility(Globals.userInfo.ShowUserBalance ? View.VISIBLE : View.INVISIBLE);

        // When ShowUserBalance is false, the whole view is GONE; blindUpdateLayout leaves this
        // visibility as it is.
        setVisibility(!Globals.userInfo.ShowUserBalance ? GONE : VISIBLE);
    }

    public void blindUpdateLayout(float balance)
    {
        tvStatus.setText(Globals.userInfo.Username);

        tvBalance.setText(Globals.floatToCurrencyString(balance, false));
        tvBalance.setTextColor(balance >= 0 ? Color.BLUE : Color.RED);
        tvBalance.setVisibility(Globals.userInfo.ShowUserBalance ? View.VISIBLE : View.INVISIBLE);

        // Once the balance has been written directly, the pending user update in DataSource is
        // cancelled.
        DataSource.cancelUserUpdate();
    }

}
