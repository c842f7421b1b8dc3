// Compile-only stand-in for OkHttp's ErrorCode, with the one constant the code names.
package o3;

public enum b_2 {
    PROTOCOL_ERROR
}
