/*
 * Kotlin function reference used as a predicate that keeps strings containing at least one
 * non-whitespace character.
 */
package app.aldavia;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class NotBlankFunction extends FunctionReferenceImpl implements Function1 {
   /**
    * Shared predicate that returns the negation of StringsKt.isBlank for a string.
    */
   public static final NotBlankFunction INSTANCE = new NotBlankFunction(1, StringsKt.class, "isNotBlank", "isNotBlank(Ljava/lang/CharSequence;)Z", 1);

   @Override
   public final Object invoke(Object value) {
      String text = (String)value;
      Intrinsics.checkNotNullParameter(text, "p0");
      // Example: "" and "  " give false, while " a " gives true; a null argument throws at the
      // check above.
      return !StringsKt.isBlank(text);
   }

   public NotBlankFunction(int arity, Class owner, String name, String signature, int flags) {
      super(arity, owner, name, signature, flags);
   }
}
