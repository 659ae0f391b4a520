// Stand-in for Flutter's FlutterApplication (no Dart VM here): a plain Application.
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()
