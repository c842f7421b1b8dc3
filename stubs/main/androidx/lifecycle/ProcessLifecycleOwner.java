// Stand-in for lifecycle-process's ProcessLifecycleOwner, with the fields R8 gave it in the merged build.
package androidx.lifecycle;

public final class ProcessLifecycleOwner {
    public LifecycleRegistry m;
    public int i;
    public int g;
    public boolean j;
    public boolean k;
}
