package kyo

/** The shape of a type, as a tree of structure nodes. */
object Structure:

    /** A node of the structure tree. */
    enum Type derives CanEqual:
        case Primitive(kind: PrimitiveKind)
        case Optional(name: String, annotations: Chunk[Any], inner: Type)
        case Collection(name: String, annotations: Chunk[Any], element: Type)
        case Product(name: String, fields: Chunk[Field], annotations: Chunk[Any] = Chunk.empty)
        case Sum(name: String, variants: Chunk[Variant], annotations: Chunk[Any] = Chunk.empty)
        case Mapping(name: String, annotations: Chunk[Any], key: Type, value: Type)
        /** A type whose shape is not known, such as a dynamic value. */
        case Open(name: String)
    end Type

    /** A field of a product. It is optional on the wire when it has a default or `optional` is set. */
    final case class Field(
        name: String,
        fieldType: Type,
        annotations: Chunk[Any] = Chunk.empty,
        default: Maybe[Any] = Maybe.empty,
        optional: Boolean = false,
        doc: Maybe[String] = Maybe.empty
    ) derives CanEqual

    /** A variant of a sum. */
    final case class Variant(name: String, variantType: Type, annotations: Chunk[Any] = Chunk.empty) derives CanEqual

    /** The kinds of primitive values. */
    enum PrimitiveKind derives CanEqual:
        case Boolean, Byte, Short, Int, Long, BigInt, Float, Double, BigDecimal, String, Char, Bytes, Instant, Duration, Unit
end Structure
