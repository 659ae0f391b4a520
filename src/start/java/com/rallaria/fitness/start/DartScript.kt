/*
 * Drives MainActivity inside Robolectric from text lines. Each step acts on the activity, the
 * engine's DartExecutor or the casting SDK, then drains the main looper and prints every activity
 * the app started. Messages the app sends towards Dart arrive through the DartExecutor.dart hook
 * set in init, and replies arrive through dispatch. Most steps need an earlier launch, because
 * they dereference controller.
 */
package com.rallaria.fitness.start

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.hpplay.sdk.source.api.LelinkSourceSDK
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo
import com.rallaria.fitness.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays the Dart side and the user's part, one script line a step (see README), and prints what
 * the app answers: replies, routes, events and the screens that it opens.
 */
class DartScript(private val out: (String) -> Unit = ::println) {
    /**
     * serializeNulls keeps null fields in the printed JSON, and LONG_OR_DOUBLE parses whole
     * numbers as Long, so an argument 2 reaches the app as 2 and not 2.0.
     */
    private val gson = GsonBuilder().serializeNulls().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Channels named by listen steps; only events on these are printed.
     */
    private val listening = HashSet<String>()
    private var controller: ActivityController<MainActivity>? = null
    /**
     * The last activity the app started, which back runs as the screen that returns a result.
     */
    private var lastOpened: Intent? = null
    val activity: MainActivity get() = controller!!.get()

    init {
        // Navigation calls print their route argument, messages on listened channels print as
        // JSON, and anything else is dropped.
        DartExecutor.dart = { channel, message ->
            when (channel) {
                "flutter/navigation" -> out("route ${(message as MethodCall).arguments}")
                in listening -> out("event $channel ${gson.toJson(message)}")
            }
        }
    }

    /**
     * Blank lines and lines starting with # are skipped; the rest run in order.
     */
    fun run(lines: List<String>) = lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach(::step)

    fun step(line: String) {
        val rest = line.substringAfter(' ', "")
        // For example, "call ch m {\"a\": 1}" splits into channel, method and JSON argument; the
        // argument may hold spaces because the split stops at three parts.
        when (line.substringBefore(' ')) {
            "launch" -> launch(rest.substringBefore(' '), rest.substringAfter(' ', "").ifEmpty { null })
            "call" -> rest.split(' ', limit = 3).let { call(it[0], it[1], it.getOrNull(2)) }
            "listen" -> {
                // Added before the listen call is sent, so events sent while it is handled are
                // already printed; its reply is ignored.
                listening += rest
                dispatch(rest, MethodCall("listen", null)) {}
            }
            "intent" -> controller!!.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest))).resume()
            "back" -> back()
            "resume" -> controller!!.pause().resume()
            "finish" -> controller!!.pause().stop().destroy()
            "start" -> {
                @Suppress("UNCHECKED_CAST")
                val other = Robolectric.buildActivity(Class.forName(rest) as Class<Activity>).setup().get()
                // Reports activities that finish themselves during setup.
                if (other.isFinishing) out("finished $rest")
            }
            "receiver" -> LelinkSourceSDK.getInstance().addReceiver(LelinkServiceInfo(rest.substringBefore(' '), rest.substringAfter(' ')))
            "cast" -> rest.split(' ').let { LelinkSourceSDK.getInstance().report(it[0], it.drop(1)) }
            else -> throw IllegalArgumentException("unknown step: $line")
        }
        // Posted work runs first, so activities started from it are caught; the sequence ends when
        // nextStartedActivity gives null.
        idle()
        generateSequence { shadowOf(app).nextStartedActivity }.forEach {
            lastOpened = it
            out("opened ${it.toUri(Intent.URI_INTENT_SCHEME)}")
        }
    }

    private fun launch(url: String, joyrunInfo: String?) {
        val intent = Intent(app, MainActivity::class.java)
        // "-" or an empty url launches without action or data; any other url becomes ACTION_VIEW
        // data.
        if (url.isNotEmpty() && url != "-") intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(url)
        joyrunInfo?.let { intent.putExtra("joyrun_info", it) }
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun call(channel: String, method: String, argument: String?) {
        // Set by the reply lambda, which may run later, from the main looper.
        var replied = false
        dispatch(channel, MethodCall(method, argument?.let { gson.fromJson(it, Any::class.java) })) { reply ->
            replied = true
            // A null reply means no handler; a one-item list is a success value; a longer list is
            // printed as error code and message.
            val answer = when {
                reply == null -> "not implemented"
                (reply as List<*>).size == 1 -> gson.toJson(reply[0])
                else -> "error ${reply[0]} ${reply[1]}"
            }
            out("$channel $method -> $answer")
        }
        // Keeps draining the main looper for up to three seconds, so replies posted from other
        // threads, such as a blocking upload, are caught.
        idle(3000) { replied }
        // A call left pending, such as identity auth waiting for its return link, prints no reply.
        if (!replied) out("$channel $method -> no reply")
    }

    private fun dispatch(channel: String, call: MethodCall, reply: (Any?) -> Unit) {
        // A false return is treated as no handler on the channel and reported as not implemented.
        if (!activity.flutterEngine!!.dartExecutor.dispatch(channel, call, reply)) reply(null)
    }

    /** The screen opened last runs and returns its result; MainActivity gets it and resumes. */
    private fun back() {
        val opened = checkNotNull(lastOpened) { "no screen was opened" }
        // Read before pausing to get the request code of a pending startActivityForResult; null
        // when the screen was started without one.
        val forResult = shadowOf(activity).nextStartedActivityForResult
        controller!!.pause().stop()
        // Without a component in the opened intent, the result stays RESULT_CANCELED with no data.
        var result: Pair<Int, Intent?> = Activity.RESULT_CANCELED to null
        opened.component?.let {
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(it.className) as Class<Activity>, opened).setup().get()
            result = shadowOf(screen).resultCode to shadowOf(screen).resultIntent
        }
        // Restart and start first, then the result, then resume, which is the order Android uses
        // when returning to a stopped activity.
        controller!!.restart()
        forResult?.let { shadowOf(activity).callOnActivityResult(it.requestCode, result.first, result.second) }
        controller!!.resume()
    }

    /** Runs what is posted to the main thread, until `done` or for at most `millis`. */
    private fun idle(millis: Long = 0, done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            // With millis 0 and the default done, this drains once and returns; otherwise it
            // sleeps between passes so work from other threads can post.
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() >= end) return
            Thread.sleep(10)
        }
    }
}
