package kyo

/** An immutable ordered sequence. */
type Chunk[A] = Vector[A]

/** Builds chunks: `Chunk(a, b)`, `Chunk.empty[A]` and `Chunk.from(iterator)`. */
val Chunk: Vector.type = Vector
