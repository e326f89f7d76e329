/*
 * Turns a mood into a no-argument callback that forwards its slug and label.
 */
package site.movi47.app.tv

internal class MoodCategoryAction(
    private val onCategory: (slug: String, label: String) -> Unit,
    val mood: Mood,
) : () -> Unit {
    override fun invoke() {
        onCategory(mood.slug, mood.label)
    }
}
