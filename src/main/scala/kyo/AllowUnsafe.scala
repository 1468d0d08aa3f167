package kyo

/** A permission to run a call with side effects, such as writing to a stream.
  *
  * No instance is found implicitly: a caller brings one into scope on purpose with
  * `import kyo.AllowUnsafe.Granted.given`.
  */
final class AllowUnsafe private ()

object AllowUnsafe:

    /** Holds the permission, so that only an explicit import brings it into scope. */
    object Granted:
        given AllowUnsafe = new AllowUnsafe
end AllowUnsafe
