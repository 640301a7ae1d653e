/*
 * Routes a page's JavaScript alerts and console messages into the Vallavik info log instead of
 * showing them, confirming each alert at once so page scripts keep running.
 */
package app.ads;

import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import io.vallavik.sdk.Vallavik;

import org.jetbrains.annotations.Nullable;

public final class ConsoleChromeClient extends WebChromeClient {
   public boolean onJsAlert(@Nullable WebView view, @Nullable String url, @Nullable String message, @Nullable JsResult result) {
      Vallavik.Companion.info("Received javascript alert: " + message + " while loading " + url);
      // Confirming releases the page's waiting alert call, and returning true tells WebView it
      // should show no dialog of its own.
      if (result != null) result.confirm();
      return true;
   }

   public boolean onConsoleMessage(@Nullable ConsoleMessage message) {
      // A null message logs "null" in each slot rather than throwing.
      Vallavik.Companion.info("Received console message: " + (message != null ? message.message() : null) + " at line " + (message != null ? message.lineNumber() : null) + " with sourceId " + (message != null ? message.sourceId() : null));
      return true;
   }

   @Override
   public void onShowCustomView(@Nullable View view, @Nullable WebChromeClient.CustomViewCallback callback) {
      super.onShowCustomView(view, callback);
   }
}
