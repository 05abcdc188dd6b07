/*
 * Lets the migration runner work on any store; the test's Store applies the block to a plain Int.
 */
package migration

/**
 * A data store's update: applies block to the current data and stores what it returns. The
 * caller hands in its own, such as one over DataStore.updateData.
 */
interface DataUpdater {
  suspend fun updateData(block: MigrationBlock): Any?
}
