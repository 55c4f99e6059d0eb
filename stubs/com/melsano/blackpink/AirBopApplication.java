/*
 * Stand-in for the push-message service's Application base class: a plain Application, with no push
 * messages.
 */
package com.melsano.blackpink;

import android.app.Application;

public class AirBopApplication extends Application {
}
