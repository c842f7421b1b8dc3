// Stand-in for kotlin.Triple under its shrunk name: fields g, h, j are first, second, third (the code
// builds it from strings only); equality is Triple's.
package A2;

import kotlin.Triple;

public final class h_2 {
    public final String g;
    public final String h;
    public final String j;

    public h_2(String first, String second, String third) {
        g = first;
        h = second;
        j = third;
    }

    private Triple triple() {
        return new Triple(g, h, j);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof h_2 && triple().equals(((h_2) other).triple());
    }

    @Override
    public int hashCode() {
        return triple().hashCode();
    }
}
