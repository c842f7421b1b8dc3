// Stand-in for an unidentified library fragment merged into ActionHandler (its nullable handler b).
package h3;

public abstract class d_2 {
    public d_2 b;

    public abstract Object e(Object key, Object list);
}
