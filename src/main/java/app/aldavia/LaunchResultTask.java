/*
 * Runs from mainHandler to finish a launch prepared by LaunchRequestTask. It checks the deadline,
 * starts the chosen intent in a new task, and replies either with a map describing what was
 * launched or with an error code.
 */
package app.aldavia;

import io.flutter.plugin.common.MethodChannel;
import android.content.Intent;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;

public final class LaunchResultTask implements Runnable {
   public final AldaVia owner;
   public final long timeoutMs;
   public final MethodChannel.Result result;
   public final Intent launchIntent;
   public final String packageName;
   public final Intent appLinkIntent;
   public final Intent searchIntent;
   public final String searchQuery;
   public final String webFallbackUrl;

   public LaunchResultTask(AldaVia owner, long timeoutMs, MethodChannel.Result result, Intent launchIntent, String packageName, Intent appLinkIntent, Intent searchIntent, String searchQuery, String webFallbackUrl) {
      this.owner = owner;
      this.timeoutMs = timeoutMs;
      this.result = result;
      this.launchIntent = launchIntent;
      this.packageName = packageName;
      this.appLinkIntent = appLinkIntent;
      this.searchIntent = searchIntent;
      this.searchQuery = searchQuery;
      this.webFallbackUrl = webFallbackUrl;
   }

   @Override
   public final void run() {
      // Expiry is checked first, so an expired request gets an error even when an intent exists.
      boolean expired = AldaVia.isExpired(timeoutMs);
      if (expired) {
         AldaVia.replyError(result, "mobile_device_request_expired", "failed");
         return;
      }
      if (launchIntent == null) {
         AldaVia.replyError(result, "app_not_found_or_not_launchable", "unavailable");
         return;
      }
      // The flag is added to the chosen intent object itself, which may be the same object as
      // appLinkIntent or searchIntent.
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Object outcome;
      try {
         owner.activity.startActivity(launchIntent);
         outcome = Unit.INSTANCE;
      } catch (Throwable e) {
         // Any Throwable from startActivity, such as no matching activity, becomes a Result
         // failure and leads to app_not_launchable.
         outcome = ResultKt.createFailure(e);
      }
      if (!(outcome instanceof Result.Failure)) {
         Pair packageEntry = new Pair("packageName", packageName);
         Pair launchRequestedEntry = new Pair("launchRequested", Boolean.TRUE);
         // In this reply launchRequested is always true and foregroundVerified always false;
         // nothing here checks whether the app reached the foreground.
         Pair foregroundVerifiedEntry = new Pair("foregroundVerified", Boolean.FALSE);
         String mode;
         // mode names the chosen intent: LaunchRequestTask passes the same object as appLinkIntent
         // or searchIntent when one of them won, and the mode is launcher otherwise.
         if (launchIntent.equals(appLinkIntent)) {
            mode = "app_link";
         } else if (launchIntent.equals(searchIntent)) {
            mode = "standard_search";
         } else {
            mode = "launcher";
         }
         Pair modeEntry = new Pair("mode", mode);
         Boolean appLinkApplied = appLinkIntent != null;
         Pair appLinkAppliedEntry = new Pair("appLinkApplied", appLinkApplied);
         // searchApplied is false only when a search query was asked for and neither an app-link
         // nor a search intent was available; for example, query "shoes" with both intents null
         // gives false.
         Boolean searchApplied = searchQuery == null || appLinkIntent != null || searchIntent != null;
         Pair searchAppliedEntry = new Pair("searchApplied", searchApplied);
         Pair requestedSearchQueryEntry = new Pair("requestedSearchQuery", searchQuery);
         // The web URL is reported back only when one was given and no app-link intent resolved.
         String fallbackUrl = webFallbackUrl == null || appLinkIntent != null ? null : webFallbackUrl;
         AldaVia.replyResult(4, owner, MapsKt.mapOf(packageEntry, launchRequestedEntry, foregroundVerifiedEntry, modeEntry, appLinkAppliedEntry, searchAppliedEntry, requestedSearchQueryEntry, new Pair("webFallbackUrl", fallbackUrl)), result);
      } else {
         AldaVia.replyError(result, "app_not_launchable", "unavailable");
      }
   }
}
