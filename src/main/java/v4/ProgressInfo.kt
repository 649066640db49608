package v4

/** Progress of a long operation on the key; the defaults mean that none is in progress. */
data class ProgressInfo(val done: Int = 0, val total: Int = 0)
