/*
 * Builds and refreshes home-screen widgets whose list is filled through STWidgetService. On
 * update, each widget gets a layout whose list is bound to that service by an intent carrying its
 * id, plus a reload button. The button sends RELOAD_ACTION back here, and onReceive answers by
 * telling the widget manager that the list data changed, which makes the list reload.
 */
package com.ixdalio.mogoroad.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.ixdalio.mogoroad.R;
import com.ixdalio.mogoroad.SwissTrafficApplication;

public class STWidgetProvider extends AppWidgetProvider {

  /**
   * Action of the reload button's broadcast, handled in onReceive.
   */
  public static final String RELOAD_ACTION = "com.ixdalio.mogoroad.widget.RELOAD";

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    super.onDeleted(context, appWidgetIds);
    if (SwissTrafficApplication.LOG) {
      Log.i("IDMOBILE", "STWidgetProvider.onDeleted");
    }
  }

  @Override
  public void onDisabled(Context context) {
    if (SwissTrafficApplication.LOG) {
      Log.i("IDMOBILE", "STWidgetProvider.onDisabled");
    }
    super.onDisabled(context);
  }

  @Override
  public void onEnabled(Context context) {
    super.onEnabled(context);
    if (SwissTrafficApplication.LOG) {
      Log.i("IDMOBILE", "STWidgetProvider.onEnabled");
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (SwissTrafficApplication.LOG) {
      Log.i("IDMOBILE", "STWidgetProvider.onReceive action=" + intent.getAction());
    }

    // Checked before super.onReceive, which then handles the standard widget actions.
    if (intent.getAction().equals(RELOAD_ACTION)) {

      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      // An intent without the extra yields 0, the invalid widget id.
      int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

      if (SwissTrafficApplication.LOG) {
        Log.d("IDMOBILE", "STWidgetProvider.onReceive: appWidgetId=" + appWidgetId);
      }

      appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.stlist_view);
    }

    super.onReceive(context, intent);
  }

  /**
   * Returns null on any error, and onUpdate then leaves that widget as it was.
   */
  private RemoteViews buildLayout(Context context, AppWidgetManager appWidgetManager, int widgetID) {

    if (SwissTrafficApplication.LOG) {
      Log.i("IDMOBILE", "STWidgetProvider.buildLayout: widgetID=" + widgetID);
    }
    try {

      Intent intent = new Intent(context, STWidgetService.class);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
      // Putting the intent, with its widget id extra, into the data URI makes each widget's intent
      // different, because intent matching ignores extras; without it, widgets could share one
      // adapter.
      intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
      remoteViews.setRemoteAdapter(widgetID, R.id.stlist_view, intent);

      // Title and date start empty.
      remoteViews.setTextViewText(R.id.title, "");
      remoteViews.setTextViewText(R.id.date, "");

      Intent iReload = new Intent(context, STWidgetProvider.class);
      iReload.setAction(RELOAD_ACTION);
      iReload.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);

      double d = Math.random() * 10000d;
      iReload.putExtra("random", System.currentTimeMillis() + d);
      // Takes the service intent's URI as data, so each widget gets its own pending intent even
      // with request code 0. The random extra alone would not do this, since extras are ignored
      // when pending intents are matched.
      iReload.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

      // FLAG_UPDATE_CURRENT replaces the extras of an existing match; the platform requires an
      // explicit mutability flag from API 31 on.
      PendingIntent reloadPendingIntent = PendingIntent.getBroadcast(context, 0, iReload, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      remoteViews.setOnClickPendingIntent(R.id.reload, reloadPendingIntent);

      // Also refreshes the list data each time the layout is rebuilt.
      appWidgetManager.notifyAppWidgetViewDataChanged(widgetID, R.id.stlist_view);

      return remoteViews;

    } catch (Throwable th) {
      if (SwissTrafficApplication.LOG) {
        Log.e("IDMOBILE", "STWidgetProvider.buildLayout: error, " + th, th);
      }
      return null;
    }
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

    for (int i = 0; i < appWidgetIds.length; i++) {

      if (SwissTrafficApplication.LOG) {
        Log.i("IDMOBILE", "call updateWidget widget id:" + appWidgetIds[i]);
      }
      RemoteViews remoteViews = buildLayout(context, appWidgetManager, appWidgetIds[i]);

      if (remoteViews != null) {
        appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
      }
    }
    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }

}
