/*
 * Static helpers that create and fill Android Health Connect request builders: time-instant and
 * local-time range filters, aggregate requests with their types and data origins, and record reads
 * by record class.
 */
package app.health;

import android.health.connect.AggregateRecordsRequest;
import android.health.connect.LocalTimeRangeFilter;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.TimeRangeFilter;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.DataOrigin;

public abstract class HealthRequests {
   /**
    * The range is fixed when the builder is made; aggregation types and data origins are added
    * afterwards through the helpers below, before build.
    */
   public static AggregateRecordsRequest.Builder newAggregateBuilder(TimeRangeFilter range) {
      AggregateRecordsRequest.Builder builder = new AggregateRecordsRequest.Builder(range);
      return builder;
   }

   public static void addDataOriginsFilter(AggregateRecordsRequest.Builder builder, DataOrigin origin) {
      builder.addDataOriginsFilter(origin);
   }

   public static void shutDown() {
   }

   public static void warmUp() {
   }

   public static void addAggregationType(AggregateRecordsRequest.Builder builder, AggregationType type) {
      builder.addAggregationType(type);
   }

   public static LocalTimeRangeFilter.Builder newLocalTimeRangeBuilder() {
      LocalTimeRangeFilter.Builder builder = new LocalTimeRangeFilter.Builder();
      return builder;
   }

   /**
    * Returns the builder from setEndTime(null), which leaves the range with no end time.
    */
   public static LocalTimeRangeFilter.Builder clearEndTime(LocalTimeRangeFilter.Builder builder) {
      return builder.setEndTime(null);
   }

   /**
    * recordType is the record class that the built request will read.
    */
   public static ReadRecordsRequestUsingFilters.Builder newReadRecordsBuilder(Class recordType) {
      ReadRecordsRequestUsingFilters.Builder builder = new ReadRecordsRequestUsingFilters.Builder(recordType);
      return builder;
   }

   public static TimeInstantRangeFilter.Builder newTimeInstantRangeBuilder() {
      TimeInstantRangeFilter.Builder builder = new TimeInstantRangeFilter.Builder();
      return builder;
   }
}
