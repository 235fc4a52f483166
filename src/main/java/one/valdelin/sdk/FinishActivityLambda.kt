package one.valdelin.sdk

/**
 * Finishes the activity hosting [fragment].
 */
internal class FinishActivityLambda(
    private val fragment: ValdelinWebViewFragment,
) : () -> Unit {
    override fun invoke() {
        // Throws IllegalStateException if the fragment is no longer attached.
        fragment.requireActivity().finish()
    }
}
