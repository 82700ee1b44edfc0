// Stand-in for the Gertec GEDI SDK (br.com.gertec.gedi): entry point of the terminal's built-in printer.
package br.com.gertec.gedi;

import android.app.Activity;

import br.com.gertec.gedi.impl.Gedi;
import br.com.gertec.gedi.interfaces.IGEDI;

public class GEDI {
    private static IGEDI instance;

    public static synchronized void init(Activity activity) {
        if (instance == null) instance = new Gedi(activity);
    }

    public static synchronized IGEDI getInstance(Activity activity) {
        init(activity);
        return instance;
    }
}
