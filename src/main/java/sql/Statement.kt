package sql

/** An SQL statement with the arguments bound to its placeholders. */
class Statement(val sql: String?, val arguments: List<*>?)
