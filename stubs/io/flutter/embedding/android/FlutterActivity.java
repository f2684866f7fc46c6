// Stand-in for Flutter's FlutterActivity: an Activity that shows the cached engine named by
// getCachedEngineId(). Nothing is drawn, since no engine runs here.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String engineId = getCachedEngineId();
        flutterEngine = engineId == null ? null : FlutterEngineCache.getInstance().get(engineId);
        if (flutterEngine == null) {
            throw new IllegalStateException("No FlutterEngine is cached under the id '" + engineId + "'");
        }
    }

    public String getCachedEngineId() {
        // This is always null here, so onCreate always throws; Flutter reads the id from the
        // launching intent and, with none, makes its own engine instead of throwing.
        return null;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
