// Stand-in for Flutter's FlutterActivity and its splash screen (no Dart VM here). onCreate builds
// the engine, lets the activity configure it and shows the splash; onDestroy lets the engine go.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also { configureFlutterEngine(it) }
        provideSplashScreen()?.let { setContentView(it.createSplashView(this, savedInstanceState)) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun provideSplashScreen(): SplashScreen? = null

    override fun onDestroy() {
        super.onDestroy()
        flutterEngine = null
    }
}

interface SplashScreen {
    fun createSplashView(context: Context, savedInstanceState: Bundle?): View?
}

class DrawableSplashScreen(private val drawable: Drawable) : SplashScreen {
    override fun createSplashView(context: Context, savedInstanceState: Bundle?): View =
        View(context).also { it.background = drawable }
}
