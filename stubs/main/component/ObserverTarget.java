// Stand-in for the observer type of an unidentified lifecycle library fragment.
package component;

public interface ObserverTarget {
}
