// Stand-in for the publisher wrapper's base activity (com.buongiorno.wrapper), which no registry
// serves: a plain Activity, so that the game's launcher activity runs on the host as it is.
package com.buongiorno.wrapper;

import android.app.Activity;

public class SuperStartActivity extends Activity {
}
