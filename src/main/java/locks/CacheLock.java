package locks;

/**
 * The monitor that guards creation of the AndroidAldaVia singleton (AndroidAldaVia.cache).
 */
public class CacheLock {
}
