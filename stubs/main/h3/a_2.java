// Stand-in for an unidentified library fragment merged into ActionHandler (its key h.d).
package h3;

public final class a_2 {
    public a_2 h;
    public Object d;
}
