/*
 * Stand-in for the push service's base application class (not rebuilt): a plain Application,
 * registers for no push messages.
 */
package com.mivorio.dev842139.app994010;

import android.app.Application;

public class AirBopApplication extends Application {
}
