// Plain stand-in for the Qt runtime's QtActivity (Qt's loader, its native
// libraries and the wallet's QML core), a host program that cannot be had
// here. It is a bare Activity: the project's code only calls onCreate,
// onDestroy and onActivityResult through it, and nothing is loaded.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
