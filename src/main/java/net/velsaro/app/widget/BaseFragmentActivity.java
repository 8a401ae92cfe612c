package net.velsaro.app.widget;

import android.support.v4.app.FragmentActivity;

/**
 * Common superclass of the app's screens that host support fragments.
 */
public class BaseFragmentActivity extends FragmentActivity {
}
