/*
 * Turns a `Schema` value into an in-memory Ion Schema document and renders that document as Ion
 * Schema text. `fromSchema` walks the schema's structure recursively and builds a `TypeExpr` tree.
 * Along the way it looks up constraints grouped by the path of Scala field names and tracks the
 * product and sum names already being expanded, so that recursion ends. The result is a single
 * `TypeDefinition` named after the root product or sum. `encode` and `encodeTo` write the version
 * marker and then each definition to an `Appendable`; nested types are rendered into a scratch
 * buffer and collapsed onto one line.
 */
package kyo

import java.io.OutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import kyo.Maybe.Absent
import kyo.Maybe.Present

/** Generates Ion Schema 2.0 documents from `Schema[A]` values.
  *
  * The generator maps:
  *   - products to struct types with required or optional fields, closed when `Config.closedStructs` is set
  *   - collections to `list` types, marked `distinct::` when a `UniqueItems` constraint applies
  *   - mappings with string or char keys to structs with string field names, other mappings to lists of key/value structs
  *   - sums to `one_of` unions, shaped by the schema's union representation
  *   - constraints to `valid_values`, `codepoint_length`, `container_length` and `regex`
  *   - annotations to `annotations` constraints when the emission mode is `Emit`
  *
  * Open structures and recursive references fall back to Ion Schema `any`.
  */
final case class IonSchema(version: IonSchema.Version, types: Chunk[IonSchema.TypeDefinition]) derives CanEqual

object IonSchema:

    /** Ion Schema language versions that this code generator can emit. */
    enum Version derives CanEqual:
        /**
         * The only version; `render` writes its marker as the first line of every document.
         */
        case V2_0

        /**
         * Returns the symbol that `render` writes on the opening line before any type definition.
         */
        def marker: String =
            this match
                case V2_0 =>
                    "$ion_schema_2_0"
            end match
        end marker
    end Version

    /** Configuration for Ion Schema document generation. */
    final case class Config(
        version: Version = Version.V2_0,
        closedStructs: Boolean = true,
        annotationEmissionMode: Ion.AnnotationEmissionMode = Ion.AnnotationEmissionMode.Suppress
    ) derives CanEqual

    object Config:
        /**
         * All defaults: Ion Schema 2.0, closed structs, and annotations suppressed.
         */
        val Default: Config = Config()

        /**
         * Puts the default configuration in implicit scope. `fromSchema` and the inline
         * `encode`/`encodeTo` take `config` as an ordinary parameter with a default value, not as
         * a `using` parameter.
         */
        given Config = Default
    end Config

    /** A named Ion Schema type definition. */
    final case class TypeDefinition(
        name: String,
        tpe: TypeExpr,
        doc: Maybe[String] = Maybe.empty
    ) derives CanEqual

    /** A named field in an Ion Schema `type: struct` definition. */
    final case class Field(
        name: String,
        tpe: TypeExpr,
        required: Boolean,
        doc: Maybe[String] = Maybe.empty
    ) derives CanEqual

    /** Type expressions supported by the generator. */
    enum TypeExpr derives CanEqual:
        case AnyType
        /**
         * Rendered through `renderSymbol`, so a name that is not a plain identifier is written
         * single-quoted.
         */
        case Named(name: String)
        case Scalar(name: String)
        /**
         * Rendered as `$null_or::` in front of the inner type, so the field accepts Ion null as
         * well as the inner type.
         */
        case Nullable(inner: TypeExpr)
        /**
         * When `distinct` is true, `element:` is written with a `distinct::` prefix;
         * `applyConstraints` sets it from a `UniqueItems` constraint.
         */
        case ListOf(element: TypeExpr, distinct: Boolean)
        /**
         * When `closed` is true, `fields:` is written with a `closed::` prefix, so fields not
         * listed are rejected.
         */
        case Struct(fields: Chunk[Field], closed: Boolean)
        /**
         * Rendered as `type: struct` with `field_names: string` and the value type as `element`;
         * `distinctFieldNames` adds `distinct::` to the field names.
         */
        case MapOf(value: TypeExpr, distinctFieldNames: Boolean)
        case OneOf(options: Chunk[TypeExpr])
        /**
         * `appendConstraints` merges new constraints into an existing wrapper, so generated trees
         * keep a single `Constrained` layer around a base type.
         */
        case Constrained(base: TypeExpr, constraints: Chunk[Constraint])
    end TypeExpr

    /** Constraint clauses rendered alongside an Ion Schema type expression. */
    enum Constraint derives CanEqual:
        case Annotations(names: Chunk[String])
        /**
         * Each bound pairs the limit with an exclusive flag. An absent bound is rendered as the
         * `min` or `max` keyword.
         */
        case ValidRange(min: Maybe[(Double, Boolean)], max: Maybe[(Double, Boolean)])
        case ValidValues(values: Chunk[String])
        case CodepointLength(min: Maybe[Int], max: Maybe[Int])
        case ContainerLength(min: Maybe[Int], max: Maybe[Int])
        case Regex(pattern: String)
    end Constraint

    /** Generates an `IonSchema` from the given [[Schema]] with the default configuration. */
    inline def from[A](using schema: Schema[A]): IonSchema =
        // Uses the default `config` parameter of `fromSchema`, so this variant cannot change the
        // configuration.
        fromSchema(schema)

    /** Generates an `IonSchema` from a [[Schema]]. */
    def fromSchema[A](schema: Schema[A], config: Config = Config.Default): IonSchema =
        // Groups constraints by path once, before the walk, so each node looks up its own list.
        // The order within a path is kept, and `applyConstraints` relies on that order so that a
        // later bound of the same kind wins.
        val constraints = constraintsByPath(schema.constraints)
        val root =
            // The walk starts at the root with an empty path, which matches constraints declared
            // on the root type, and with no names seen yet.
            fromStructure(
                schema.structure,
                constraints,
                Seq.empty,
                schema,
                config,
                Set.empty
            )
        // The definition takes the root product or sum name. Any other root, such as a bare list
        // or primitive, is named `Root`.
        val name = rootName(schema.structure)
        // Schema documentation, when present, becomes the `_doc` field of the single definition.
        IonSchema(config.version, Chunk(TypeDefinition(name, root, schema.documentation)))
    end fromSchema

    /** Encodes an `IonSchema` document to Ion Schema text. */
    def encode(schema: IonSchema): String =
        // Renders into an in-memory buffer and returns its text.
        val out = new java.lang.StringBuilder
        render(schema, out)
        out.toString
    end encode

    /** Encodes an `IonSchema` document and writes UTF-8 Ion Schema text to a stream. */
    def encodeTo(schema: IonSchema, out: OutputStream)(using AllowUnsafe): Unit =
        // The writer encodes as UTF-8 and may buffer, so `flush` is needed to push all text into
        // `out`. The stream itself is left open for the caller.
        val writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)
        render(schema, writer)
        writer.flush()
    end encodeTo

    private def emit(out: Appendable, value: CharSequence): Unit =
        // `Appendable.append` returns the appendable for chaining; these overloads drop that
        // result so call sites stay statement-shaped.
        out.append(value): @annotation.nowarn("msg=discarded non-Unit value")
    end emit

    private def emit(out: Appendable, value: Char): Unit =
        out.append(value): @annotation.nowarn("msg=discarded non-Unit value")
    end emit

    private def render(schema: IonSchema, out: Appendable): Unit =
        // The version marker comes first, on its own line. Each type definition after it is
        // preceded by a blank line.
        emit(out, schema.version.marker)
        emit(out, '\n')
        // Each definition is preceded by a blank line, so the marker and every `type::{` block are
        // separated.
        schema.types.foreach { tpe =>
            emit(out, '\n')
            renderTypeDefinition(out, tpe, 0)
        }
    end render

    /** Generates Ion Schema text for the type described by the given [[Schema]]. */
    inline def encode[A](config: Config = Config.Default)(using schema: Schema[A]): String =
        // Builds the model with the given configuration, then renders it through the model-based
        // `encode`.
        encode(fromSchema(schema, config))

    /** Generates Ion Schema text for the given [[Schema]] and writes it as UTF-8 to a stream. */
    inline def encodeTo[A](out: OutputStream, config: Config = Config.Default)(using schema: Schema[A], allow: AllowUnsafe): Unit =
        // Same as the text variant, but streams the UTF-8 text to `out`; `AllowUnsafe` is required
        // because writing to the stream is a side effect.
        encodeTo(fromSchema(schema, config), out)

    private def constraintsByPath(constraints: Seq[Schema.Constraint]): Map[Seq[String], Chunk[Schema.Constraint]] =
        // For example, Min and Max on field `age` both land under `Seq("age")` as `Chunk(min,
        // max)`, while a constraint on a nested field lands under its full path, such as
        // `Seq("address", "zip")`.
        constraints.foldLeft(Map.empty[Seq[String], Chunk[Schema.Constraint]]) { (acc, constraint) =>
            acc.updated(
                constraint.segments,
                acc.getOrElse(constraint.segments, Chunk.empty[Schema.Constraint]) :+ constraint
            )
        }
    end constraintsByPath

    /**
     * Only products and sums have their own names; this name becomes the `name:` symbol of the
     * top-level type.
     */
    private def rootName(structure: Structure.Type): String =
        structure match
            case product: Structure.Type.Product =>
                product.name
            case sum: Structure.Type.Sum =>
                sum.name
            case _ =>
                "Root"
        end match
    end rootName

    /**
     * Builds the type in three steps: the shape-specific base, then the annotations attached to
     * this structure, then the constraints registered for `path`. `seen` holds the product and sum
     * names currently being expanded on the way down from the root. A name that is met again
     * yields `any` instead of recursing forever. Collections, optionals and mappings pass `seen`
     * on unchanged.
     */
    private def fromStructure[A](
        structure: Structure.Type,
        constraints: Map[Seq[String], Chunk[Schema.Constraint]],
        path: Seq[String],
        schema: Schema[A],
        config: Config,
        seen: Set[String]
    ): TypeExpr =
        val base =
            structure match
                case primitiveType: Structure.Type.Primitive =>
                    primitive(primitiveType.kind)

                case Structure.Type.Optional(_, _, inner) =>
                    // The path is not extended, so constraints declared on an optional field reach
                    // its inner type.
                    TypeExpr.Nullable(fromStructure(inner, constraints, path, schema, config, seen))

                case Structure.Type.Collection(_, _, elem) =>
                    // Element constraints are keyed by the `*` segment; for example, a constraint
                    // at `Seq("tags", "*")` applies to each element of field `tags`.
                    TypeExpr.ListOf(fromStructure(elem, constraints, path :+ "*", schema, config, seen), distinct = false)

                case product: Structure.Type.Product =>
                    // For example, a `Node` with a `List[Node]` field renders its inner element as
                    // `any`, because `Node` is already in `seen`.
                    if seen.contains(product.name) then TypeExpr.AnyType
                    else
                        val nextSeen = seen + product.name
                        // Renames change only the emitted field name. The constraint path below
                        // still uses the Scala field name, so constraints keep matching after a
                        // rename.
                        val renamed  = schema.renamedFields.toMap
                        val fields = product.fields.flatMap { field =>
                            // A dropped field produces no entry at all, and its subtree is never
                            // walked.
                            if schema.droppedFields.contains(field.name) then Chunk.empty
                            else
                                val wireName  = renamed.getOrElse(field.name, field.name)
                                val fieldPath = path :+ field.name
                                val fieldType = fromStructure(field.fieldType, constraints, fieldPath, schema, config, nextSeen)
                                // A field is marked `occurs: required` only when it has no default
                                // and is not optional. A field with a default value is emitted
                                // without `occurs`.
                                Chunk(Field(
                                    name = wireName,
                                    tpe = applyAnnotations(fieldType, field.annotations, config),
                                    required = Maybe.isEmpty(field.default) && !field.optional,
                                    doc = field.doc
                                ))
                            end if
                        }
                        // Whether unknown fields are rejected comes from the configuration, not
                        // from the schema.
                        TypeExpr.Struct(fields, config.closedStructs)

                case sum: Structure.Type.Sum =>
                    if seen.contains(sum.name) then TypeExpr.AnyType
                    else
                        val nextSeen = seen + sum.name
                        // The wire names are paired by position with `sum.variants`, so each
                        // variant gets the name it will carry in serialized data under the
                        // schema's naming rule.
                        val wires    = Schema.effectiveVariantWires(sum, schema.variantNaming)
                        val options = sum.variants.zip(wires).map { (variant, wireName) =>
                            val payload =
                                applyAnnotations(
                                    fromStructure(variant.variantType, constraints, path :+ variant.name, schema, config, nextSeen),
                                    variant.annotations,
                                    config
                                )
                            // External wraps the payload in a one-field struct keyed by the wire
                            // name. Internal merges a tag field into the payload struct. Adjacent
                            // places the tag and the payload under two separate keys. Any other
                            // representation throws, so generation fails rather than emit a wrong
                            // union.
                            sumRepresentation(schema) match
                                case Schema.UnionRepresentation.External =>
                                    TypeExpr.Struct(Chunk(Field(wireName, payload, required = true)), closed = true)
                                case Schema.UnionRepresentation.Internal(tagKey) =>
                                    // For example, with tag key `kind`, a `Circle` payload struct
                                    // `{radius}` becomes a closed struct with `kind` restricted to
                                    // `"Circle"` followed by `radius`.
                                    flattenDiscriminatorType(tagKey, wireName, payload)
                                case Schema.UnionRepresentation.Adjacent(tagKey, contentKey) =>
                                    TypeExpr.Struct(
                                        Chunk(discriminatorField(tagKey, wireName), Field(contentKey, payload, required = true)),
                                        closed = true
                                    )
                                case unsupported =>
                                    throw SchemaNotSerializableException(
                                        "Ion Schema generation cannot describe union representation " + unsupported,
                                        Frame.internal
                                    )
                            end match
                        }
                        // Each variant becomes one alternative of `one_of`, in declaration order.
                        TypeExpr.OneOf(options)

                case Structure.Type.Mapping(_, _, keyType, valueType) =>
                    keyType match
                        case primitiveKey: Structure.Type.Primitive
                            // Only String or Char keys can serve as Ion struct field names; any
                            // other key type falls through to the list-of-entries form.
                            if primitiveKey.kind == Structure.PrimitiveKind.String || primitiveKey.kind == Structure.PrimitiveKind.Char =>
                            // Constraints on the values of a string-keyed map are keyed by `*`,
                            // the same as collection elements.
                            TypeExpr.MapOf(
                                fromStructure(valueType, constraints, path :+ "*", schema, config, seen),
                                distinctFieldNames = false
                            )
                        case _ =>
                            val key =
                                Field(
                                    "key",
                                    fromStructure(keyType, constraints, path :+ "key", schema, config, seen),
                                    required = true
                                )
                            val value =
                                Field(
                                    "value",
                                    fromStructure(valueType, constraints, path :+ "value", schema, config, seen),
                                    required = true
                                )
                            // Entries become a list of closed `{key, value}` structs, both
                            // required, with constraints keyed by the `key` and `value` segments.
                            TypeExpr.ListOf(TypeExpr.Struct(Chunk(key, value), closed = true), distinct = false)
                    end match

                case _: Structure.Type.Open =>
                    // Open structures accept arbitrary content, so they map to `any`, which emits
                    // no type constraint.
                    TypeExpr.AnyType
            end match

        // Annotations are applied before constraints, so for a constrained type the `annotations`
        // clause comes first in its constraint list.
        val annotated = applyAnnotations(base, Schema.annotationsFor(structure), config)
        // Constraints are looked up by the exact path of Scala field names. Collection elements
        // and string-keyed map values use the "*" segment, and other map entries use "key" or
        // "value". An optional type hands its path to the inner type, which takes the constraints,
        // so the nullable wrapper still accepts null.
        structure match
            case _: Structure.Type.Optional => annotated
            case _                          => applyConstraints(annotated, constraints.getOrElse(path, Chunk.empty))
    end fromStructure

    private def primitive(kind: Structure.PrimitiveKind): TypeExpr =
        // Every integer width, including BigInt, maps to Ion `int`, and both floating widths map
        // to `float`. Char and Duration map to `string`, and Unit maps to an empty closed struct.
        kind match
            case Structure.PrimitiveKind.Boolean    => TypeExpr.Scalar("bool")
            case Structure.PrimitiveKind.Byte       => TypeExpr.Scalar("int")
            case Structure.PrimitiveKind.Short      => TypeExpr.Scalar("int")
            case Structure.PrimitiveKind.Int        => TypeExpr.Scalar("int")
            case Structure.PrimitiveKind.Long       => TypeExpr.Scalar("int")
            case Structure.PrimitiveKind.BigInt     => TypeExpr.Scalar("int")
            case Structure.PrimitiveKind.Float      => TypeExpr.Scalar("float")
            case Structure.PrimitiveKind.Double     => TypeExpr.Scalar("float")
            case Structure.PrimitiveKind.BigDecimal => TypeExpr.Scalar("decimal")
            case Structure.PrimitiveKind.String     => TypeExpr.Scalar("string")
            case Structure.PrimitiveKind.Char       => TypeExpr.Scalar("string")
            case Structure.PrimitiveKind.Bytes      => TypeExpr.Scalar("blob")
            case Structure.PrimitiveKind.Instant    => TypeExpr.Scalar("timestamp")
            case Structure.PrimitiveKind.Duration   => TypeExpr.Scalar("string")
            case Structure.PrimitiveKind.Unit       => TypeExpr.Struct(Chunk.empty, closed = true)
        end match
    end primitive

    private def sumRepresentation[A](schema: Schema[A]): Schema.UnionRepresentation =
        schema.representationChain match
            // When a representation chain is present, its first entry decides the union shape;
            // otherwise the schema's own representation does.
            case Present(chain) => chain.head
            case Absent         => schema.representation
    end sumRepresentation

    /**
     * Builds a required string field that accepts exactly one value. For example, `("kind",
     * "Circle")` renders `kind: { type: string, valid_values: ["Circle"], occurs: required }`.
     */
    private def discriminatorField(name: String, value: String): Field =
        Field(
            name,
            TypeExpr.Constrained(TypeExpr.Scalar("string"), Chunk(Constraint.ValidValues(Chunk(value)))),
            required = true
        )
    end discriminatorField

    /**
     * The tag is placed before the payload fields, and the merged struct is always closed.
     * Constraints on a wrapped payload struct are kept. A payload of any other shape is replaced
     * by a struct holding only the tag.
     */
    private def flattenDiscriminatorType(tagKey: String, wireName: String, payload: TypeExpr): TypeExpr =
        val tag = discriminatorField(tagKey, wireName)
        payload match
            case TypeExpr.Struct(fields, _) =>
                TypeExpr.Struct(tag +: fields, closed = true)
            case TypeExpr.Constrained(TypeExpr.Struct(fields, _), constraints) =>
                TypeExpr.Constrained(TypeExpr.Struct(tag +: fields, closed = true), constraints)
            case _ =>
                TypeExpr.Struct(Chunk(tag), closed = true)
        end match
    end flattenDiscriminatorType

    /**
     * Folds the schema constraints into Ion clauses. A later Min, Max, MinLength, MaxLength,
     * MinItems or MaxItems replaces an earlier one of the same kind, Patterns accumulate, and
     * Format produces nothing.
     */
    private def applyConstraints(base: TypeExpr, constraints: Chunk[Schema.Constraint]): TypeExpr =
        if constraints.isEmpty then base
        else
            var minValue: Maybe[(Double, Boolean)] = Maybe.empty
            var maxValue: Maybe[(Double, Boolean)] = Maybe.empty

            var minCodepoints: Maybe[Int] = Maybe.empty
            var maxCodepoints: Maybe[Int] = Maybe.empty

            var minContainer: Maybe[Int] = Maybe.empty
            var maxContainer: Maybe[Int] = Maybe.empty

            var regexes: Chunk[Constraint]        = Chunk.empty
            var distinctElement                   = false

            constraints.foreach {
                // The exclusive flag is carried through to `renderRangeBound`, which writes
                // `exclusive::` before the bound.
                case Schema.Constraint.Min(_, value, exclusive)      => minValue = Maybe((value, exclusive))
                case Schema.Constraint.Max(_, value, exclusive)      => maxValue = Maybe((value, exclusive))
                case Schema.Constraint.MinLength(_, value)           => minCodepoints = Maybe(value)
                case Schema.Constraint.MaxLength(_, value)           => maxCodepoints = Maybe(value)
                case Schema.Constraint.Pattern(_, regex)             => regexes = regexes :+ Constraint.Regex(regex)
                case Schema.Constraint.MinItems(_, value)            => minContainer = Maybe(value)
                case Schema.Constraint.MaxItems(_, value)            => maxContainer = Maybe(value)
                case Schema.Constraint.UniqueItems(_)                => distinctElement = true
                case Schema.Constraint.Format(_, _) =>
                    ()
            }

            // `UniqueItems` changes only list and string-keyed map shapes; on any other shape it
            // has no effect.
            val distinctBase =
                if !distinctElement then base
                else
                    base match
                        case TypeExpr.ListOf(element, _) =>
                            TypeExpr.ListOf(element, distinct = true)
                        case TypeExpr.MapOf(value, _) =>
                            TypeExpr.MapOf(value, distinctFieldNames = true)
                        case other =>
                            other
                    end match

            // Each range clause is prepended, so the final order is container_length,
            // codepoint_length, valid_values, then the regexes in their original order. For
            // example, Min 0, MaxLength 10 and one Pattern give codepoint_length, valid_values,
            // regex.
            val rendered =
                var out = regexes
                if !Maybe.isEmpty(minValue) || !Maybe.isEmpty(maxValue) then
                    out = Constraint.ValidRange(min = minValue, max = maxValue) +: out
                end if
                if !Maybe.isEmpty(minCodepoints) || !Maybe.isEmpty(maxCodepoints) then
                    out = Constraint.CodepointLength(min = minCodepoints, max = maxCodepoints) +: out
                end if
                if !Maybe.isEmpty(minContainer) || !Maybe.isEmpty(maxContainer) then
                    out = Constraint.ContainerLength(min = minContainer, max = maxContainer) +: out
                end if
                out
            end rendered

            // When only `UniqueItems` (or only Format) was present, no `Constrained` wrapper is
            // added.
            if rendered.isEmpty then distinctBase
            else appendConstraints(distinctBase, rendered)
        end if
    end applyConstraints

    private def applyAnnotations(base: TypeExpr, annotations: Chunk[Any], config: Config): TypeExpr =
        // Annotations are emitted only in `Emit` mode and only when there are any; each becomes a
        // required annotation symbol.
        if config.annotationEmissionMode == Ion.AnnotationEmissionMode.Emit && !annotations.isEmpty then
            appendConstraints(base, Chunk(Constraint.Annotations(annotations.map(annotationName))))
        else base

    /**
     * Merges into an existing wrapper instead of nesting a second one, so `splitConstraints`,
     * which unwraps one level, sees every constraint.
     */
    private def appendConstraints(base: TypeExpr, constraints: Chunk[Constraint]): TypeExpr =
        base match
            case TypeExpr.Constrained(inner, existing) =>
                TypeExpr.Constrained(inner, existing ++ constraints)
            case other =>
                TypeExpr.Constrained(other, constraints)
        end match

    private def annotationName(value: Any): String =
        // Uses the runtime class name; the `$` suffix of a Scala object class is stripped, so
        // `kyo.Tag$` becomes `kyo.Tag`.
        value.getClass.getName.stripSuffix("$")

    /**
     * Writes `type::{`, then the name symbol, the optional `_doc` string and the type body, each
     * indented two spaces deeper, then the closing brace.
     */
    private def renderTypeDefinition(out: Appendable, definition: TypeDefinition, indent: Int): Unit =
        indentLine(out, indent, "type::{")
        renderSymbolField(out, indent + 2, "name", definition.name)
        if !Maybe.isEmpty(definition.doc) then
            renderField(out, indent + 2, "_doc", definition.doc.get)
        // A top-level definition never gets `occurs`; only struct fields pass `required`.
        renderTypeBody(out, definition.tpe, indent + 2, occurs = Maybe.empty)
        indentLine(out, indent, "}")
    end renderTypeDefinition

    /**
     * Writes the base type's clauses first, then each constraint, then `occurs` when given, all at
     * the same indentation.
     */
    private def renderTypeBody(out: Appendable, tpe: TypeExpr, indent: Int, occurs: Maybe[String]): Unit =
        val (base, constraints) = splitConstraints(tpe)
        renderTypeConstraint(out, base, indent)
        constraints.foreach(constraint => renderConstraint(out, constraint, indent))
        if !Maybe.isEmpty(occurs) then
            renderSymbolField(out, indent, "occurs", occurs.get)
    end renderTypeBody

    private def splitConstraints(tpe: TypeExpr): (TypeExpr, Chunk[Constraint]) =
        tpe match
            case TypeExpr.Constrained(base, constraints) =>
                (base, constraints)
            case other =>
                (other, Chunk.empty)
        end match
    end splitConstraints

    /**
     * `AnyType` writes nothing, because an Ion Schema type without a `type` clause accepts any
     * value. `renderInlineType` fills an empty result with `type: any`.
     */
    private def renderTypeConstraint(out: Appendable, tpe: TypeExpr, indent: Int): Unit =
        tpe match
            case TypeExpr.AnyType =>
                ()
            case TypeExpr.Named(name) =>
                renderSymbolField(out, indent, "type", name)
            case TypeExpr.Scalar(name) =>
                renderSymbolField(out, indent, "type", name)
            case nullable: TypeExpr.Nullable =>
                writeIndent(out, indent)
                emit(out, "type: ")
                renderTypeArgument(out, nullable)
                emit(out, ",\n")
            case TypeExpr.ListOf(element, distinct) =>
                renderSymbolField(out, indent, "type", "list")
                writeIndent(out, indent)
                emit(out, "element: ")
                if distinct then emit(out, "distinct::")
                renderTypeArgument(out, element)
                emit(out, ",\n")
            // A struct with no fields renders `fields: closed::{},` on one line; otherwise each
            // field goes on its own line and the brace closes at the outer indent.
            case TypeExpr.Struct(fields, closed) =>
                renderSymbolField(out, indent, "type", "struct")
                writeIndent(out, indent)
                emit(out, "fields: ")
                if closed then emit(out, "closed::")
                emit(out, "{")
                if fields.nonEmpty then
                    emit(out, "\n")
                    fields.foreach(field => renderStructField(out, field, indent + 2))
                    writeIndent(out, indent)
                end if
                emit(out, "},\n")
            // String-keyed maps become structs whose field names are strings and whose every value
            // must match `element`.
            case TypeExpr.MapOf(value, distinctFieldNames) =>
                renderSymbolField(out, indent, "type", "struct")
                writeIndent(out, indent)
                emit(out, "field_names: ")
                if distinctFieldNames then emit(out, "distinct::")
                emit(out, "string,\n")
                writeIndent(out, indent)
                emit(out, "element: ")
                renderTypeArgument(out, value)
                emit(out, ",\n")
            // Every option is rendered inline on its own line, followed by a comma.
            case TypeExpr.OneOf(options) =>
                writeIndent(out, indent)
                emit(out, "one_of: [")
                if options.nonEmpty then
                    emit(out, "\n")
                    options.foreach { option =>
                        writeIndent(out, indent + 2)
                        renderInlineType(out, option, indent + 2)
                        emit(out, ",\n")
                    }
                    writeIndent(out, indent)
                end if
                emit(out, "],\n")
            case TypeExpr.Constrained(base, _) =>
                // Only the base is rendered here; the constraints of the outer wrapper are written
                // by `renderTypeBody`.
                renderTypeConstraint(out, base, indent)
        end match
    end renderTypeConstraint

    /**
     * A field is written as `name: { ... }`, and a required field gets `occurs: required` inside
     * its braces.
     */
    private def renderStructField(out: Appendable, field: Field, indent: Int): Unit =
        writeIndent(out, indent)
        renderSymbol(out, field.name)
        emit(out, ": ")
        renderInlineType(out, field.tpe, indent, if field.required then Maybe("required") else Maybe.empty)
        emit(out, ",\n")
    end renderStructField

    /**
     * The body is first rendered in its multi-line form into a scratch buffer, then each line is
     * trimmed, its trailing comma dropped, and blank lines removed before joining. For example, a
     * required int field yields the lines `type: int` and `occurs: required`, which become `{
     * type: int, occurs: required }`.
     */
    private def renderInlineType(out: Appendable, tpe: TypeExpr, indent: Int, occurs: Maybe[String] = Maybe.empty): Unit =
        emit(out, "{ ")
        val scratch = new java.lang.StringBuilder
        renderTypeBody(scratch, tpe, indent + 2, occurs)
        // Nested inline types were already collapsed to one line when they were rendered, so
        // splitting on line breaks separates only the clauses at this level.
        val lines = Chunk.from(scratch.toString.linesIterator.map(_.trim.stripSuffix(","))).filter(_.nonEmpty)
        val body  = joinInlineLines(lines)
        if body.isEmpty then emit(out, "type: any") else emit(out, body)
        emit(out, " }")
    end renderInlineType

    /**
     * Joins clauses with ", " except right after an opening brace or bracket and before a closing
     * one, where a single space is used. For example, `type: struct`, `fields: closed::{`, `a: {
     * type: int }`, `}` become `type: struct, fields: closed::{ a: { type: int } }`.
     */
    private def joinInlineLines(lines: Chunk[String]): String =
        lines.foldLeft("") { (acc, line) =>
            if acc.isEmpty then line
            else if acc.endsWith("{") || acc.endsWith("[") then acc + " " + line
            else if line == "}" || line == "]" then acc + " " + line
            else acc + ", " + line
        }
    end joinInlineLines

    /**
     * Used where the grammar expects a type reference. Scalars and `any` are written bare, names
     * go through symbol quoting, nullables add `$null_or::` and recurse, and every other shape
     * becomes an inline `{ ... }` type.
     */
    private def renderTypeArgument(out: Appendable, tpe: TypeExpr): Unit =
        tpe match
            case TypeExpr.Nullable(inner) =>
                emit(out, "$null_or::")
                renderTypeArgument(out, inner)
            case TypeExpr.Named(name) =>
                renderSymbol(out, name)
            case TypeExpr.Scalar(name) =>
                emit(out, name)
            case TypeExpr.AnyType =>
                emit(out, "any")
            case other =>
                renderInlineType(out, other, 0)
        end match
    end renderTypeArgument

    private def renderConstraint(out: Appendable, constraint: Constraint, indent: Int): Unit =
        constraint match
            case Constraint.Annotations(names) =>
                writeIndent(out, indent)
                // The `required::` annotation on the list makes each listed annotation mandatory
                // on matching values.
                emit(out, "annotations: required::[")
                var first = true
                names.foreach { name =>
                    if !first then emit(out, ", ")
                    first = false
                    renderSymbol(out, name)
                }
                emit(out, "],\n")
            case Constraint.ValidRange(min, max) =>
                writeIndent(out, indent)
                // Each missing side falls back to the `min` or `max` keyword. For example, Min 0
                // exclusive with no Max renders `range::[exclusive::0, max]`.
                emit(out, "valid_values: range::[")
                renderRangeBound(out, min, "min")
                emit(out, ", ")
                renderRangeBound(out, max, "max")
                emit(out, "],\n")
            case Constraint.ValidValues(values) =>
                writeIndent(out, indent)
                emit(out, "valid_values: [")
                var first = true
                values.foreach { value =>
                    if !first then emit(out, ", ")
                    first = false
                    // Values are written as Ion strings, so they match string data such as
                    // discriminator tags.
                    renderString(out, value)
                }
                emit(out, "],\n")
            case Constraint.CodepointLength(min, max) =>
                renderIntRange(out, indent, "codepoint_length", min, max)
            case Constraint.ContainerLength(min, max) =>
                renderIntRange(out, indent, "container_length", min, max)
            case Constraint.Regex(pattern) =>
                renderField(out, indent, "regex", pattern)
        end match
    end renderConstraint

    /**
     * Absent bounds become the `min` or `max` keyword. For example, a minimum of 1 with no maximum
     * gives `range::[1, max]`.
     */
    private def renderIntRange(out: Appendable, indent: Int, name: String, min: Maybe[Int], max: Maybe[Int]): Unit =
        writeIndent(out, indent)
        emit(out, name)
        emit(out, ": range::[")
        emit(out, if Maybe.isEmpty(min) then "min" else min.get.toString)
        emit(out, ", ")
        emit(out, if Maybe.isEmpty(max) then "max" else max.get.toString)
        emit(out, "],\n")
    end renderIntRange

    private def renderRangeBound(out: Appendable, bound: Maybe[(Double, Boolean)], fallback: String): Unit =
        bound match
            case Present((value, exclusive)) =>
                if exclusive then emit(out, "exclusive::")
                emit(out, renderNumber(value))
            case Absent =>
                emit(out, fallback)
        end match
    end renderRangeBound

    /**
     * Whole values are written without a fractional part, so 5.0 becomes `5` and 1e20 becomes
     * `100000000000000000000`. Other values use `Double.toString`, so 0.5 stays `0.5`.
     */
    private def renderNumber(value: Double): String =
        if value.isWhole then BigDecimal(value).toBigInt.toString
        else value.toString

    /**
     * The value is written as a symbol, quoted only when `renderSymbol` requires it.
     */
    private def renderSymbolField(out: Appendable, indent: Int, name: String, value: String): Unit =
        writeIndent(out, indent)
        emit(out, name)
        emit(out, ": ")
        renderSymbol(out, value)
        emit(out, ",\n")
    end renderSymbolField

    /**
     * The value is written as a quoted Ion string with escapes; `_doc` and `regex` use this form.
     */
    private def renderField(out: Appendable, indent: Int, name: String, value: String): Unit =
        writeIndent(out, indent)
        emit(out, name)
        emit(out, ": ")
        renderString(out, value)
        emit(out, ",\n")
    end renderField

    private def indentLine(out: Appendable, indent: Int, value: String): Unit =
        writeIndent(out, indent)
        emit(out, value)
        emit(out, '\n')
    end indentLine

    /**
     * Indentation is plain spaces, and each nesting level adds two.
     */
    private def writeIndent(out: Appendable, size: Int): Unit =
        var i = 0
        while i < size do
            emit(out, ' ')
            i += 1
        end while
    end writeIndent

    private def renderSymbol(out: Appendable, value: String): Unit =
        // Identifiers are written bare unless they are reserved words. Everything else is
        // single-quoted with quote and backslash escaped, so a field named null renders as 'null'
        // and one named $1 as '$1'.
        if isIdentifier(value) && !ReservedSymbols.contains(value) then
            emit(out, value)
        else
            emit(out, '\'')
            value.foreach {
                case '\'' => emit(out, "\\'")
                case '\\' => emit(out, "\\\\")
                case c    => emit(out, c)
            }
            emit(out, '\'')
        end if
    end renderSymbol

    /**
     * Newline, carriage return, tab, double quote and backslash are escaped; every other character
     * is copied unchanged.
     */
    private def renderString(out: Appendable, value: String): Unit =
        emit(out, '"')
        value.foreach {
            case '\n' => emit(out, "\\n")
            case '\r' => emit(out, "\\r")
            case '\t' => emit(out, "\\t")
            case '"'  => emit(out, "\\\"")
            case '\\' => emit(out, "\\\\")
            case c    => emit(out, c)
        }
        emit(out, '"')
    end renderString

    /**
     * Accepts ASCII letters, `_` and `$` at the start, with digits also allowed afterwards. For
     * example, `field_1` passes, while `1field` and `my-field` fail. A `$` followed only by digits
     * is excluded because Ion reads that form as a symbol ID.
     */
    private def isIdentifier(value: String): Boolean =
        def start(c: Char): Boolean =
            c == '_' || c == '$' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')

        def part(c: Char): Boolean =
            start(c) || (c >= '0' && c <= '9')

        value.nonEmpty && start(value.charAt(0)) && value.drop(1).forall(part) && !value.matches("\\$[0-9]+")
    end isIdentifier

    /**
     * Symbols that an Ion reader would take as a null or a bool literal if written bare are
     * quoted, even though they look like identifiers.
     */
    private val ReservedSymbols = Set("null", "true", "false", "nan", "+inf", "-inf")
end IonSchema
