package picker

/** What the photo picker offers. */
interface PickInput

object ImageOnly : PickInput

object VideoOnly : PickInput

object AnyMedia : PickInput
