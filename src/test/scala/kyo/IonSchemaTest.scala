/*
 * JUnit tests of the Ion Schema text made from a Schema. Each test builds a Schema from the
 * companion helpers, runs it through IonSchema.fromSchema with a Config, encodes it, and compares
 * the whole text or a slice of its lines. The slices rely on a fixed layout: the version marker, a
 * blank line, type::{, the name line, then one line per field or one_of option. Two tests instead
 * build IonSchema documents by hand, to check quoting, escaping and the stream writer.
 */
package kyo

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import kyo.AllowUnsafe.Granted.given
import kyo.IonSchema.Config
import kyo.Schema.Constraint
import kyo.Schema.UnionRepresentation
import kyo.Structure.PrimitiveKind
import kyo.Structure.Type
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class IonSchemaTest:
    import IonSchemaTest.*

    /**
     * Occurrence follows the field flags: id has neither a default nor the optional flag, so it is
     * required, while nick has a default and email is optional, so both lose occurs. userName
     * appears under its wire name user_name, and the dropped secret does not appear at all.
     */
    @Test def productBecomesStruct(): Unit =
        val schema = Schema[Any](
            product(
                "User",
                field("id", int),
                Structure.Field("nick", str, default = Maybe("anon")),
                Structure.Field("email", str, optional = true),
                field("userName", str),
                field("secret", str)
            ),
            documentation = Maybe("A user"),
            renamedFields = Chunk("userName" -> "user_name"),
            droppedFields = Chunk("secret")
        )
        assertEquals(
            """$ion_schema_2_0
              |
              |type::{
              |  name: User,
              |  _doc: "A user",
              |  type: struct,
              |  fields: closed::{
              |    id: { type: int, occurs: required },
              |    nick: { type: string },
              |    email: { type: string },
              |    user_name: { type: string, occurs: required },
              |  },
              |}
              |""".stripMargin,
            text(schema)
        )
        // With closedStructs off, the same fields block loses its closed:: annotation.
        assertTrue(text(schema, Config(closedStructs = false)).contains("\n  fields: {\n"))
    end productBecomesStruct

    /**
     * Maps split by key kind: String and Char keys give a struct with field_names string, while
     * the Int key gives a list of closed key/value structs whose constraints come from the key and
     * value path segments.
     */
    @Test def collectionsAndMaps(): Unit =
        val schema = Schema[Any](
            product(
                "Bag",
                field("tags", Type.Collection("List", Chunk.empty, str)),
                field("counts", Type.Mapping("Map", Chunk.empty, str, int)),
                field("byChar", Type.Mapping("Map", Chunk.empty, Type.Primitive(PrimitiveKind.Char), int)),
                field("byId", Type.Mapping("Map", Chunk.empty, int, str))
            ),
            constraints = Chunk(
                Constraint.UniqueItems(Chunk("tags")),
                Constraint.MaxLength(Chunk("tags", "*"), 5),
                Constraint.UniqueItems(Chunk("counts")),
                Constraint.Min(Chunk("counts", "*"), 1, exclusive = false),
                Constraint.Min(Chunk("byId", "key"), 0, exclusive = false),
                Constraint.MinLength(Chunk("byId", "value"), 1)
            )
        )
        // slice(6, 10) picks the four field lines, past the version marker, blank line, type::{,
        // name, type and fields opener.
        val lines = text(schema).linesIterator.toSeq
        // On the list, UniqueItems shows up as distinct:: on the element, and the tags.* bound as
        // codepoint_length on it. On the counts map, UniqueItems marks field_names distinct, and
        // the counts.* minimum bounds each value.
        assertEquals(
            Seq(
                "    tags: { type: list, element: distinct::{ type: string, codepoint_length: range::[min, 5] }, occurs: required },",
                "    counts: { type: struct, field_names: distinct::string, element: { type: int, valid_values: range::[1, max] }, occurs: required },",
                "    byChar: { type: struct, field_names: string, element: int, occurs: required },",
                "    byId: { type: list, element: { type: struct, fields: closed::{ key: { type: int, valid_values: range::[0, max], occurs: required }, " +
                    "value: { type: string, codepoint_length: range::[1, max], occurs: required } } }, occurs: required },"
            ),
            lines.slice(6, 10)
        )
    end collectionsAndMaps

    @Test def sumsInEachRepresentation(): Unit =
        val sum = Type.Sum(
            "Shape",
            Chunk(Structure.Variant("Circle", product("Circle", field("r", int))), Structure.Variant("Dot", int))
        )
        // Returns the two one_of option lines, which follow the version marker, blank line,
        // type::{, name and one_of: [ lines.
        def options(schema: Schema[Any], config: Config = Config.Default) = text(schema, config).linesIterator.toSeq.slice(5, 7)
        val lower: String => String = _.toLowerCase
        // External layout: each option is a struct whose single required field, circle or dot
        // after lowercasing, holds the payload.
        assertEquals(
            Seq(
                "    { type: struct, fields: closed::{ circle: { type: struct, fields: closed::{ r: { type: int, occurs: required } }, occurs: required } } },",
                "    { type: struct, fields: closed::{ dot: { type: int, occurs: required } } },"
            ),
            options(Schema(sum, variantNaming = lower))
        )
        // Internal layout puts a required tag field t, limited to the unmodified variant name,
        // before the payload fields; Dot's payload is an int, so only the tag remains. The option
        // structs are expected closed even under closedStructs = false.
        assertEquals(
            Seq(
                "    { type: struct, fields: closed::{ t: { type: string, valid_values: [\"Circle\"], occurs: required }, r: { type: int, occurs: required } } },",
                "    { type: struct, fields: closed::{ t: { type: string, valid_values: [\"Dot\"], occurs: required } } },"
            ),
            options(Schema(sum, representation = UnionRepresentation.Internal("t")), Config(closedStructs = false))
        )
        // The chain's head, Adjacent with t and c, outranks both the Internal representation and
        // the chain's later External entry.
        val chained = Schema[Any](
            sum,
            representation = UnionRepresentation.Internal("x"),
            representationChain = Maybe(Chunk(UnionRepresentation.Adjacent("t", "c"), UnionRepresentation.External))
        )
        // Index 1 is the Dot option: tag t holds Dot and content c holds the int payload.
        assertEquals(
            "    { type: struct, fields: closed::{ t: { type: string, valid_values: [\"Dot\"], occurs: required }, c: { type: int, occurs: required } } },",
            options(chained)(1)
        )
    end sumsInEachRepresentation

    @Test def constraintsRenderInOrder(): Unit =
        val schema = Schema[Any](
            product("P", field("a", str), field("b", int), field("c", Type.Optional("Option", Chunk.empty, int)), field("d", Type.Optional("Option", Chunk.empty, str))),
            constraints = Chunk(
                Constraint.Pattern(Chunk("a"), "^x"),
                Constraint.Max(Chunk("a"), 10, exclusive = true),
                Constraint.MinLength(Chunk("a"), 1),
                Constraint.MaxItems(Chunk("a"), 3),
                Constraint.Min(Chunk("a"), 0.5, exclusive = false),
                Constraint.Pattern(Chunk("a"), "y$"),
                Constraint.Min(Chunk("b"), 1, exclusive = false),
                Constraint.Min(Chunk("b"), 2, exclusive = true),
                Constraint.MaxLength(Chunk("b"), 4),
                Constraint.MaxLength(Chunk("b"), 8),
                Constraint.Max(Chunk("b"), 1e20, exclusive = false),
                Constraint.Format(Chunk("c"), "email"),
                Constraint.UniqueItems(Chunk("c")),
                Constraint.MaxLength(Chunk("d"), 5)
            )
        )
        // Keywords come out as container_length, codepoint_length, valid_values, then regex,
        // whatever the input order, and both patterns keep list order. For b the later bound of
        // each kind is kept, 8 over 4 and exclusive 2 over 1, and 1e20 is written as plain digits.
        // Format and UniqueItems leave no trace on c, d's length bound lands inside $null_or, and
        // an Optional type alone leaves both fields required.
        assertEquals(
            Seq(
                "    a: { type: string, container_length: range::[min, 3], codepoint_length: range::[1, max], " +
                    "valid_values: range::[0.5, exclusive::10], regex: \"^x\", regex: \"y$\", occurs: required },",
                "    b: { type: int, codepoint_length: range::[min, 8], valid_values: range::[exclusive::2, 100000000000000000000], occurs: required },",
                "    c: { type: $null_or::int, occurs: required },",
                "    d: { type: $null_or::{ type: string, codepoint_length: range::[min, 5] }, occurs: required },"
            ),
            text(schema).linesIterator.toSeq.slice(6, 10)
        )
    end constraintsRenderInOrder

    @Test def annotationsOnlyWhenEmitted(): Unit =
        val schema = Schema[Any](
            Type.Sum(
                "S",
                Chunk(Structure.Variant("V", product("V", Structure.Field("f", int, annotations = Chunk(Marker))), Chunk(Marker))),
                Chunk(Marker)
            ),
            representation = UnionRepresentation.Internal("t")
        )
        // Marker is a Scala object, so its runtime class name ends in $, and it is expected as a
        // quoted symbol.
        val marker = "'kyo.IonSchemaTest$Marker'"
        // In Emit mode annotations appear on the field, on the option struct from the variant's
        // own annotations, and after one_of from the sum's annotations.
        assertEquals(
            Seq(
                s"  one_of: [",
                s"    { type: struct, fields: closed::{ t: { type: string, valid_values: [\"V\"], occurs: required }, " +
                    s"f: { type: int, annotations: required::[$marker], occurs: required } }, annotations: required::[$marker] },",
                s"  ],",
                s"  annotations: required::[$marker],"
            ),
            text(schema, Config(annotationEmissionMode = Ion.AnnotationEmissionMode.Emit)).linesIterator.toSeq.slice(4, 8)
        )
        // Under Config.Default no annotation text appears anywhere.
        assertFalse(text(schema).contains("annotations"))
    end annotationsOnlyWhenEmitted

    @Test def recursionAndOpenBecomeAny(): Unit =
        val node = product("Node", field("next", Type.Optional("Option", Chunk.empty, product("Node"))), field("data", Type.Open("Json")))
        val tree = Type.Sum("Tree", Chunk(Structure.Variant("Branch", product("Branch", field("kids", Type.Collection("List", Chunk.empty, Type.Sum("Tree", Chunk.empty)))))))
        // The inner product reuses the enclosing name Node, so next is expected as $null_or::any;
        // the Open field keeps only its occurs.
        assertEquals(
            Seq("    next: { type: $null_or::any, occurs: required },", "    data: { occurs: required },"),
            text(Schema(node)).linesIterator.toSeq.slice(6, 8)
        )
        // Likewise the empty Tree sum nested in the list element is expected as any.
        assertTrue(text(Schema(tree)).contains("kids: { type: list, element: any, occurs: required }"))
    end recursionAndOpenBecomeAny

    @Test def encodeRendersDocument(): Unit =
        val document = IonSchema(
            IonSchema.Version.V2_0,
            Chunk(
                IonSchema.TypeDefinition("null", IonSchema.TypeExpr.Named("größe"), Maybe("say \"hi\"\n\\")),
                IonSchema.TypeDefinition(
                    "it's",
                    IonSchema.TypeExpr.Struct(
                        Chunk(
                            IonSchema.Field("$1", IonSchema.TypeExpr.Nullable(IonSchema.TypeExpr.Nullable(IonSchema.TypeExpr.Scalar("int"))), required = false),
                            IonSchema.Field("ok_1", IonSchema.TypeExpr.Named("a b"), required = true)
                        ),
                        closed = false
                    )
                )
            )
        )
        // The keyword null, non-ASCII names, and names holding an apostrophe, a dollar or a space
        // are expected single-quoted, with the apostrophe escaped, while ok_1 stays bare. The doc
        // escapes quotes, newline and backslash, nested Nullable gives two $null_or:: prefixes,
        // and the open struct drops closed::.
        assertEquals(
            """$ion_schema_2_0
              |
              |type::{
              |  name: 'null',
              |  _doc: "say \"hi\"\n\\",
              |  type: 'größe',
              |}
              |
              |type::{
              |  name: 'it\'s',
              |  type: struct,
              |  fields: {
              |    '$1': { type: $null_or::$null_or::int },
              |    ok_1: { type: 'a b', occurs: required },
              |  },
              |}
              |""".stripMargin,
            IonSchema.encode(document)
        )
    end encodeRendersDocument

    @Test def encodeToWritesUtf8AndFlushes(): Unit =
        var flushed = false
        var closed  = false
        // Records flush and close calls without passing them on, so the test can show that
        // encodeTo flushes but leaves the stream open for the caller.
        val out = new ByteArrayOutputStream:
            override def flush(): Unit = flushed = true
            override def close(): Unit = closed = true
        val document = IonSchema.fromSchema(Schema[Any](product("Größe"), documentation = Maybe("naïve ✓")))
        IonSchema.encodeTo(document, out)
        // The written bytes, read as UTF-8, must equal encode's text, the non-ASCII name and doc
        // included.
        assertEquals(IonSchema.encode(document), new String(out.toByteArray, StandardCharsets.UTF_8))
        assertTrue(IonSchema.encode(document).contains("naïve ✓"))
        assertTrue(flushed)
        assertFalse(closed)
    end encodeToWritesUtf8AndFlushes

    @Test def oneCallFormsUseTheGivenSchema(): Unit =
        // The given Schema[Int] describes a product rather than an Int, and the one-call forms are
        // expected to match explicit fromSchema on that given.
        given schema: Schema[Int] = Schema(product("P", field("a", int)))
        val open = Config(closedStructs = false)
        assertEquals(IonSchema.fromSchema(schema), IonSchema.from[Int])
        assertEquals(text(schema, open), IonSchema.encode[Int](open))
        val out = new ByteArrayOutputStream
        IonSchema.encodeTo[Int](out, open)
        assertEquals(text(schema, open), out.toString(StandardCharsets.UTF_8))
    end oneCallFormsUseTheGivenSchema

    @Test def rootsAndEmptyShapes(): Unit =
        // A Unit root is expected as an empty closed struct named Root.
        assertEquals("$ion_schema_2_0\n\ntype::{\n  name: Root,\n  type: struct,\n  fields: closed::{},\n}\n", text(Schema(Type.Primitive(PrimitiveKind.Unit))))
        assertTrue(text(Schema(product("E"))).contains("  name: E,\n  type: struct,\n  fields: closed::{},\n"))
        assertTrue(text(Schema(Type.Sum("U", Chunk.empty))).contains("  name: U,\n  one_of: [],\n"))
    end rootsAndEmptyShapes
end IonSchemaTest

/**
 * Shorthands for the tests: product accepts any number of fields, zero included, and text encodes
 * under Config.Default unless another Config is passed.
 */
object IonSchemaTest:
    object Marker

    val str: Type = Type.Primitive(PrimitiveKind.String)
    val int: Type = Type.Primitive(PrimitiveKind.Int)

    /**
     * A plain field has no default and is not optional, so it is expected with occurs: required.
     */
    def field(name: String, tpe: Type): Structure.Field = Structure.Field(name, tpe)

    def product(name: String, fields: Structure.Field*): Type = Type.Product(name, Chunk.from(fields))

    def text(schema: Schema[?], config: Config = Config.Default): String = IonSchema.encode(IonSchema.fromSchema(schema, config))
end IonSchemaTest
