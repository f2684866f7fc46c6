/*
 * Shows the Flutter UI on the engine that App started and cached, and lets the system choose the
 * screen orientation.
 */
package cn.bravedor.android.bravedor

import android.content.pm.ActivityInfo
import android.os.Bundle
import cn.bravedor.android.bravedor.databinding.ActivityMainBinding
import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity() {
    private var binding: ActivityMainBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * Must equal the cache key used in App.
     */
    override fun getCachedEngineId(): String {
        return "BraveDorFlutter"
    }
}
