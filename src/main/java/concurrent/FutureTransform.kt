package concurrent

/** The transform between an [InputFuture] and an [OutputFuture] (DispatchTask kind 6); callers use it only as a type. */
interface FutureTransform
