// Stand-in for the publisher wrapper's application class (com.buongiorno.wrapper), which no
// registry serves: only the application context that the billing listeners read.
package com.buongiorno.wrapper;

import android.content.Context;

public class MainApplication {
    public static Context context;
}
