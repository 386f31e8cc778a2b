package expo.modules.stepcounter

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import java.io.PrintWriter
import java.io.StringWriter

/**
 * A tiny crash snapshot: a default uncaught-exception handler that
 * synchronously writes the throwing thread's stack trace to
 * SharedPreferences, so the next launch can show why the app died.
 *
 * Best effort by design: the handler only runs for exceptions the JVM still
 * unwinds. Native crashes and ANRs do not reach it — those are what
 * [lastAbnormalExit] (API 30+ ApplicationExitInfo) covers.
 */
object CrashRecorder {
  private const val PREFS = "soldelio.crash"
  private const val KEY_PENDING = "pending"

  @Volatile
  private var installed = false

  fun install(context: Context) {
    // The flag stops a second install from wrapping this handler around itself, which would record
    // twice. The check-then-set is not atomic.
    if (installed) return
    installed = true
    val appContext = context.applicationContext
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
      try {
        // The trace is rendered into memory first, so a failing write still leaves the previous
        // handler to run.
        val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()
        appContext
          .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit()
          .putString(KEY_PENDING, "thread=${thread.name}\n${trace.take(12_000)}")
          .commit() // synchronous — the process is about to die
      } catch (ignored: Throwable) {
        // Never let the crash recorder itself crash the crashing thread.
      }
      // Chaining to the previous handler keeps the platform's normal crash handling; without it
      // the process might not terminate.
      previous?.uncaughtException(thread, throwable)
    }
  }

  /**
   * Whatever crash the previous session left behind: a captured uncaught
   * exception first, else the last abnormal termination the OS observed
   * (ApplicationExitInfo, API 30+). Consumes either — each is surfaced once.
   */
  fun takePending(context: Context): String? {
    val appContext = context.applicationContext
    val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val captured = prefs.getString(KEY_PENDING, null)
    if (captured != null) {
      // Removed before returning so the same crash is reported once; apply is asynchronous, which
      // is fine outside a dying process.
      prefs.edit().remove(KEY_PENDING).apply()
      return captured
    }
    return lastAbnormalExit(context, prefs)
  }

  private fun lastAbnormalExit(context: Context, prefs: SharedPreferences): String? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
    return try {
      val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
      // Asks only for the newest exit record; older abnormal exits behind a normal one are never
      // reported.
      val exit = manager.getHistoricalProcessExitReasons(context.packageName, 0, 1).firstOrNull() ?: return null
      // Only abnormal terminations are worth reporting — crashes, native
      // crashes, ANRs and initialization failures.
      val abnormal =
        when (exit.reason) {
          ApplicationExitInfo.REASON_CRASH,
          ApplicationExitInfo.REASON_CRASH_NATIVE,
          ApplicationExitInfo.REASON_ANR,
          ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> true
          else -> false
        }
      // Surface each exit once.
      val lastSeen = prefs.getLong("lastExitTimestamp", 0)
      // The timestamp is stored even for normal exits, so a later launch does not re-examine the
      // same record.
      if (exit.timestamp <= lastSeen) return null
      prefs.edit().putLong("lastExitTimestamp", exit.timestamp).apply()
      if (!abnormal) return null

      val trace =
        try {
          exit.traceInputStream?.use {
            // The stream is closed by use; reading is capped at 8,000 characters after fully
            // reading the text.
            it.bufferedReader().readText().take(8_000) // ANR/native traces can be large
          }
        } catch (ignored: Throwable) {
          null
        }
      "exitReason=${exit.reason} description=${exit.description}\n${trace ?: "(no trace available)"}"
    } catch (ignored: Throwable) {
      null
    }
  }
}
