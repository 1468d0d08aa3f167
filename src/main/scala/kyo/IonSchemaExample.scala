/*
 * Hand-builds the Schema givens for a record and a two-variant sum, then prints the Ion Schema of
 * each: the record as a string through encode, the sum written straight to System.out. The record
 * schema adds a minimum name length, distinct tags and a doc string. The sum lays its variants out
 * with an internal tag field named kind.
 */
package kyo

import kyo.AllowUnsafe.Granted.given
import kyo.Structure.PrimitiveKind
import kyo.Structure.Type

/** Prints the Ion Schema of a record and of a sum type. */
object IonSchemaExample:

    final case class Person(name: String, nickname: Option[String], tags: List[String]) derives CanEqual

    enum Shape derives CanEqual:
        case Circle(radius: Double)
        case Square(side: Double)
    end Shape

    given Schema[Person] =
        Schema(
            Type.Product(
                "Person",
                Chunk(
                    Structure.Field("name", Type.Primitive(PrimitiveKind.String)),
                    Structure.Field("nickname", Type.Optional("Option", Chunk.empty, Type.Primitive(PrimitiveKind.String)), optional = true),
                    Structure.Field("tags", Type.Collection("List", Chunk.empty, Type.Primitive(PrimitiveKind.String)))
                )
            ),
            constraints = Chunk(Schema.Constraint.MinLength(Chunk("name"), 1), Schema.Constraint.UniqueItems(Chunk("tags"))),
            documentation = Maybe("A person and their tags.")
        )

    given Schema[Shape] =
        // Each variant's payload is a product named like the variant, with one Double field, so
        // Circle carries radius and Square carries side.
        def shape(name: String, field: String): Structure.Variant =
            Structure.Variant(name, Type.Product(name, Chunk(Structure.Field(field, Type.Primitive(PrimitiveKind.Double)))))
        Schema(
            Type.Sum("Shape", Chunk(shape("Circle", "radius"), shape("Square", "side"))),
            representation = Schema.UnionRepresentation.Internal("kind")
        )
    end given

    def main(args: Array[String]): Unit =
        print(IonSchema.encode[Person]())
        println()
        IonSchema.encodeTo[Shape](System.out)
    end main
end IonSchemaExample
