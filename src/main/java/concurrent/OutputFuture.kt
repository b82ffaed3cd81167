package concurrent

/** The future a transform or listener writes to (DispatchTask kinds 6 and 7); callers use it only as a type. */
interface OutputFuture
