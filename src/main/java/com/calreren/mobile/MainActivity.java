/*
 * Entry activity whose behaviour all comes from ApplicationActivity.
 */
package com.calreren.mobile;

import com.galvirex.android.application.ApplicationActivity;

public class MainActivity extends ApplicationActivity {
}
