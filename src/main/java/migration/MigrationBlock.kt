/*
 * Carries out the per-update step of a migration run: migrations chain, each one seeing the
 * previous one's output, and cleanUps gathers the work to run after the update.
 */
package migration

import androidx.datastore.core.DataMigration
import kotlin.coroutines.Continuation

/**
 * Applied to the current data, runs each DataMigration whose shouldMigrate is true, in order, and
 * adds its cleanUp to cleanUps. continuation is the caller's, kept as it is handed in.
 */
class MigrationBlock(
  val migrations: List<*>,
  val cleanUps: MutableList<suspend () -> Unit>,
  val continuation: Continuation<Any?>?
) {

  suspend operator fun invoke(data: Any?): Any? {
    var current = data
    for (item in migrations) {
      // The list is untyped, so each item is cast here; an item that is not a DataMigration throws
      // ClassCastException.
      @Suppress("UNCHECKED_CAST")
      val migration = item as DataMigration<Any?>
      if (migration.shouldMigrate(current)) {
        current = migration.migrate(current)
        // For migrations a, b and c where b declines, cleanUps ends up holding a and then c.
        cleanUps.add { migration.cleanUp() }
      }
    }
    return current
  }
}
