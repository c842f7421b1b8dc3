// Stand-in for an unidentified library fragment merged into ActionHandler (its list source).
package h3;

public interface k_2 {
    Object a();
}
