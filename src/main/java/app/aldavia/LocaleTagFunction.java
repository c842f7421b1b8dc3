/*
 * A reusable Kotlin function reference that turns a Locale into its BCP 47 language tag through
 * Locale.toLanguageTag, for mapping over locales.
 */
package app.aldavia;

import java.util.Locale;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class LocaleTagFunction extends FunctionReferenceImpl implements Function1 {
   public static final LocaleTagFunction INSTANCE = new LocaleTagFunction(1, Locale.class, "toLanguageTag", "toLanguageTag()Ljava/lang/String;", 0);

   public LocaleTagFunction(int arity, Class owner, String name, String signature, int flags) {
      super(arity, owner, name, signature, flags);
   }

   @Override
   public final Object invoke(Object value) {
      Locale locale = (Locale)value;
      // A null argument throws here and never reaches toLanguageTag.
      Intrinsics.checkNotNullParameter(locale, "p0");
      return locale.toLanguageTag();
   }
}
