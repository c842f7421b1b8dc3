/*
 * Runnable with two jobs chosen by constructor. Kind 0 works out which installed app to open for
 * an AldaVia request, from an explicit package name or a free-text query matched against
 * launchable apps. It then builds app-link, search and launcher intents for that app and posts a
 * LaunchResultTask to mainHandler to start one. Kind 1 reads step data through
 * HealthDataBridge.readFlymeSteps and passes the value or its failure to a RequestExpiryTask on
 * the UI thread. Both kinds answer result only from tasks posted to mainHandler or the UI thread.
 */
package app.aldavia;

import io.flutter.plugin.common.MethodChannel;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.bridge.TaskRunner;
import kotlin.ResultKt;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.DistinctSequence;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

public final class LaunchRequestTask implements Runnable {
   /**
    * 0 for the AldaVia launch request and 1 for the HealthDataBridge step read; the constructor
    * parameter order decides which.
    */
   public final int kind;
   public final Object owner;
   public final Object input;
   public final long timeoutMs;
   public final MethodChannel.Result result;

   /**
    * The parameter order (owner, input, timeout, result) selects kind 1.
    */
   public LaunchRequestTask(HealthDataBridge owner, Map input, long timeoutMs, MethodChannel.Result result) {
      kind = 1;
      this.owner = owner;
      this.input = input;
      this.timeoutMs = timeoutMs;
      this.result = result;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         {
            AldaVia owner = (AldaVia) this.owner;
            Handler mainHandler = owner.mainHandler;
            Context context = owner.activity;
            Object packageValue = ((Map) input).get("packageName");
            Intent launchIntent = null;
            String packageName;
            // An invalid packageName, or neither a packageName nor a query, fails the call.
            try {
               // A present packageName is used as given once requirePackageName accepts it, and
               // the query path below is not tried.
               if (packageValue != null && (packageName = packageValue.toString()) != null) {
                  AldaVia.requirePackageName(packageName);
               } else {
                  // The query is trimmed and lowercased with the default locale, so " Maps "
                  // becomes "maps".
                  String trimmedQuery = StringsKt.trim(String.valueOf(MapsKt.getValue((Map) input, "query"))).toString();
                  Locale locale = Locale.getDefault();
                  Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
                  String query = trimmedQuery.toLowerCase(locale);
                  Intrinsics.checkNotNullExpressionValue(query, "toLowerCase(...)");
                  // An empty query, after trimming, resolves to no package rather than failing.
                  if (query.length() != 0) {
                     // Look the query up among launchable apps: package name first, then exact, prefix and substring matches.
                     Intent launcherQuery = new Intent("android.intent.action.MAIN")
                           .addCategory("android.intent.category.LAUNCHER");
                     Intrinsics.checkNotNullExpressionValue(launcherQuery, "addCategory(...)");
                     List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(launcherQuery, 0);
                     Intrinsics.checkNotNullExpressionValue(activities, "queryIntentActivities(...)");
                     // VoiceInfoMapper maps each launcher activity to a Triple whose first is read
                     // as the package name and third as the label compared with the query.
                     // Duplicates under the U2.m_2(7) key are dropped, and the rest is copied to a
                     // list so every pass below walks the same snapshot.
                     Sequence mapped = SequencesKt.map(CollectionsKt.asSequence(activities), new VoiceInfoMapper(owner, 1));
                     U2.m_2 distinctKey = new U2.m_2(7);
                     Iterable candidates = SequencesKt.toList(new DistinctSequence(mapped, distinctKey));
                     Iterator iterator = candidates.iterator();
                     Object match;
                     String candidatePackage;
                     // Package names are compared ignoring case. The label checks below compare the
                     // lowercased label with the lowercased query as is.
                     do {
                        if (!iterator.hasNext()) {
                           match = null;
                           break;
                        }
                        match = iterator.next();
                        candidatePackage = (String) ((Triple) match).getFirst();
                     } while (candidatePackage == null || !candidatePackage.equalsIgnoreCase(query));
                     // The label passes below run only when no package name equals the query.
                     Triple exactMatch = (Triple) match;
                     if (exactMatch == null || (packageName = (String) exactMatch.getFirst()) == null) {
                        // The first label equal to the query wins, even if several apps share that
                        // label.
                        Iterator labelIterator = candidates.iterator();
                        Object labelMatch;
                        do {
                           if (!labelIterator.hasNext()) {
                              labelMatch = null;
                              break;
                           }
                           labelMatch = labelIterator.next();
                        } while (!((Triple) labelMatch).getThird().equals(query));
                        Triple standardMatch = (Triple) labelMatch;
                        if (standardMatch != null) {
                           packageName = (String) standardMatch.getFirst();
                        } else {
                           packageName = null;
                        }
                        if (packageName == null) {
                           ArrayList prefixMatches = new ArrayList<>();
                           for (Object candidate : candidates) {
                              if (StringsKt.startsWith((String) ((Triple) candidate).getThird(), query, false)) {
                                 prefixMatches.add(candidate);
                              }
                           }
                           // singleOrNull gives null for zero or several matches, so an ambiguous
                           // prefix picks nothing: with query "cal" and labels "calendar" and
                           // "calculator", no prefix match is taken and the contains pass runs.
                           Triple prefixMatch = (Triple) CollectionsKt.singleOrNull(prefixMatches);
                           if (prefixMatch != null) {
                              packageName = (String) prefixMatch.getFirst();
                           } else {
                              packageName = null;
                           }
                           if (packageName == null) {
                              ArrayList containsMatches = new ArrayList<>();
                              // An entry matches if its label contains the query or its package
                              // name lowercased with Locale.ROOT does; again only a single match
                              // is accepted, and packageName stays null otherwise.
                              for (Object candidate : candidates) {
                                 Triple entry = (Triple) candidate;
                                 if (!StringsKt.contains((String) entry.getThird(), query, false)) {
                                    Object first = entry.getFirst();
                                    Intrinsics.checkNotNullExpressionValue(first, "<get-first>(...)");
                                    String loweredPackage = ((String) first).toLowerCase(Locale.ROOT);
                                    Intrinsics.checkNotNullExpressionValue(loweredPackage, "toLowerCase(...)");
                                    if (!StringsKt.contains(loweredPackage, query, false)) {
                                       continue;
                                    }
                                 }
                                 containsMatches.add(candidate);
                              }
                              Triple containsMatch = (Triple) CollectionsKt.singleOrNull(containsMatches);
                              if (containsMatch == null) {
                                 packageName = null;
                              } else {
                                 packageName = (String) containsMatch.getFirst();
                              }
                           }
                        }
                     }
                  } else {
                     packageName = null;
                  }
               }
            } catch (RuntimeException e) {
               // Any RuntimeException from validation or lookup ends the task; the message, or the
               // simple class name when the message is null, is sent as the error from
               // mainHandler.
               String error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
               mainHandler.post(() -> AldaVia.replyError(result, error, "failed"));
               return;
            }
            // appLinkUrl and searchQuery are trimmed, and missing or blank values become null.
            Object appLinkValue = ((Map) input).get("appLinkUrl");
            String appLinkText;
            String appLinkUrl;
            if (appLinkValue == null || (appLinkText = appLinkValue.toString()) == null
                  || (appLinkUrl = StringsKt.trim(appLinkText).toString()) == null || appLinkUrl.length() <= 0) {
               appLinkUrl = null;
            }
            Object searchValue = ((Map) input).get("searchQuery");
            String searchText;
            String searchQuery;
            if (searchValue == null || (searchText = searchValue.toString()) == null
                  || (searchQuery = StringsKt.trim(searchText).toString()) == null || searchQuery.length() <= 0) {
               searchQuery = null;
            }
            Uri parsedUri;
            if (appLinkUrl != null) {
               parsedUri = Uri.parse(appLinkUrl);
            } else {
               parsedUri = null;
            }
            // A given app link must use the https scheme, compared without regard to case; a URL
            // with no scheme or with any other scheme hands result to a TaskRunner on mainHandler
            // and skips the launch.
            if (parsedUri != null) {
               String scheme = parsedUri.getScheme();
               String loweredScheme;
               if (scheme != null) {
                  loweredScheme = scheme.toLowerCase(Locale.ROOT);
                  Intrinsics.checkNotNullExpressionValue(loweredScheme, "toLowerCase(...)");
               } else {
                  loweredScheme = null;
               }
               if (!Intrinsics.areEqual(loweredScheme, "https")) {
                  mainHandler.post(new TaskRunner(owner, result));
                  return;
               }
            }
            Intent appLinkIntent;
            // The app-link intent needs both a package and a URI, and it is kept only if some
            // activity in that package resolves it.
            if (packageName != null && parsedUri != null) {
               appLinkIntent = new Intent("android.intent.action.VIEW", parsedUri)
                     .addCategory("android.intent.category.BROWSABLE").setPackage(packageName);
               if (context.getPackageManager().resolveActivity(appLinkIntent, 0) == null) {
                  appLinkIntent = null;
               }
            } else {
               appLinkIntent = null;
            }
            Intent searchIntent;
            if (packageName != null) {
               if (searchQuery != null) {
                  // The search intent carries the trimmed query under the extra "query" and is
                  // dropped when the package has no activity for SEARCH.
                  searchIntent = new Intent("android.intent.action.SEARCH").setPackage(packageName).putExtra("query", searchQuery);
                  if (context.getPackageManager().resolveActivity(searchIntent, 0) == null) {
                     searchIntent = null;
                  }
               } else {
                  searchIntent = null;
               }
            } else {
               searchIntent = null;
            }
            if (packageName != null) {
               PackageManager packageManager = context.getPackageManager();
               Intrinsics.checkNotNullExpressionValue(packageManager, "getPackageManager(...)");
               // getLaunchIntentForPackage returns null for a package without a launcher activity,
               // which LaunchResultTask reports as app_not_found_or_not_launchable.
               launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            }
            // Priority is app link, then search, then launcher. All three are still passed on,
            // with appLinkUrl as webFallbackUrl, so LaunchResultTask can tell which was chosen and
            // report what was applied.
            Intent chosenIntent = appLinkIntent == null ? searchIntent == null ? launchIntent : searchIntent : appLinkIntent;
            mainHandler.post(new LaunchResultTask(owner, timeoutMs, result, chosenIntent, packageName, appLinkIntent, searchIntent, searchQuery, appLinkUrl));
            return;
         }
      default:
         {
            HealthDataBridge owner = (HealthDataBridge) this.owner;
            Object outcome;
            // Any Throwable, not only exceptions, is captured as a Kotlin Result failure, so the
            // UI-thread task receives either the value or the failure in one Serializable.
            try {
               outcome = owner.readFlymeSteps((Map) input);
            } catch (Throwable e) {
               outcome = ResultKt.createFailure(e);
            }
            Activity activity = owner.activity;
            Serializable serializable = (Serializable) outcome;
            // RequestExpiryTask receives the owner, timeoutMs, result and the outcome on the UI
            // thread, together with the constant 1.
            activity.runOnUiThread(new RequestExpiryTask(owner, timeoutMs, result, serializable, 1));
            return;
         }
      }
   }

   /**
    * The parameter order (input, owner, result, timeout) selects kind 0.
    */
   public LaunchRequestTask(Map input, AldaVia owner, MethodChannel.Result result, long timeoutMs) {
      kind = 0;
      this.input = input;
      this.owner = owner;
      this.result = result;
      this.timeoutMs = timeoutMs;
   }
}
