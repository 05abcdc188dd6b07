/*
 * Robolectric tests, drawn with native graphics so that bitmap pixels are real, for the AppUtils
 * calls that touch Android types. They cover a subclass that forwards results to a ResultSink and
 * reads its SQL arguments, TextView metrics and baselines, photo picker lookup and limits, HEIF
 * metadata and EXIF orientation, edge effect stretch, and scrollbar extent and range through
 * OrientationHelper. The tests share only the application. Each assertion states the numbers a
 * call is expected to give for the inputs built just above it.
 */
package app.rhythm.util

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaExtractor
import android.media.MediaFormat
import android.provider.MediaStore
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EdgeEffect
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import errors.UnsupportedInputException
import image.ImageMetadata
import messages.PickRequest
import operation.ResultSink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import recycler.OrientationHelper

/** AppUtils' operation base and its calls on Android views, pickers, images and lists. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppUtilsWidgetTest {

  /**
   * JUnit makes a fresh test instance for each test, so this is the application Robolectric set up
   * for that test.
   */
  private val app = RuntimeEnvironment.getApplication()

  /** An operation as a caller subclasses AppUtils, answering from its arguments. */
  private class Operation(type: Int, val arguments: Map<String, Any?>, val sink: ResultSink) : AppUtils(type) {
    // These overrides only fill in AppUtils' other members; only getArgument, getMethod and
    // getOperationResult matter to the tests.
    override fun isActive() = true
    override fun withCallback(name: String, callback: (Any?) -> Any?) = this
    override fun setActive(active: Boolean) {}
    override fun writeBytes(bytes: ByteArray, offset: Int, length: Int) {}
    override fun getValue(): Any? = null
    override fun decodeUtf8(bytes: ByteArray, offset: Int, length: Int) = String(bytes, offset, length)
    override fun encodeUtf8(text: String, bytes: ByteArray, offset: Int, length: Int) = 0
    // Reads from the map, so each test sets sql, arguments and noResult directly.
    override fun getArgument(key: String) = arguments[key]
    override fun getMethod() = "execute"
    // success and error on the operation are expected to land in this sink.
    override fun getOperationResult() = sink
  }

  @Test
  fun operationForwardsResultsAndReadsItsArguments() {
    val seen = mutableListOf<String>()
    val sink = object : ResultSink {
      override fun success(value: Any?) { seen += "success $value" }
      override fun error(value: Any?, message: String?) { seen += "error $value $message" }
    }
    // noResult is given here as the string "true", which getNoResult is expected to treat as
    // false; only a Boolean true counts, as the operation built further down shows.
    val op = Operation(4, mapOf("sql" to "SELECT ?", "arguments" to listOf(1), "noResult" to "true"), sink)
    // Both calls are expected to reach the sink directly, in the order they are made.
    op.success(5)
    op.error("E", "failed")
    assertEquals(listOf("success 5", "error E failed"), seen)
    // toString joins the method, the SQL and the arguments list with spaces.
    assertEquals("execute SELECT ? [1]", op.toString())
    // With no sql argument it falls back to the Object form, which is the class name followed by
    // @.
    assertTrue(Operation(0, mapOf(), sink).toString().contains("Operation@"))
    assertEquals(false, op.getNoResult())
    assertEquals(true, Operation(4, mapOf("noResult" to true), sink).getNoResult())
    // getStatement pairs the sql string with the arguments list.
    assertEquals("SELECT ?", op.getStatement().sql)
    assertEquals(listOf(1), op.getStatement().arguments)
  }

  @Test
  fun textLayout() {
    val textView = TextView(app).apply { textSize = 20f; breakStrategy = 1 }
    // The params are expected to carry the view's paint size and its break strategy, 1.
    val params = AppUtils.getTextMetricsParams(textView)
    assertEquals(textView.textSize, params.textPaint.textSize, 0f)
    assertEquals(1, params.breakStrategy)

    // The first-baseline height is set on the view itself.
    AppUtils.setFirstBaselineToTopHeight(textView, 40)
    assertEquals(40, textView.firstBaselineToTopHeight)
    AppUtils.setLastBaselineToBottomHeight(textView, 40)
    // The last-baseline height becomes bottom padding of 40 minus the font's bottom metric, so the
    // last baseline ends 40 pixels above the view's bottom edge.
    assertEquals(40 - textView.paint.fontMetricsInt.bottom, textView.paddingBottom)
    // Negative heights are rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException::class.java) { AppUtils.setFirstBaselineToTopHeight(textView, -1) }
    assertThrows(IllegalArgumentException::class.java) { AppUtils.setLastBaselineToBottomHeight(textView, -1) }

    val callback = object : ActionMode.Callback {
      override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = true
      override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = true
      override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = true
      override fun onDestroyActionMode(mode: ActionMode?) {}
    }
    // The call is expected to return the callback itself here rather than wrapping it.
    assertSame(callback, AppUtils.wrapActionModeCallback(callback, textView))
  }

  @Test
  fun photoPicker() {
    // With nothing registered for the pick-images action, no activity resolves.
    assertNull(AppUtils.resolvePickImagesActivity(app))
    // The candidate activity belongs to an application flagged FLAG_SYSTEM.
    val picker = ResolveInfo().apply {
      activityInfo = ActivityInfo().apply {
        packageName = "com.android.photopicker"; name = "PhotoPickerActivity"
        applicationInfo = ApplicationInfo().apply { flags = ApplicationInfo.FLAG_SYSTEM }
      }
    }
    // Registering it for the androidx PICK_IMAGES action lets the next lookup find it.
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent("androidx.activity.result.contract.action.PICK_IMAGES"), picker)
    assertEquals("PhotoPickerActivity", AppUtils.resolvePickImagesActivity(app)!!.activityInfo.name)

    // Image-only and video-only map to wildcard MIME types, image-and-video maps to null, and a
    // single concrete type throws UnsupportedInputException.
    assertEquals("image/*", AppUtils.getPickMimeType(PickVisualMedia.ImageOnly))
    assertEquals("video/*", AppUtils.getPickMimeType(PickVisualMedia.VideoOnly))
    assertNull(AppUtils.getPickMimeType(PickVisualMedia.ImageAndVideo))
    assertThrows(UnsupportedInputException::class.java) {
      AppUtils.getPickMimeType(PickVisualMedia.SingleMimeType("image/png"))
    }

    // The platform's limit for a multi-pick.
    val max = MediaStore.getPickImagesMaxLimit()
    // A limit under the maximum is kept, one above it is clamped to the maximum, and null means
    // the maximum.
    assertEquals(3, AppUtils.getPickImagesLimit(PickRequest(3)))
    assertEquals(max, AppUtils.getPickImagesLimit(PickRequest(max + 1L)))
    assertEquals(max, AppUtils.getPickImagesLimit(PickRequest(null)))
  }

  @Test
  fun imageMetadata() {
    // The extractor's tracks are faked for this data source: first an audio track, then a HEIC
    // image track rotated 90 degrees.
    val source = DataSource.toDataSource("photo.heic")
    ShadowMediaExtractor.addTrack(source, MediaFormat().apply { setString("mime", "audio/mp4a-latm") }, ByteArray(0))
    ShadowMediaExtractor.addTrack(source, MediaFormat().apply { setString("mime", "image/vnd.android.heic"); setInteger("rotation-degrees", 90) }, ByteArray(0))
    val extractor = MediaExtractor().apply { setDataSource("photo.heic") }
    val metadata = ImageMetadata(4000, 3000)
    // readHeifMetadata is expected to pass over the audio track, read the image track's rotation,
    // and turn the 4000 by 3000 source into 3000 by 4000 because of the 90-degree turn.
    AppUtils.readHeifMetadata(metadata, extractor)
    assertEquals(listOf(3000, 4000, 90), listOf(metadata.width, metadata.height, metadata.rotationDegrees))

    // Two pixels, red then blue, so a horizontal flip shows up as blue at x 0.
    val bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, Color.RED); setPixel(1, 0, Color.BLUE) }
    // EXIF orientation 2 is a horizontal mirror; the result is a new bitmap, and the source is
    // recycled.
    val flipped = AppUtils.applyExifOrientation(bitmap, 2)!!
    assertEquals(Color.BLUE, flipped.getPixel(0, 0))
    assertTrue(bitmap.isRecycled)
    val kept = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888)
    // For 6 and for 9 the same bitmap comes back untouched; 9, which lies outside the EXIF range 1
    // to 8, also logs exactly one message under the ImageUtils tag.
    assertSame(kept, AppUtils.applyExifOrientation(kept, 6))
    assertSame(kept, AppUtils.applyExifOrientation(kept, 9))
    assertEquals("Unknown EXIF orientation: 9", ShadowLog.getLogsForTag("ImageUtils").single().msg)
  }

  @Test
  fun edgeEffectPullHandsOnToTheStretch() {
    // Robolectric turns edge effects off, so this one reports a stretch of its own.
    val edge = object : EdgeEffect(app) {
      // Halving the pull makes the consumed distance differ from the raw delta.
      override fun onPullDistance(deltaDistance: Float, displacement: Float) = deltaDistance / 2
      override fun getDistance() = 0.25f
    }
    // onEdgePull is expected to return what onPullDistance reports, 0.2 / 2 = 0.1, and
    // getEdgeDistance to return the override's 0.25.
    assertEquals(0.1f, AppUtils.onEdgePull(edge, 0.2f, 0.5f), 0f)
    assertEquals(0.25f, AppUtils.getEdgeDistance(edge), 0f)
  }

  @Test
  fun scrollbarExtentAndRange() {
    // The list has 20 pixels of padding on the left and on the right.
    val list = RecyclerView(app).apply { setPadding(20, 0, 20, 0) }
    list.layoutManager = object : LinearLayoutManager(app, HORIZONTAL, false) {
      // Both overrides go through AppUtils with a horizontal OrientationHelper, since 0 is
      // RecyclerView.HORIZONTAL, and with the first and last laid-out children; the last argument
      // is true for the extent and false for the range.
      override fun computeHorizontalScrollExtent(state: RecyclerView.State) =
        AppUtils.computeScrollExtent(state, OrientationHelper(this, 0), getChildAt(0), getChildAt(childCount - 1), this, true)

      override fun computeHorizontalScrollRange(state: RecyclerView.State) =
        AppUtils.computeScrollRange(state, OrientationHelper(this, 0), getChildAt(0), getChildAt(childCount - 1), this, false)
    }
    // getItemCount reads items, so changing it and then notifying changes what the next layout
    // sees.
    var items = 10
    list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      override fun getItemCount() = items
      override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
      // Every item is 600 by 100, so two items, spanning 1200 pixels, over-fill the space inside
      // the padding.
      override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(View(parent.context).apply { layoutParams = RecyclerView.LayoutParams(600, 100) }) {}
    }
    fun layOut() {
      // The list is measured exactly at 1080 by 100 and laid out in that box, as a parent would do
      // it.
      list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
      list.layout(0, 0, 1080, 100)
    }
    layOut()
    // 1040 is the width inside the padding, 1080 - 20 - 20, which the two laid-out items more than
    // fill.
    assertEquals(1040, list.computeHorizontalScrollExtent())
    // The range comes out as 10, the item count, rather than a pixel length.
    assertEquals(10, list.computeHorizontalScrollRange())

    items = 0
    list.adapter!!.notifyDataSetChanged()
    layOut()
    // With no items there are no children, so both values come out 0.
    assertEquals(0, list.computeHorizontalScrollExtent())
    assertEquals(0, list.computeHorizontalScrollRange())
  }
}
