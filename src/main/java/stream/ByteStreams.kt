package stream

typealias ByteReader = java.io.InputStream

typealias ByteWriter = java.io.OutputStream
