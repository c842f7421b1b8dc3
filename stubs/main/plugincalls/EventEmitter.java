// Stand-in for Flutter's EventChannel.EventSink.
package plugincalls;

public interface EventEmitter {
    void emit(Object event);
}
