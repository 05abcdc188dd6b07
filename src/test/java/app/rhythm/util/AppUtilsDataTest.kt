/*
 * Robolectric tests that pin down AppUtils' static helpers by their results. They cover Flutter
 * manifest metadata and preferences, errors and values turned into lists and JSON, version
 * parsing, copying and inspecting bytes, starting a block on a ScopedCoroutine, and running
 * DataStore migrations through MigrationBlock. Each test builds its own inputs, so the tests share
 * nothing beyond the Robolectric application. The migration test drives MigrationBlock through a
 * small DataUpdater over an Int, which lets the order of the migrate and cleanUp calls be read
 * from one shared log.
 */
package app.rhythm.util

import android.os.Bundle
import androidx.datastore.core.DataMigration
import androidx.datastore.preferences.protobuf.ByteString
import jobs.CompletionStates
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import messages.PlatformException
import migration.DataUpdater
import migration.MigrationBlock
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import scope.ScopedCoroutine
import version.SemanticVersion
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.Date
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** AppUtils' Flutter glue, versions, bytes and streams, coroutine start and DataStore migrations. */
@RunWith(RobolectricTestRunner::class)
class AppUtilsDataTest {

  @Test
  fun flutterGlue() {
    val app = RuntimeEnvironment.getApplication()
    // Without the manifest flag the answer is false; the next line sets the meta-data on the
    // shadowed package info, so the same call then answers true.
    assertFalse(AppUtils.isContentSizingEnabled(app))
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
      Bundle().apply { putBoolean("io.flutter.embedding.android.EnableContentSizing", true) }
    assertTrue(AppUtils.isContentSizingEnabled(app))
    // assertSame expects the very instance that getSharedPreferences caches for that name in
    // private mode, 0.
    assertSame(app.getSharedPreferences("FlutterSharedPreferences", 0), AppUtils.getFlutterPreferences(app))

    // A PlatformException keeps its own code and message, and its third item is null.
    assertEquals(listOf("E1", "boom", null), AppUtils.getErrorDetails(PlatformException("E1", "boom")))
    val failure = IllegalStateException("bad", IOException("io"))
    // Any other throwable becomes its toString, its simple class name, and a third string that
    // starts with the cause followed by the stack trace.
    val details = AppUtils.getErrorDetails(failure)
    assertEquals(listOf("java.lang.IllegalStateException: bad", "IllegalStateException"), details.take(2))
    assertTrue((details[2] as String).startsWith("Cause: java.io.IOException: io, Stacktrace: java.lang.IllegalStateException: bad"))
    // getSimpleErrorDetails is expected to give the same three items for a throwable that is not a
    // PlatformException.
    assertEquals(details, AppUtils.getSimpleErrorDetails(failure))

    // wrapJson maps null to JSONObject.NULL, nests lists, primitive arrays and string-keyed maps,
    // and turns a Date into its toString.
    assertEquals(JSONObject.NULL, AppUtils.wrapJson(null))
    assertEquals("""[1,"a",[true],{"k":2.5}]""", AppUtils.wrapJson(listOf(1, "a", booleanArrayOf(true), mapOf("k" to 2.5))).toString())
    assertEquals(Date(0).toString(), AppUtils.wrapJson(Date(0)))
    // A map with a non-string key, or an arbitrary object such as a data class, gives null instead
    // of a JSON value.
    assertNull(AppUtils.wrapJson(mapOf(1 to "a")))
    assertNull(AppUtils.wrapJson(SemanticVersion(1, 2, 3, "")))
    val array = JSONArray()
    // A value that is already JSON comes back as the same instance.
    assertSame(array, AppUtils.wrapJson(array))

    val runtime = IllegalStateException("inner")
    // An unchecked cause inside InvocationTargetException is rethrown as it is.
    assertSame(runtime, assertThrows(IllegalStateException::class.java) {
      AppUtils.handleReflectionException("m", InvocationTargetException(runtime))
    })
    val checked = IOException("inner")
    // A checked cause is wrapped in a RuntimeException whose cause is that same exception.
    assertSame(checked, assertThrows(RuntimeException::class.java) {
      AppUtils.handleReflectionException("m", InvocationTargetException(checked))
    }.cause)
    // Any other reflection failure, here NoSuchMethodException, is expected to return without
    // throwing.
    AppUtils.handleReflectionException("m", NoSuchMethodException("m"))
  }

  @Test
  fun parseVersion() {
    // The part after the hyphen becomes the description, so "10.2.3-rc1" gives 10, 2, 3 and "rc1".
    assertEquals(SemanticVersion(10, 2, 3, "rc1"), AppUtils.parseVersion("10.2.3-rc1"))
    // Without a suffix the description is empty.
    assertEquals(SemanticVersion(1, 2, 3, ""), AppUtils.parseVersion("1.2.3"))
    // Fewer than three numbers, or blank input, give null.
    assertNull(AppUtils.parseVersion("1.2"))
    assertNull(AppUtils.parseVersion(" "))
  }

  @Test
  fun bytesAndStreams() {
    // The values run 0, 1, 2 and so on, wrapping at 256, so the copy compares equal only if every
    // byte is kept in order.
    val data = ByteArray(20000) { it.toByte() }
    val out = ByteArrayOutputStream()
    // copyBytes copies exactly the count it is given.
    AppUtils.copyBytes(ByteArrayInputStream(data), out, 20000)
    assertArrayEquals(data, out.toByteArray())
    // Asking for 200 bytes from a 100-byte stream throws IOException instead of copying fewer.
    assertThrows(IOException::class.java) { AppUtils.copyBytes(ByteArrayInputStream(ByteArray(100)), ByteArrayOutputStream(), 200) }
    val streamed = ByteArrayOutputStream()
    // copyStream copies to the end of the stream without a count.
    AppUtils.copyStream(ByteArrayInputStream(data), streamed)
    assertArrayEquals(data, streamed.toByteArray())

    // closeQuietly accepts null and swallows an IOException from close, but lets an unchecked
    // exception through.
    AppUtils.closeQuietly(null)
    AppUtils.closeQuietly(Closeable { throw IOException("ignored") })
    assertThrows(IllegalStateException::class.java) { AppUtils.closeQuietly(Closeable { throw IllegalStateException() }) }

    // startsWith is true only when the second array is a prefix of the first; a longer array or
    // null gives false.
    assertTrue(AppUtils.startsWith(byteArrayOf(1, 2, 3), byteArrayOf(1, 2)))
    assertFalse(AppUtils.startsWith(byteArrayOf(1, 2), byteArrayOf(1, 3)))
    assertFalse(AppUtils.startsWith(byteArrayOf(1), byteArrayOf(1, 2)))
    assertFalse(AppUtils.startsWith(byteArrayOf(1), null))
    // 0x80 has the UTF-8 continuation pattern 10xxxxxx, so it counts as trailing, while 0xC3
    // starts a two-byte sequence.
    assertFalse(AppUtils.isNotTrailingByte(0x80.toByte()))
    assertTrue(AppUtils.isNotTrailingByte(0xC3.toByte()))

    // The quote gets a backslash, newline becomes backslash n, and the control byte 31 becomes
    // three-digit octal, 037, since 3 times 8 plus 7 is 31.
    assertEquals("a\\\"\\n\\037", AppUtils.escapeBytes(ByteString.copyFrom(byteArrayOf('a'.code.toByte(), '"'.code.toByte(), 10, 31))))
    // A 200-character string is cut to 127 characters.
    assertEquals(127, AppUtils.truncateTo127("x".repeat(200)).length)
    // An IntArray is widened element by element, a LongArray comes back as the same instance, and
    // any other value gives null.
    assertArrayEquals(longArrayOf(1, 2), AppUtils.toLongArray(intArrayOf(1, 2)))
    val longs = longArrayOf(3)
    assertSame(longs, AppUtils.toLongArray(longs))
    assertNull(AppUtils.toLongArray("3"))
    // describeValue puts the label first, then "value:", then the value.
    assertEquals("size value: 3", AppUtils.describeValue(3, "size"))
    // checkFinite names the argument in its message and tells NaN apart from infinity.
    assertEquals("x must not be NaN", assertThrows(IllegalArgumentException::class.java) { AppUtils.checkFinite("x", Float.NaN) }.message)
    assertEquals("x must not be infinite", assertThrows(IllegalArgumentException::class.java) { AppUtils.checkFinite("x", Float.POSITIVE_INFINITY) }.message)
  }

  @Test
  fun startUndispatched() {
    // The same ScopedCoroutine serves as both arguments; with no children, the block's 5 is
    // returned at once.
    val done = ScopedCoroutine()
    assertEquals(5, AppUtils.startUndispatched(done, done) { _, _ -> 5 })
    // That run already completed the scope, so a second completeOnce fails its check.
    assertThrows(IllegalStateException::class.java) { done.completeOnce(6) }

    val marker = ScopedCoroutine()
    // completeOnce boxes a result that is the marker, and startUndispatched is expected to unbox
    // it, so the caller gets the marker back instead of taking it as a wait.
    assertSame(CompletionStates.WAITING_CHILDREN, AppUtils.startUndispatched(marker, marker) { _, _ -> CompletionStates.WAITING_CHILDREN })

    val failure = IllegalStateException("block failed")
    val failing = ScopedCoroutine()
    // An exception thrown by the block reaches the caller as the same instance.
    assertSame(failure, assertThrows(IllegalStateException::class.java) {
      AppUtils.startUndispatched(failing, failing) { _, _ -> throw failure }
    })

    val suspending = ScopedCoroutine()
    // A block that returns COROUTINE_SUSPENDED is passed on as suspended.
    assertSame(COROUTINE_SUSPENDED, AppUtils.startUndispatched(suspending, suspending) { _, _ -> COROUTINE_SUSPENDED })

    val parent = ScopedCoroutine()
    val gate = CompletableDeferred<Unit>()
    // Unconfined runs the child until it suspends on gate.await(), so the scope still has a
    // running child when the block finishes.
    parent.launch(Dispatchers.Unconfined) { gate.await() }
    // With that child running, completeOnce answers WAITING_CHILDREN, which is expected to come
    // out as COROUTINE_SUSPENDED even though the block returned 7.
    assertSame(COROUTINE_SUSPENDED, AppUtils.startUndispatched(parent, parent) { _, _ -> 7 })
    // This releases the child so that the scope can finish.
    gate.complete(Unit)
  }

  /**
   * A DataMigration over Int whose shouldMigrate is fixed by wanted; migrate and cleanUp write
   * their name to the shared log, and cleanUp throws IOException when the name starts with
   * "failing".
   */
  private class Migration(val wanted: Boolean, val step: (Int) -> Int, val log: MutableList<String>, val name: String) : DataMigration<Int> {
    override suspend fun shouldMigrate(currentData: Int) = wanted
    override suspend fun migrate(currentData: Int) = step(currentData).also { log += "migrate $name" }
    override suspend fun cleanUp() {
      log += "cleanUp $name"
      if (name.startsWith("failing")) throw IOException(name)
    }
  }

  /**
   * Holds an Int, applies the MigrationBlock to it and keeps whatever the block returns.
   */
  private class Store(var data: Int) : DataUpdater {
    override suspend fun updateData(block: MigrationBlock) = (block(data) as Int).also { data = it }
  }

  @Test
  fun runMigrations() = runBlocking {
    val log = mutableListOf<String>()
    val store = Store(1)
    // Starting from 1, a adds 1 to give 2, b is skipped because it declines, and c multiplies by
    // 10 to give 20.
    val migrations = listOf(
      Migration(true, { it + 1 }, log, "a"), Migration(false, { 0 }, log, "b"), Migration(true, { it * 10 }, log, "c")
    )
    AppUtils.runMigrations(migrations, store)
    assertEquals(20, store.data)
    // Every migrate runs before any cleanUp, the cleanUps run in migration order, and the skipped
    // b logs nothing.
    assertEquals(listOf("migrate a", "migrate c", "cleanUp a", "cleanUp c"), log)

    val failing = listOf(Migration(true, { it }, log, "failing 1"), Migration(true, { it }, log, "failing 2"))
    // Every cleanUp runs even after one throws: the first IOException is rethrown, and the later
    // one is attached to it as suppressed.
    val thrown = assertThrows(IOException::class.java) { runBlocking { AppUtils.runMigrations(failing, store) } }
    assertEquals("failing 1", thrown.message)
    assertEquals("failing 2", thrown.suppressed.single().message)
  }
}
