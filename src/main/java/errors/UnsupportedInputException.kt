package errors

/** Thrown for a picker input that has no MIME type mapping. */
class UnsupportedInputException : RuntimeException()
