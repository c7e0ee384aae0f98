/*
 * Supplies the widget list's adapter: each bind request gets a new StackRemoteViewsFactory built
 * from the application context and the intent, which carries the widget id.
 */
package com.ixdalio.mogoroad.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class STWidgetService extends RemoteViewsService {

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
  }
}
