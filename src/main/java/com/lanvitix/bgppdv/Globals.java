/*
 * Holds process-wide static state for the app, such as the main activity, device id, version
 * numbers, logo bitmap and club and user info, alongside stateless helpers for dialogs, salted
 * hashing, padding, date parsing and formatting, and number and currency formatting. init must run
 * first so VERSION_CODE and VERSION_NAME hold the package's values. getHotspotInfo needs DEVICE_ID
 * set, and floatToCurrencyString needs userInfo with its Currency set. getPrinterLogo fills logo
 * asynchronously, so readers may see the previous value or null until the load finishes. The
 * SimpleDateFormat-based helpers use the device default time zone.
 */
package com.lanvitix.bgppdv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lanvitix.bgppdv.classes.ClubInfo;
import com.lanvitix.bgppdv.classes.UserInfo;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Globals {
    /**
     * Appended to the text before hashing in getHashed, so equal inputs give equal hashes only
     * under the same salt value.
     */
    static String PASS_SALT = "PASS_SALT_PLACEHOLDER";
    public static String Password;
    public static MainActivity mainActivity = null;
    public static Bitmap logo = null;
    public static ClubInfo clubInfo = null;
    public static UserInfo userInfo = null;
    public static LoginStatus loginStatus;
    public static String DEVICE_ID = null;
    public static int VERSION_CODE = 0;
    public static int SENA_VERSION_CODE = 0;
    public static int QUINA_VERSION_CODE = 0;
    public static String VERSION_NAME = "--";
    public static NetServices netServices;
    public static int PRODUCT_ID = 5;
    public static boolean PrintQrcode = true;

    /**
     * Stores the activity for later static access and reads the installed package's version; if
     * the lookup fails, the fields keep their defaults of 0 and "--".
     */
    public static void init(MainActivity mActivity)
    {
        mainActivity = mActivity;

        try {
            PackageInfo pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
            VERSION_CODE = pInfo.versionCode;
            VERSION_NAME = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String[] getHotspotInfo(){
        // The SSID is "AP_" plus the first four characters of DEVICE_ID, and the password is its
        // last eight characters. DEVICE_ID must be set and at least eight characters long, or
        // substring throws.
        return new String[] { "AP_" + DEVICE_ID.substring(0,4), DEVICE_ID.substring(DEVICE_ID.length() - 8) };

    }

    public static boolean isPagSeguro()
    {
        // True only when both the build manufacturer and the model string match exactly,
        // case-sensitively.
        return "PAX".equals(Build.MANUFACTURER) & "A930".equals(Build.MODEL);
    }

    /**
     * The dialog is not cancelable, so back presses and outside taps do nothing and only the OK
     * button closes it.
     */
    public static void showMessage(Context c, String msg) {
        final AlertDialog alert = new AlertDialog.Builder(c).create();
        alert.setTitle(c.getString(R.string.aviso));
        alert.setMessage(msg);
        alert.setCancelable(false);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, c.getString(R.string.ok), (dialog, which) -> alert.dismiss());
        alert.show();
    }

    /**
     * Works like the two-argument form, but when OK is pressed it dismisses the dialog first and
     * then runs run if it is non-null.
     */
    public static void showMessage(Context c, String msg, final Runnable run) {
        final AlertDialog alert = new AlertDialog.Builder(c).create();
        alert.setTitle("Aviso");
        alert.setMessage(msg);
        alert.setCancelable(false);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, c.getString(R.string.ok), (dialog, which) -> {alert.dismiss(); if (run != null) run.run();});
        alert.show();
    }

    /**
     * Each button dismisses the dialog before running its own callback; either callback may be
     * null, in which case that button only closes the dialog.
     */
    public static void query(Context c, String msg, final Runnable runYes, final Runnable runNo) {
        final AlertDialog alert = new AlertDialog.Builder(c).create();
        alert.setTitle("Aviso");
        alert.setMessage(msg);
        alert.setCancelable(false);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, c.getString(R.string.sim), (dialog, which) -> {alert.dismiss(); if (runYes != null) runYes.run();});
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, c.getString(R.string.nao), (dialog, which) -> {alert.dismiss(); if (runNo != null) runNo.run();});
        alert.show();
    }

    /**
     * NFKD splits an accented letter into its base letter plus combining marks, for example "ã"
     * into "a" and a combining tilde, and the loop keeps only the base. Compatibility forms are
     * decomposed too, so the ligature "ﬁ" becomes "fi". Walking by code point keeps characters
     * outside the Basic Multilingual Plane whole.
     */
    public static String replaceAccents(String stringComAcentos){
        String strTemp = Normalizer.normalize(stringComAcentos, Normalizer.Form.NFKD);
        StringBuilder strReturn = new StringBuilder();

        for (int i = 0; i < strTemp.length();) {
            int codePoint = strTemp.codePointAt(i);
            i += Character.charCount(codePoint);
            // drop the combining marks left by the decomposition
            switch (Character.getType(codePoint)) {
                case Character.NON_SPACING_MARK:
                case Character.COMBINING_SPACING_MARK:
                    continue;
            }
            strReturn.appendCodePoint(codePoint);
        }
        return strReturn.toString();
    }

    /**
     * Salts by plain concatenation (text followed by PASS_SALT) and hashes the result with SHA1.
     */
    static String getHashed(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return SHA1(text + PASS_SALT);
    }

    /**
     * Digests the UTF-8 bytes of text and returns the digest as lowercase hexadecimal through
     * convToHex. The declared exceptions come from the algorithm lookup and from the charset name.
     */
    static String SHA1(String text)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        md.reset();
        md.update(text.getBytes("UTF-8"));
        sha1hash = md.digest();
        return convToHex(sha1hash);
    }
    private static String convToHex(byte[] data) {
        // Signum 1 reads the bytes as an unsigned magnitude, so a digest whose top bit is set
        // still gives a positive number with no minus sign.
        BigInteger bi = new BigInteger(1, data);
        return bi.toString(16);
    }

    /**
     * Prepends toAdd once per missing character, so ("42", "0", 5) adds three zeros to give
     * "00042". If src already reaches lenToReach, it comes back unchanged, and a multi-character
     * toAdd makes the result longer than lenToReach.
     */
    public static String leftPadding(String src, String toAdd, int lenToReach) {
        String ret = "";
        for (int i = 0; i < lenToReach - (src.length()); i++) {
            ret += toAdd;
        }
        return ret + src;
    }

    /**
     * Mirror of leftPadding that appends instead, so ("ab", " ", 4) gives "ab  ".
     */
    public static String rightPadding(String src, String toAdd, int lenToReach) {
        String ret = "" + src;
        for (int i = 0; i < lenToReach - (src.length()); i++) {
            ret += toAdd;
        }
        return ret;
    }

    public static Calendar mysqlDateToCalendar(String mysqlDatetime) {
        return mysqlDateToCalendar(mysqlDatetime, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * A value without ':' is treated as date-only and gets midnight appended before parsing. The
     * first attempt replaces 'T' with a space so ISO-style values match format. The fallback
     * parses the text with the pattern "yyyy-MM-dd HH:mm", which has no seconds.
     */
    public static Calendar mysqlDateToCalendar(String mysqlDatetime, String format) {
        if(!mysqlDatetime.contains(":"))
            mysqlDatetime = mysqlDatetime + " 00:00:00";

        SimpleDateFormat dateFormatLocal = new SimpleDateFormat(format);
        Date date;
        try {
            date = dateFormatLocal.parse(mysqlDatetime.replace('T', ' '));
        }
        catch (ParseException e)
        {
            try {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(mysqlDatetime);
            } catch (ParseException e1) {
                e1.printStackTrace();
                date = null;
            }
        }
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTime(date);
        return mCalendar;
    }

    /**
     * Parses a time of day with seconds and falls back to hours and minutes. The Calendar's date
     * part is the epoch day that SimpleDateFormat assigns to a time-only pattern.
     */
    public static Calendar mysqlTimeToCalendar(String mysqlTime) {

        SimpleDateFormat dateFormatLocal = new SimpleDateFormat("HH:mm:ss");
        Date date;
        try {
            date = dateFormatLocal.parse(mysqlTime.replace('T', ' '));
        }
        catch (ParseException e)
        {
            try {
                date = new SimpleDateFormat("HH:mm").parse(mysqlTime);
            } catch (ParseException e1) {
                date = null;
            }
        }
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTime(date);
        return mCalendar;
    }

    public static String floatToCurrencyString(float fvalue) {
        return floatToCurrencyString(fvalue, false);
    }

    /**
     * Formats money with '.' grouping. For the two currency names matched below, the value is
     * multiplied by 1000 and shown without decimals, so 12.5f gives "12.500". Otherwise it keeps
     * two decimals with ',' as the separator, so 1234.5f gives "1.234,50". With showcode, the
     * currency code is prefixed without a space.
     */
    public static String floatToCurrencyString(float fvalue, boolean showcode) {
        // -0.0f compares equal to 0, so this line replaces negative zero with positive zero and
        // avoids output such as "-0,00".
        if(fvalue == 0) fvalue = 0;

        DecimalFormat df = new DecimalFormat();

        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();

        if (userInfo.Currency.Name.equals("Guarani") || userInfo.Currency.Name.equals("Peso Chileno")){
            fvalue *= 1000;
            df.setGroupingUsed(true);
            df.setMinimumFractionDigits(0);
            df.setMaximumFractionDigits(0);
            dfs.setGroupingSeparator('.');
            df.setDecimalSeparatorAlwaysShown(false);

        } else {
            dfs.setDecimalSeparator(',');
            dfs.setGroupingSeparator('.');
            df.setMinimumFractionDigits(2);
            df.setMaximumFractionDigits(2);
            df.setGroupingUsed(true);
            df.setDecimalSeparatorAlwaysShown(true);
        }

        // getDecimalFormatSymbols returns a copy, so the edited separators take effect only once
        // the copy is set back here.
        df.setDecimalFormatSymbols(dfs);

        return (showcode ? userInfo.Currency.Code : "") + df.format(fvalue);
    }

    public static String floatToCultureString(float fvalue) {
        return floatToCultureString(fvalue, false);
    }

    /**
     * Always uses two decimals, with ',' as the decimal separator and '.' for grouping regardless
     * of the device locale, so -1234.5f gives "-1.234,50". With drawInRed, negative values are
     * wrapped in a font tag, which shows red only where the string is rendered as HTML.
     */
    public static String floatToCultureString(float fvalue, boolean drawInRed) {
        // Same negative-zero normalization as in floatToCurrencyString.
        if(fvalue == 0) fvalue = 0;

        DecimalFormat df = new DecimalFormat();
        char dpoint = ',';
        char tpoint = '.';
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator(dpoint);
        dfs.setGroupingSeparator(tpoint);

        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);
        df.setGroupingUsed(true);
        df.setDecimalFormatSymbols(dfs);
        df.setDecimalSeparatorAlwaysShown(true);

        String s = df.format(fvalue);

        if(fvalue < 0 && drawInRed)
            s = "<font color=\"#ff0000\">" + s + "</font>";


        return s;
    }

    /**
     * Formats in the device default time zone as "yyyy-MM-dd HH:mm:ss", the pattern that
     * mysqlDateToCalendar parses by default.
     */
    public static String toMysqlDate(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(calendar.getTime());
    }

    /**
     * Shifts the instant by the raw offset of the America/Sao_Paulo zone, which excludes
     * daylight-saving time. The returned Calendar holds the shifted instant in the device zone.
     */
    public static Calendar utcToLocal(Calendar utc) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        TimeZone tz = TimeZone.getTimeZone("America/Sao_Paulo");
        long milliDiff = tz.getRawOffset();
        long date = utc.getTimeInMillis();
        date += milliDiff;
        cal.setTimeInMillis(date);
        return cal;
    }

    /**
     * Accepts both "1.234,56" and "1,234.56" styles by treating the last separator found from the
     * right as the decimal point. In the first case the '.' grouping marks are removed and ','
     * becomes '.', giving 1234.56; in the second the ',' marks are removed. Text without either
     * separator is parsed as it is, and unparsable text returns 0.
     */
    public static float parseFloat(String source)
    {
        for (int i = source.length()-1; i>= 0; i--)
        {
            if (source.substring(i,i+1).equals(",")) {
                source = source.replace(".", "");
                source = source.replace(",", ".");
                break;
            }
            else if (source.substring(i,i+1).equals(".")) {
                source = source.replace(",", "");
                break;
            }

        }
        try{
            return Float.parseFloat(source);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public static String dateTimeToString(Calendar calendar) {
        return dateToString(calendar, "dd/MM/yyyy HH:mm:ss");
    }

    /**
     * Uses the pt-BR locale, so month and day names in format come out in Portuguese; the time
     * zone is the device default.
     */
    public static String dateToString(Calendar calendar, String format) {

        SimpleDateFormat dateFormatLocal = new SimpleDateFormat(format, new Locale("pt", "BR"));
        return dateFormatLocal.format(calendar.getTime());
    }

    /**
     * Loads the image at NetServices.PRINTER_LOGO_URL in the background, and the listener stores
     * it in the static logo field, so callers reading logo right after this call still see the old
     * value. Clearing Glide's memory cache first keeps a bitmap already held in memory from being
     * reused, and Glide requires that call on the main thread.
     */
    static void getPrinterLogo(Context c) {

        try {

            Glide.get(c).clearMemory();
            com.bumptech.glide.Glide
                    .with(c)
                    .asBitmap()
                    .load(NetServices.PRINTER_LOGO_URL)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            logo = null;
                            // Returning false from either callback lets Glide continue with its
                            // default handling of the result.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            logo = bitmap;
                            return false;
                        }

                    }).submit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getApplicationIcon serves only as an installed-package test, since it throws
     * NameNotFoundException for an absent package. The "w4b" package is preferred when it is
     * installed, the other package is the fallback, and null is returned when neither is found.
     */
    public static String getWhatsappPackage(Context c)
    {
        String packageName="com.whatsapp";
        try {
            c.getPackageManager().getApplicationIcon("com.whatsapp.w4b");
            packageName = "com.whatsapp.w4b";
        }
        catch (PackageManager.NameNotFoundException e) {
            try {
                c.getPackageManager().getApplicationIcon("com.whatsapp");
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
                packageName = null;
            }
        }
        return packageName;
    }



    /**
     * Changes both the JVM default locale and this activity's resource configuration, so resource
     * strings loaded afterwards follow languageCode, while views already built keep their text
     * until reloaded.
     */
    public static void setLocale(Activity activity, String languageCode)
    {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

}
