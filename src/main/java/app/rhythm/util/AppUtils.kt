package app.rhythm.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Matrix
import android.icu.text.DecimalFormatSymbols
import android.media.ExifInterface
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.BaseBundle
import android.os.Build
import android.provider.MediaStore
import android.text.TextDirectionHeuristic
import android.text.InputType
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.ActionMode
import android.view.View
import android.widget.EdgeEffect
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.datastore.preferences.protobuf.ByteString
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import androidx.recyclerview.widget.RecyclerView

import com.beltevex.mirror_dyeing.rhythm.RhythmAlarmReceiver

import compat.SdkExtensionHelper
import compat.TextViewCompatApi

import engine.FlutterEngine

import errors.UnsupportedInputException

import image.ImageMetadata

import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Calendar
import java.util.regex.Pattern

import jobs.CompletionStates
import jobs.FailedResult

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

import messages.PickRequest
import messages.PlatformException

import migration.DataUpdater
import migration.MigrationBlock

import operation.ResultSink

import org.json.JSONArray
import org.json.JSONObject

import recycler.OrientationHelper

import rhythm.bluetooth.NextEvent
import rhythm.bluetooth.Schedule

import scope.ScopedCoroutine

import sql.Statement

import text.TextLayoutParams

import version.SemanticVersion

import widget.ActionModeCallbackWrapper
import widget.EdgeEffectApi21
import widget.EdgeEffectApi31

/**
 * Base for operations that read named inputs through getArgument and getMethod and report outcomes
 * through the sink returned by getOperationResult. success and error only forward to that sink, so
 * a subclass decides where results go. The companion holds static helpers for text layout, media
 * picking, rhythm alarms, JSON conversion and stream copying.
 */
@Suppress("DEPRECATION")
abstract class AppUtils(@JvmField val type: Int) : ResultSink {

  open fun onActiveChanged(active: Boolean) {}

  /**
   * Forwards value and message unchanged to the sink from getOperationResult.
   */
  override fun error(value: Any?, message: String?) {
    getOperationResult().error(value, message)
  }

  override fun success(value: Any?) {
    getOperationResult().success(value)
  }

  /**
   * Only type 4 gets a custom description: the method name, the "sql" argument and the "arguments"
   * list, joined by spaces. For example "execute SELECT * FROM t WHERE id=? [5]". A missing sql
   * prints "null", and a non-String sql makes the cast throw.
   */
  override fun toString(): String {
    return when (type) {
      4 -> getMethod() + " " + (getArgument("sql") as String?) + " " + (getArgument("arguments") as List<*>?)
      else -> super.toString()
    }
  }

  /**
   * True only when the "noResult" argument is the Boolean true. An absent or null argument, or any
   * other value, gives false.
   */
  open fun getNoResult(): Boolean = true == getArgument("noResult")

  /**
   * Builds from the same "sql" and "arguments" arguments that toString prints. A non-String sql or
   * a non-List arguments value makes the cast throw ClassCastException.
   */
  open fun getStatement(): Statement =
      Statement(getArgument("sql") as String?, getArgument("arguments") as List<*>?)

  abstract fun isActive(): Boolean

  abstract fun withCallback(name: String, callback: (Any?) -> Any?): AppUtils

  abstract fun setActive(active: Boolean)

  @Throws(IOException::class)
  abstract fun writeBytes(bytes: ByteArray, offset: Int, length: Int)

  abstract fun getValue(): Any?

  @Throws(InvalidProtocolBufferException::class)
  abstract fun decodeUtf8(bytes: ByteArray, offset: Int, length: Int): String

  abstract fun encodeUtf8(text: String, bytes: ByteArray, offset: Int, length: Int): Int

  abstract fun getArgument(key: String): Any?

  abstract fun getMethod(): String

  abstract fun getOperationResult(): ResultSink

  companion object {
    @JvmField var timestamp: Long = 0L

    @JvmField var traceTagMethod: Method? = null

    @JvmField var traceBeginMethod: Method? = null

    @JvmField var traceEndMethod: Method? = null

    /**
     * Looks for an activity that handles the PICK_IMAGES action, is in the default category and
     * belongs to a system app. A null result means no such handler exists, so callers can tell
     * whether a system photo picker is present.
     */
    @JvmStatic
    fun resolvePickImagesActivity(context: Context): ResolveInfo? {
      return context.packageManager
          .resolveActivity(
              Intent("androidx.activity.result.contract.action.PICK_IMAGES"),
              PackageManager.MATCH_DEFAULT_ONLY or PackageManager.MATCH_SYSTEM_ONLY
          )
    }

    /**
     * Builds text measuring parameters for a TextView. From API 28 the platform values come from
     * TextViewCompatApi. Below that, this method assembles a copy of the paint, the break
     * strategy, the hyphenation frequency and a text direction heuristic.
     */
    @JvmStatic
    fun getTextMetricsParams(textView: TextView): TextLayoutParams {
      val sdk = Build.VERSION.SDK_INT
      if (sdk >= Build.VERSION_CODES.P) {
        return TextLayoutParams(TextViewCompatApi.getTextMetricsParams(textView))
      }
      // The paint is copied, so later changes to the view's paint don't alter the returned params.
      val paint = TextPaint(textView.paint)
      var heuristic: TextDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR
      val breakStrategy = textView.breakStrategy
      val hyphenationFrequency = textView.hyphenationFrequency
      // Password fields always get the LTR heuristic, whatever text direction the view sets.
      if (textView.transformationMethod is PasswordTransformationMethod) {
        heuristic = TextDirectionHeuristics.LTR
      } else if (sdk >= Build.VERSION_CODES.P &&
          (textView.inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) {
        val directionality = Character.getDirectionality(
            TextViewCompatApi.getDigitStrings(DecimalFormatSymbols.getInstance(textView.textLocale))[0]
                .codePointAt(0)
        )
        heuristic = if (directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT &&
            directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
          TextDirectionHeuristics.LTR
        } else {
          TextDirectionHeuristics.RTL
        }
      } else {
        // A right-to-left layout direction only changes the default heuristic.
        val rtl = textView.layoutDirection == View.LAYOUT_DIRECTION_RTL
        // Maps each View text direction constant to its heuristic. An unrecognised value switches
        // to FIRSTSTRONG_RTL only when the layout direction is right-to-left, and otherwise keeps
        // FIRSTSTRONG_LTR.
        when (textView.textDirection) {
          View.TEXT_DIRECTION_ANY_RTL -> heuristic = TextDirectionHeuristics.ANYRTL_LTR
          View.TEXT_DIRECTION_LTR -> heuristic = TextDirectionHeuristics.LTR
          View.TEXT_DIRECTION_RTL -> heuristic = TextDirectionHeuristics.RTL
          View.TEXT_DIRECTION_LOCALE -> heuristic = TextDirectionHeuristics.LOCALE
          // FIRST_STRONG_LTR keeps the FIRSTSTRONG_LTR default.
          View.TEXT_DIRECTION_FIRST_STRONG_LTR -> {}
          View.TEXT_DIRECTION_FIRST_STRONG_RTL -> heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL
          else -> if (rtl) heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL
        }
      }
      return TextLayoutParams(paint, heuristic, breakStrategy, hyphenationFrequency)
    }

    @JvmStatic
    fun getPickMimeType(input: PickVisualMedia.VisualMediaType): String? {
      if (input is PickVisualMedia.ImageOnly) return "image/*"
      if (input is PickVisualMedia.VideoOnly) return "video/*"
      // ImageAndVideo returns null, meaning no MIME filter.
      if (input !is PickVisualMedia.ImageAndVideo) throw UnsupportedInputException()
      return null
    }

    /**
     * Unwraps an InvocationTargetException so the invoked method's own failure surfaces. A
     * RuntimeException cause is rethrown as is, and any other cause is wrapped in a
     * RuntimeException. Every other exception, such as a missing method or denied access, is only
     * logged at verbose level, and the caller carries on.
     */
    @JvmStatic
    fun handleReflectionException(methodName: String, e: Exception) {
      if (e is InvocationTargetException) {
        val cause = e.cause
        if (cause is RuntimeException) throw cause
        throw RuntimeException(cause)
      }
      Log.v("Trace", "Unable to call $methodName via reflection", e)
    }

    /**
     * Reads a boolean flag from the application's manifest meta-data. The result is false when the
     * package lookup fails, when there is no meta-data, or when the key is absent.
     */
    @JvmStatic
    fun isContentSizingEnabled(context: Context): Boolean {
      val applicationContext = context.applicationContext
      val metaData: BaseBundle? = try {
        // Without GET_META_DATA, metaData would be null.
        applicationContext.packageManager
            .getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA).metaData
      } catch (e: PackageManager.NameNotFoundException) {
        Log.e("ContentSizingFlag", "Could not get metadata")
        null
      }
      return metaData?.getBoolean("io.flutter.embedding.android.EnableContentSizing", false) ?: false
    }

    // UTF-8 continuation bytes lie in 0x80..0xBF (-128..-65 as signed bytes).
    @JvmStatic
    fun isNotTrailingByte(b: Byte): Boolean = b > -65

    /**
     * Builds a Calendar for the schedule's time of day on the given date. It clamps out-of-range
     * values instead of letting the calendar roll them over: day 31 in a 30-day month becomes 30,
     * hour 25 becomes 23 and minute -3 becomes 0. Milliseconds are zeroed, so results compare
     * exactly with a stored skip-once time.
     */
    @JvmStatic
    fun scheduleCalendar(schedule: Schedule, year: Int, month: Int, day: Int): Calendar {
      val calendar = Calendar.getInstance()
      // Clearing first means that only the fields set below define the instant, with no leftover
      // part of the current time.
      calendar.clear()
      calendar.set(Calendar.YEAR, year)
      calendar.set(Calendar.MONTH, month)
      // getActualMaximum sees the year and month set just above, so February 2024 allows 29 days
      // and February 2023 allows 28. YEAR and MONTH must therefore be set before DAY_OF_MONTH.
      calendar.set(Calendar.DAY_OF_MONTH, day.coerceIn(1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
      calendar.set(Calendar.HOUR_OF_DAY, schedule.hour.coerceIn(0, 23))
      calendar.set(Calendar.MINUTE, schedule.minute.coerceIn(0, 59))
      calendar.set(Calendar.SECOND, schedule.second.coerceIn(0, 59))
      calendar.set(Calendar.MILLISECOND, 0)
      return calendar
    }

    /**
     * On API 31+ it returns the pull distance that EdgeEffectApi31 reports. On older versions the
     * effect is pulled and the whole delta is reported as consumed.
     */
    @JvmStatic
    fun onEdgePull(edgeEffect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        return EdgeEffectApi31.onPullDistance(edgeEffect, deltaDistance, displacement)
      }
      EdgeEffectApi21.onPull(edgeEffect, deltaDistance, displacement)
      return deltaDistance
    }

    /**
     * Parses "major.minor.patch" with an optional "-suffix", and all three numbers are required.
     * matches() must cover the whole string. "1.2.3-beta" gives (1, 2, 3, "beta") and "1.2.3"
     * gives description "". "1.2", "v1.2.3", null or blank text give null. A number too large for
     * Int makes parseInt throw NumberFormatException.
     */
    @JvmStatic
    fun parseVersion(version: String?): SemanticVersion? {
      if (version != null && !version.isBlank()) {
        val matcher = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?").matcher(version)
        if (matcher.matches()) {
          val major = matcher.group(1)
          if (major != null) {
            val majorValue = Integer.parseInt(major)
            val minor = matcher.group(2)
            if (minor != null) {
              val minorValue = Integer.parseInt(minor)
              val patch = matcher.group(3)
              if (patch != null) {
                val patchValue = Integer.parseInt(patch)
                val description = if (matcher.group(4) != null) matcher.group(4) else ""
                return SemanticVersion(majorValue, minorValue, patchValue, description)
              }
            }
          }
        }
      }
      return null
    }

    /**
     * Every rhythm helper below reads this same preferences file, and the "flutter." prefix is
     * part of each stored key name.
     */
    @JvmStatic
    fun getFlutterPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * Fills width, height and rotation from the first track whose MIME type starts with "image/".
     * metadata stays untouched when no such track exists or when the extractor throws, because the
     * exception is only logged.
     */
    @JvmStatic
    fun readHeifMetadata(metadata: ImageMetadata, extractor: MediaExtractor) {
      try {
        val trackCount = extractor.trackCount
        var rotation = 0
        for (track in 0 until trackCount) {
          val format = extractor.getTrackFormat(track)
          val mime = format.getString(MediaFormat.KEY_MIME)
          if (mime != null && mime.startsWith("image/")) {
            if (format.containsKey(MediaFormat.KEY_ROTATION)) {
              // Rotation stays 0 when the track format has no rotation key.
              rotation = format.getInteger(MediaFormat.KEY_ROTATION)
            }
            // After the conditional swap below, a rotation of 90 or 270 exchanges the source
            // dimensions and any other rotation keeps them. For example, a 4000x3000 source with
            // rotation 90 gives width 3000 and height 4000.
            var width = metadata.sourceHeight
            var height = metadata.sourceWidth
            if (rotation != 90 && rotation != 270) {
              val swap = height
              height = width
              width = swap
            }
            metadata.width = width
            metadata.height = height
            metadata.rotationDegrees = rotation
            // Only the first image track is used, and later tracks are not examined.
            return
          }
        }
      } catch (e: Exception) {
        Log.e("MediaMetadataReader", "Failed to decode HEIF image using MediaExtractor", e)
      }
    }

    /**
     * Calls the registrant's static registerWith through reflection, with a null receiver because
     * the method is static. If the class or method can't be found or invoked, the failure is
     * logged instead of propagating to engine setup.
     */
    @JvmStatic
    fun registerGeneratedPlugins(engine: FlutterEngine) {
      try {
        GeneratedPluginRegistrant::class.java
            .getDeclaredMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, engine)
      } catch (e: Exception) {
        Log.e(
            "GeneratedPluginsRegister",
            "Tried to automatically register plugins with FlutterEngine (" + engine +
                ") but could not find or invoke the GeneratedPluginRegistrant."
        )
        Log.e("GeneratedPluginsRegister", "Received exception while registering", e)
      }
    }

    /**
     * Arms a single alarm for the earliest upcoming schedule across all devices, or cancels the
     * pending alarm when no schedule is left. While the paused preference is true, it returns at
     * once and leaves any alarm that is already armed in place.
     */
    @JvmStatic
    fun scheduleNextAlarm(context: Context) {
      val prefs = getFlutterPreferences(context)
      val isPaused = prefs.getBoolean("flutter.rhythm_bg_paused", false)
      if (isPaused) {
        return
      }

      val next = computeNextAlarm(context)
      if (next == null) {
        cancelAlarm(context)
        return
      }

      val triggerAt = next.triggerAtMillis
      val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

      // Build PendingIntent with extras
      val pendingIntent = createAlarmIntent(context,
                                PendingIntent.FLAG_UPDATE_CURRENT,
                                deviceId = next.deviceId,
                                modeId = next.modeId,
                                triggerAtMillis = triggerAt
                            )

      // Prefer exact alarms when permitted on API 31+, otherwise gracefully fall back to inexact.
      val canExact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        am.canScheduleExactAlarms()
      } else {
        true
      }

      try {
        if (canExact) {
          am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        } else {
          Log.w("RhythmScheduler", "Exact alarm not allowed; falling back to inexact alarm.")
          am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        }
      } catch (se: SecurityException) {
        // Fall back to an inexact alarm.
        Log.e("RhythmScheduler", "Failed to schedule exact alarm (SecurityException), fallback.", se)
        // A failure of this fallback is only logged. The method never throws from scheduling, and
        // in that case no alarm is armed.
        try {
          am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        } catch (t: Throwable) {
          Log.e("RhythmScheduler", "Failed to schedule fallback alarm.", t)
        }
      }
    }

    /**
     * Below API 28 this is approximated with top padding. The top metric is negative, so the
     * padding is height + top: top -20 and height 32 give a padding of 12. When height is not
     * larger than |top|, the padding is left as is. A negative height throws.
     */
    @JvmStatic
    fun setFirstBaselineToTopHeight(textView: TextView, height: Int) {
      if (height < 0) {
        throw IllegalArgumentException()
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        TextViewCompatApi.setFirstBaselineToTopHeight(textView, height)
        return
      }
      val fontMetrics = textView.paint.fontMetricsInt
      // With font padding included, the first line starts at the top metric; without it, the line
      // starts at the ascent.
      val top = if (textView.includeFontPadding) fontMetrics.top else fontMetrics.ascent
      if (height > Math.abs(top)) {
        textView.setPadding(textView.paddingLeft, height + top, textView.paddingRight, textView.paddingBottom)
      }
    }

    /**
     * Mirrors the top-side method at the bottom, on every API level. The bottom metric is
     * positive, so the padding is height - bottom: bottom 6 and height 20 give 14. Heights that
     * are not above |bottom| leave the padding unchanged.
     */
    @JvmStatic
    fun setLastBaselineToBottomHeight(textView: TextView, height: Int) {
      if (height < 0) {
        throw IllegalArgumentException()
      }
      val fontMetrics = textView.paint.fontMetricsInt
      val bottom = if (textView.includeFontPadding) fontMetrics.bottom else fontMetrics.descent
      if (height > Math.abs(bottom)) {
        textView.setPadding(textView.paddingLeft, textView.paddingTop, textView.paddingRight, height - bottom)
      }
    }

    // Runs the block in the current thread and completes the coroutine with its result,
    // unless the block suspends or children are still running.
    @JvmStatic
    fun startUndispatched(
        coroutine: ScopedCoroutine,
        receiver: ScopedCoroutine,
        block: (Any?, Any?) -> Any?
    ): Any? {
      // Any throwable from the block becomes a FailedResult. It then goes through completeOnce
      // like a normal result, instead of escaping before the coroutine has completed.
      val result: Any? = try {
        block(receiver, coroutine)
      } catch (e: Throwable) {
        FailedResult(e, false)
      }
      // A suspended block resumes and completes the coroutine later, so nothing is completed here.
      if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
      val state = coroutine.completeOnce(result)
      if (state === CompletionStates.WAITING_CHILDREN) return COROUTINE_SUSPENDED
      // A failure recorded as the coroutine's final state, whether it came from the block or from
      // elsewhere, is thrown to the caller. Any other state is unboxed and returned.
      if (state is FailedResult) throw state.cause
      return CompletionStates.unbox(state)
    }

    /**
     * True when prefix matches the start of bytes. A null prefix, or a prefix longer than bytes,
     * gives false. An empty prefix gives true.
     */
    @JvmStatic
    fun startsWith(bytes: ByteArray, prefix: ByteArray?): Boolean {
      if (prefix != null && bytes.size >= prefix.size) {
        for (i in prefix.indices) {
          if (bytes[i] != prefix[i]) return false
        }
        return true
      }
      return false
    }

    /**
     * Keeps the first 127 UTF-16 chars. A string of 127 chars or fewer is returned as the same
     * instance.
     */
    @JvmStatic
    fun truncateTo127(s: String): String {
      if (s.length <= 127) return s
      return s.substring(0, 127)
    }

    /**
     * Converts a value into something JSONObject and JSONArray accept. null becomes
     * JSONObject.NULL. Collections and arrays, including primitive arrays read through reflection,
     * become a JSONArray whose elements are converted recursively, and maps become a JSONObject.
     * Boxed primitives and strings pass through. Other java.* types become their toString text,
     * and anything else becomes null.
     */
    @JvmStatic
    fun wrapJson(value: Any?): Any? {
      if (value == null) return JSONObject.NULL
      if (value is JSONArray) return value
      if (value is JSONObject) return value
      if (value == JSONObject.NULL) return value
      try {
        if (value is Collection<*>) {
          val array = JSONArray()
          for (item in value) {
            array.put(wrapJson(item))
          }
          return array
        }
        if (value.javaClass.isArray) {
          val array = JSONArray()
          val length = java.lang.reflect.Array.getLength(value)
          for (i in 0 until length) {
            array.put(wrapJson(java.lang.reflect.Array.get(value, i)))
          }
          return array
        }
        if (value is Map<*, *>) {
          val obj = JSONObject()
          for (entry in value.entries) {
            // Keys must be String or null. Any other key type throws ClassCastException, which is
            // caught below, so the whole map converts to null instead of a partial object.
            obj.put(entry.key as String?, wrapJson(entry.value))
          }
          return obj
        }
        if (value is Boolean || value is Byte || value is Char || value is Double ||
            value is Float || value is Int || value is Long || value is Short) {
          return value
        }
        if (value is String) return value
        // A java.math.BigDecimal, for example, becomes its toString text. An app class that
        // matches none of the cases above falls through to null.
        if (value.javaClass.getPackage().name.startsWith("java.")) {
          return value.toString()
        }
      } catch (e: Exception) {
        // Values that cannot be converted map to null.
      }
      return null
    }

    /**
     * Wraps the callback only on API 26 and 27, and never wraps one that already is an
     * ActionModeCallbackWrapper, so repeated calls don't nest wrappers. A null callback, and any
     * callback on other versions, is returned unchanged.
     */
    @JvmStatic
    fun wrapActionModeCallback(callback: ActionMode.Callback?, textView: TextView): ActionMode.Callback? {
      val sdk = Build.VERSION.SDK_INT
      if (sdk >= Build.VERSION_CODES.O && sdk <= Build.VERSION_CODES.O_MR1 && callback !is ActionModeCallbackWrapper && callback != null) {
        return ActionModeCallbackWrapper(callback, textView)
      }
      return callback
    }

    /**
     * Returns three entries: code, message and details. A PlatformException supplies its code and
     * message, with null details. Any other throwable gives its toString, its simple class name,
     * and its cause plus the full stack trace.
     */
    @JvmStatic
    fun getErrorDetails(exception: Throwable): ArrayList<Any?> {
      val list = ArrayList<Any?>(3)
      if (exception is PlatformException) {
        list.add(exception.code)
        list.add(exception.message)
        list.add(null)
        return list
      }
      list.add(exception.toString())
      list.add(exception.javaClass.simpleName)
      list.add("Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
      return list
    }

    /**
     * Builds the same triple as the non-PlatformException branch of getErrorDetails, for every
     * throwable.
     */
    @JvmStatic
    fun getSimpleErrorDetails(exception: Throwable): ArrayList<Any?> {
      val list = ArrayList<Any?>(3)
      list.add(exception.toString())
      list.add(exception.javaClass.simpleName)
      list.add("Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
      return list
    }

    // Runs the migrations, then every collected clean-up; the first clean-up failure is
    // rethrown with later ones attached as suppressed.
    @JvmStatic
    suspend fun runMigrations(migrations: List<*>, updater: DataUpdater) {
      // The list is handed to MigrationBlock. Whatever clean-ups it holds once updateData returns
      // are run below in list order. If updateData itself throws, none of them run.
      val cleanUps = ArrayList<suspend () -> Unit>()
      updater.updateData(MigrationBlock(migrations, cleanUps, null))
      // Every clean-up runs even after one fails, so a single failure doesn't skip the rest.
      var failure: Throwable? = null
      for (cleanUp in cleanUps) {
        try {
          cleanUp()
        } catch (e: Throwable) {
          if (failure == null) {
            failure = e
          } else {
            failure.addSuppressed(e)
          }
        }
      }
      if (failure != null) {
        throw failure
      }
    }

    /**
     * Builds the one broadcast PendingIntent for RhythmAlarmReceiver that both scheduling and
     * cancelling use. Extras are added only when given. Extras take no part in PendingIntent
     * matching, so cancelAlarm's call without extras still finds the intent that was created with
     * them. FLAG_IMMUTABLE is always added to the caller's flags.
     */
    @JvmStatic
    fun createAlarmIntent(
        context: Context,
        flags: Int,
        deviceId: String? = null,
        modeId: Int? = null,
        triggerAtMillis: Long? = null
    ): PendingIntent {
      val intent = Intent(context, RhythmAlarmReceiver::class.java)
      if (deviceId != null) intent.putExtra("deviceId", deviceId)
      if (modeId != null) intent.putExtra("modeId", modeId)
      if (triggerAtMillis != null) intent.putExtra("triggerAtMillis", triggerAtMillis)

      // The request code is the same on every call. Together with the fixed receiver, this keeps
      // at most one such PendingIntent alive at a time.
      return PendingIntent
          .getBroadcast(
              context,
              8801,
              intent, flags or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * A null bitmap comes back as null. NORMAL and the rotation orientations return the input
     * unchanged, and unknown values are logged and also returned unchanged.
     */
    @JvmStatic
    fun applyExifOrientation(bitmap: Bitmap?, orientation: Int): Bitmap? {
      if (bitmap != null) {
        when (orientation) {
          ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_180,
          ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_270 -> {}
          ExifInterface.ORIENTATION_FLIP_HORIZONTAL, ExifInterface.ORIENTATION_FLIP_VERTICAL,
          ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_TRANSVERSE -> {
            val width = bitmap.width
            val height = bitmap.height
            val matrix = Matrix()
            when (orientation) {
              ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1.0f, 1.0f, width / 2.0f, height / 2.0f)
              ExifInterface.ORIENTATION_TRANSVERSE -> matrix.setScale(-1.0f, 1.0f, width / 2.0f, height / 2.0f)
              ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1.0f, -1.0f, width / 2.0f, height / 2.0f)
              ExifInterface.ORIENTATION_TRANSPOSE -> matrix.setScale(1.0f, -1.0f, width / 2.0f, height / 2.0f)
              else -> return bitmap
            }
            // When createBitmap returns a new bitmap, the source is recycled, so callers must only
            // use the returned bitmap from then on.
            val result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
            if (result != bitmap) {
              bitmap.recycle()
            }
            return result
          }
          else -> {
            Log.e("ImageUtils", "Unknown EXIF orientation: $orientation")
            return bitmap
          }
        }
      }
      return bitmap
    }

    /**
     * With FLAG_NO_CREATE, an existing PendingIntent is returned or none is created; runCatching
     * turns any failure into null as well. Cancelling both the alarm and the PendingIntent means a
     * later FLAG_NO_CREATE lookup finds nothing.
     */
    @JvmStatic
    fun cancelAlarm(context: Context) {
      val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      val pendingIntent = runCatching {
        createAlarmIntent(context, PendingIntent.FLAG_NO_CREATE)
      }.getOrNull()
      if (pendingIntent != null) {
        am.cancel(pendingIntent)
        pendingIntent.cancel()
      }
    }

    /**
     * Rejects NaN and infinities with a message that names the value. Any other float, including
     * -0.0, passes.
     */
    @JvmStatic
    fun checkFinite(name: String, value: Float) {
      if (value.isNaN()) {
        throw IllegalArgumentException("$name must not be NaN")
      }
      if (value.isInfinite()) {
        throw IllegalArgumentException("$name must not be infinite")
      }
    }

    /**
     * Does nothing for null. Runtime exceptions from close still propagate.
     */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
      if (closeable != null) {
        try {
          closeable.close()
        } catch (e: RuntimeException) {
          throw e
        } catch (e: Exception) {
          // Checked exceptions on close are ignored.
        }
      }
    }

    /**
     * Computes the scrollbar thumb extent: the span from the decorated start of startChild to the
     * decorated end of endChild, capped at the layout's inner size. The result is 0 when there are
     * no children or items, or when either child is null. For example, a horizontal layout 1080
     * wide with 16 padding on each side caps the extent at 1080 - 16 - 16 = 1048.
     */
    @JvmStatic
    fun computeScrollExtent(
        state: RecyclerView.State,
        helper: OrientationHelper,
        startChild: View?,
        endChild: View?,
        layoutManager: RecyclerView.LayoutManager,
        smoothScrollbarEnabled: Boolean
    ): Int {
      if (layoutManager.getChildCount() != 0 && state.getItemCount() != 0 && startChild != null && endChild != null) {
        if (!smoothScrollbarEnabled) {
          startChild.layoutParams as RecyclerView.LayoutParams
          throw NullPointerException()
        }
        val extent = helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild)
        val space: Int
        val paddingStart: Int
        when (helper.orientation) {
          RecyclerView.HORIZONTAL -> {
            val manager = helper.layoutManager
            space = manager.width - manager.getPaddingRight()
            paddingStart = manager.getPaddingLeft()
          }
          else -> {
            val manager = helper.layoutManager
            space = manager.height - manager.getPaddingBottom()
            paddingStart = manager.getPaddingTop()
          }
        }
        // space already excludes the end padding, and subtracting paddingStart leaves the inner
        // size.
        return Math.min(space - paddingStart, extent)
      }
      return 0
    }

    /**
     * Returns the item count as the scroll range when the smooth scrollbar is off. The result is 0
     * when there are no children or items, or when either child is null.
     */
    @JvmStatic
    fun computeScrollRange(
        state: RecyclerView.State,
        helper: OrientationHelper,
        startChild: View?,
        endChild: View?,
        layoutManager: RecyclerView.LayoutManager,
        smoothScrollbarEnabled: Boolean
    ): Int {
      if (layoutManager.getChildCount() != 0 && state.getItemCount() != 0 && startChild != null && endChild != null) {
        if (smoothScrollbarEnabled) {
          helper.getDecoratedEnd(endChild)
          helper.getDecoratedStart(startChild)
          startChild.layoutParams as RecyclerView.LayoutParams
          throw NullPointerException()
        }
        return state.getItemCount()
      }
      return 0
    }

    /**
     * An IntArray is widened element by element into a new LongArray. A LongArray is returned as
     * the same array. Any other value, including null, gives null.
     */
    @JvmStatic
    fun toLongArray(value: Serializable?): LongArray? {
      if (value is IntArray) {
        val result = LongArray(value.size)
        for (i in value.indices) {
          result[i] = value[i].toLong()
        }
        return result
      }
      if (value is LongArray) {
        return value
      }
      return null
    }

    /**
     * Copies exactly count bytes in chunks of up to 8192. It throws IOException as soon as any
     * read returns fewer bytes than asked, and the bytes of that short read are not written. A
     * count of zero or less copies nothing.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyBytes(reader: InputStream, writer: OutputStream, count: Int) {
      val buffer = ByteArray(8192)
      var remaining = count
      while (remaining > 0) {
        val toRead = Math.min(remaining, 8192)
        val read = reader.read(buffer, 0, toRead)
        if (read != toRead) {
          throw IOException("Failed to copy the given amount of bytes from the inputstream to the output stream.")
        }
        remaining -= read
        writer.write(buffer, 0, read)
      }
    }

    /**
     * Copies until read returns -1. Neither stream is closed or flushed here.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyStream(input: InputStream, output: OutputStream) {
      val buffer = ByteArray(8192)
      while (true) {
        val read = input.read(buffer)
        if (read == -1) {
          return
        }
        output.write(buffer, 0, read)
      }
    }

    @JvmStatic
    fun describeValue(value: Any, name: String): String = "$name value: $value"

    /**
     * Renders each byte as printable ASCII or as a C-style escape. The quote, apostrophe,
     * backslash and common control characters get two-character escapes, and other bytes from 32
     * to 126 appear as is. Everything else becomes a three-digit octal escape: byte 200 gives
     * "\310", since (200>>6)&3=3, (200>>3)&7=1 and 200&7=0. A negative signed byte gives the same
     * digits, because the masks only keep the low eight bits.
     */
    @JvmStatic
    fun escapeBytes(bytes: ByteString): String {
      val builder = StringBuilder(bytes.size())
      for (i in 0 until bytes.size()) {
        val b = bytes.byteAt(i).toInt()
        when (b) {
          34 -> builder.append("\\\"")
          39 -> builder.append("\\'")
          92 -> builder.append("\\\\")
          7 -> builder.append("\\a")
          8 -> builder.append("\\b")
          9 -> builder.append("\\t")
          10 -> builder.append("\\n")
          11 -> builder.append("\\v")
          12 -> builder.append("\\f")
          13 -> builder.append("\\r")
          else -> {
            if (b >= 32 && b <= 126) {
              builder.append(b.toChar())
            } else {
              // Octal escape
              builder.append('\\')
              builder.append(((b ushr 6 and 3) + 48).toChar())
              builder.append(((b ushr 3 and 7) + 48).toChar())
              builder.append(((b and 7) + 48).toChar())
            }
          }
        }
      }
      return builder.toString()
    }

    /**
     * Below API 31 no pull distance is tracked, so this always reports 0.
     */
    @JvmStatic
    fun getEdgeDistance(edgeEffect: EdgeEffect): Float {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        return EdgeEffectApi31.getDistance(edgeEffect)
      }
      return 0.0f
    }

    /**
     * Returns the smaller of the request's limit and the platform maximum, or the maximum when the
     * limit is null. Before API 33, and unless the device is on R or later with SDK extension 2,
     * there is no platform maximum, so Int.MAX_VALUE is used. A limit of 5 with a maximum of 100
     * gives 5.
     */
    @JvmStatic
    fun getPickImagesLimit(request: PickRequest): Int {
      val limit = request.limit
      val sdk = Build.VERSION.SDK_INT
      val max = if (sdk < Build.VERSION_CODES.TIRAMISU && (sdk < Build.VERSION_CODES.R || SdkExtensionHelper.getExtensionVersion() < 2)) {
        Int.MAX_VALUE
      } else {
        MediaStore.getPickImagesMaxLimit()
      }
      if (limit != null && limit < max) {
        // toIntExact throws ArithmeticException if the limit doesn't fit in an Int.
        return Math.toIntExact(limit)
      }
      return max
    }

    /**
     * Finds the earliest upcoming trigger among the schedules of every stored device id, or null
     * when no schedule qualifies. A trigger equal to the skip-once marker is passed over. Because
     * the comparison is strict, ties keep the first device and schedule found.
     */
    @JvmStatic
    fun computeNextAlarm(context: Context): NextEvent? {
      val prefs = getFlutterPreferences(context)
      // -1 marks the absence of a skip marker; only positive values are treated as a marker below.
      val skipOnce = prefs.getLong("flutter.rhythm_skip_once_at", -1L)
      val now = System.currentTimeMillis()
      // One week in milliseconds: 604,800,000.
      val week = 7L * 24L * 60L * 60L * 1000L
      // A skip-once marker older than a week is removed from preferences, but skipOnce still holds
      // it for this run.
      if (skipOnce > 0L && now - skipOnce > week) {
        getFlutterPreferences(context).edit().remove("flutter.rhythm_skip_once_at").apply()
      }
      // Read as StringSet with legacy fallback to comma-separated string (and JSON array)
      val deviceIds = run {
        val set = try {
          // A value stored as a plain string makes getStringSet throw ClassCastException. That
          // sets set to null and sends parsing down the legacy path; a missing key gives an empty
          // list.
          prefs.getStringSet("flutter.rhythm_device_ids", emptySet()) ?: emptySet()
        } catch (_: ClassCastException) {
          null
        }
        if (set != null) return@run set.toList()

        // Stored as a plain string
        val legacy = prefs.getString("flutter.rhythm_device_ids", null)
        if (legacy == null) return@run emptyList<String>()

        // Try JSON array first
        try {
          val arr = JSONArray(legacy)
          // Blank entries are dropped, so ["a"," ","b"] gives [a, b].
          return@run (0 until arr.length()).mapNotNull { arr.optString(it, null)?.takeIf { s -> s.isNotBlank() } }
        } catch (_: Throwable) {
          // Fallback to comma-separated
          legacy.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        }
      }

      var best: NextEvent? = null

      for (deviceId in deviceIds) {
        val raw = prefs.getString("flutter.device_schedule_$deviceId", null)
        // Missing or unparsable schedule JSON gives that device no schedules, instead of failing
        // the whole computation.
        val arr = try {
          if (raw != null) JSONArray(raw) else null
        } catch (_: Throwable) {
          null
        }

        val schedules = mutableListOf<Schedule>()
        if (arr != null) {
          for (i in 0 until arr.length()) {
            // Entries that aren't objects are skipped. Missing fields default to 00:00:00,
            // "daily", mode 0 and enabled, and dayOfMonth stays null when absent.
            val o = arr.optJSONObject(i) ?: continue
            schedules +=
                Schedule(
                    o.optInt("hour", 0),
                    o.optInt("minute", 0),
                    o.optInt("second", 0),
                    o.optString("repeatType", "daily"),
                    if (o.has("dayOfMonth")) o.optInt("dayOfMonth") else null,
                    o.optInt("modeId", 0),
                    o.optBoolean("enabled", true)
                )
          }
        }
        // Converts a schedule to its next trigger time at or after now, in the default time zone.
        // Disabled schedules, unknown repeat types and monthly schedules without a dayOfMonth give
        // null.
        fun scheduleToMillis(s: Schedule): Long? {
          val cal = Calendar.getInstance().apply { timeInMillis = now }
          val year = cal.get(Calendar.YEAR)
          val month = cal.get(Calendar.MONTH)
          val day = cal.get(Calendar.DAY_OF_MONTH)
          val dayOfMonth = s.dayOfMonth
          return when {
            !s.enabled -> null
            s.repeatType == "daily" -> {
              val calendar = scheduleCalendar(s, year, month, day)
              // At 14:00, a 09:30 schedule has already passed today, so it moves to 09:30
              // tomorrow. A schedule exactly at now still counts as today.
              if (calendar.timeInMillis < now) {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
              }
              calendar.timeInMillis
            }
            s.repeatType == "monthly" && dayOfMonth != null -> {
              val t = scheduleCalendar(s, year, month, dayOfMonth).timeInMillis
              if (t >= now) {
                t
              } else {
                // December plus one is month 12, which the default lenient Calendar resolves to
                // January of the next year. The day is clamped to the target month, so dayOfMonth
                // 31, once past on 31 January, becomes 28 or 29 February.
                scheduleCalendar(s, year, month + 1, dayOfMonth).timeInMillis
              }
            }
            else -> null
          }
        }

        for (s in schedules) {
          val t = scheduleToMillis(s) ?: continue
          // The skip-once marker must equal the trigger time to the millisecond. This can match
          // because scheduleCalendar zeroes the milliseconds.
          if (skipOnce > 0 && t == skipOnce) continue
          if (best == null || t < best!!.triggerAtMillis) {
            best = NextEvent(t, deviceId, s.modeId)
          }
        }
      }

      return best
    }
  }
}
