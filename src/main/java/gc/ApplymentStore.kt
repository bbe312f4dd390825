package gc

/**
 * Where the making of a marketing campaign stands on this device: busy while the user goes
 * through its creation steps; reset forgets the steps done.
 */
object ApplymentStore {
    private var busy = false
    private val done = mutableSetOf<String>()

    fun isBusy() = busy

    fun setBusy(busy: Boolean) {
        this.busy = busy
    }

    /** Marks a creation step done (by its title) / whether it is. */
    fun markDone(step: String) = done.add(step)
    fun isDone(step: String) = step in done

    fun reset() = done.clear()
}
