package kyo

/** The description of a type `A`: its structure, the constraints on its values and how it is named on the wire.
  *
  * @param renamedFields
  *   pairs of Scala field name and wire name
  * @param droppedFields
  *   Scala names of the fields left out of the wire form
  * @param variantNaming
  *   makes a variant's wire name from its Scala name
  * @param representationChain
  *   when present, its head takes precedence over `representation`
  */
final case class Schema[A](
    structure: Structure.Type,
    constraints: Chunk[Schema.Constraint] = Chunk.empty,
    documentation: Maybe[String] = Maybe.empty,
    renamedFields: Chunk[(String, String)] = Chunk.empty,
    droppedFields: Chunk[String] = Chunk.empty,
    variantNaming: String => String = identity,
    representation: Schema.UnionRepresentation = Schema.UnionRepresentation.External,
    representationChain: Maybe[Chunk[Schema.UnionRepresentation]] = Maybe.empty
) derives CanEqual

object Schema:

    /** A rule on the values at a path of Scala field names. Collection elements and string-keyed map values use the
      * segment `*`, other map entries use `key` and `value`.
      */
    enum Constraint derives CanEqual:
        case Min(segments: Chunk[String], value: Double, exclusive: Boolean)
        case Max(segments: Chunk[String], value: Double, exclusive: Boolean)
        case MinLength(segments: Chunk[String], value: Int)
        case MaxLength(segments: Chunk[String], value: Int)
        case MinItems(segments: Chunk[String], value: Int)
        case MaxItems(segments: Chunk[String], value: Int)
        case Pattern(segments: Chunk[String], regex: String)
        case UniqueItems(segments: Chunk[String])
        case Format(segments: Chunk[String], format: String)

        /** The path that this constraint applies to. */
        def segments: Chunk[String]
    end Constraint

    /** How the variants of a sum are laid out on the wire. */
    enum UnionRepresentation derives CanEqual:
        /** A struct whose one field, named by the variant's wire name, holds the payload. */
        case External
        /** The payload's fields, with a tag field that holds the wire name. */
        case Internal(tagKey: String)
        /** A tag field that holds the wire name, beside a content field that holds the payload. */
        case Adjacent(tagKey: String, contentKey: String)
    end UnionRepresentation

    /** Each variant's wire name, in variant order. */
    def effectiveVariantWires(sum: Structure.Type.Sum, variantNaming: String => String): Chunk[String] =
        sum.variants.map(variant => variantNaming(variant.name))

    /** The annotations that a structure node carries itself. */
    def annotationsFor(structure: Structure.Type): Chunk[Any] =
        structure match
            case product: Structure.Type.Product       => product.annotations
            case sum: Structure.Type.Sum               => sum.annotations
            case optional: Structure.Type.Optional     => optional.annotations
            case collection: Structure.Type.Collection => collection.annotations
            case mapping: Structure.Type.Mapping       => mapping.annotations
            case _: Structure.Type.Primitive | _: Structure.Type.Open => Chunk.empty
        end match
    end annotationsFor
end Schema
