package kyo

/** The place in the code where an error was raised. */
final case class Frame(description: String) derives CanEqual

object Frame:
    /** The frame of errors raised inside this library. */
    val internal: Frame = Frame("kyo internal")
end Frame
