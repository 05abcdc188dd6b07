package messages

/** An error the platform side reports with its own code. */
class PlatformException(val code: String, message: String?) : RuntimeException(message)
