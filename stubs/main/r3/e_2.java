// Stand-in for OkHttp's Platform (Platform.get().log).
package r3;

public abstract class e_2 {
    public static e_2 a;

    public abstract void j(String message, int level, Throwable t);
}
