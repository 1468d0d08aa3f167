package kyo

/** An optional value: `Present(value)` or `Absent`. */
enum Maybe[+A] derives CanEqual:
    case Present(value: A)
    case Absent

    /** The present value. Throws `NoSuchElementException` when absent. */
    def get: A =
        this match
            case Present(value) => value
            case Absent         => throw new NoSuchElementException("Maybe.Absent.get")
    end get
end Maybe

object Maybe:
    /** A present value. */
    def apply[A](value: A): Maybe[A] = Present(value)

    /** An absent value. */
    def empty[A]: Maybe[A] = Absent

    /** Whether the given value is absent. */
    def isEmpty[A](maybe: Maybe[A]): Boolean =
        maybe match
            case Present(_) => false
            case Absent     => true
end Maybe
