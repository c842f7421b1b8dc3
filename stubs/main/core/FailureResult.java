// Stand-in for kotlin.Result.Failure (final in the stdlib) under an invented name: the failure value
// support.SupportUtils.toFailure builds.
package core;

public final class FailureResult {
    public final Throwable exception;

    public FailureResult(Throwable exception) {
        this.exception = exception;
    }
}
