// Stand-in for Flutter's FlutterActivity (io.flutter.embedding.android.FlutterActivity), which no
// registry here serves: an Activity whose onCreate builds an engine and hands it to
// configureFlutterEngine, where the app registers its method channels.
package d2;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class b_2 extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
