package concurrent

/** The future a transform reads from (DispatchTask kind 6); callers use it only as a type. */
interface InputFuture
