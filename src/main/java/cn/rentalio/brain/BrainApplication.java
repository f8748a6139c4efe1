/*
 * Installs Insights when the app process starts, before any activity is created.
 */
package cn.rentalio.brain;

import android.app.Application;

public final class BrainApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    Insights.install(this);
  }
}
