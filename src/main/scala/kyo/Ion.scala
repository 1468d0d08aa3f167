package kyo

/** Settings of the Ion format. */
object Ion:

    /** Whether annotations of types, fields and variants are written to the output. */
    enum AnnotationEmissionMode derives CanEqual:
        case Suppress
        case Emit
    end AnnotationEmissionMode
end Ion
