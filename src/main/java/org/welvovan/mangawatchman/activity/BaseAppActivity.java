package org.welvovan.mangawatchman.activity;

import android.app.Activity;

/**
 * Base of the app's plain (non-fragment) screens.
 */
public class BaseAppActivity extends Activity {
}
