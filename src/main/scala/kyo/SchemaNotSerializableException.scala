package kyo

/** Raised when a schema cannot be described in the requested output format. */
final class SchemaNotSerializableException(message: String, frame: Frame) extends Exception(message)
