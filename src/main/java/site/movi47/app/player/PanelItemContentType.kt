package site.movi47.app.player

internal class PanelItemContentType(
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * Every row reports a null content type, so all rows count as one type.
   */
  override fun invoke(i: Int): Any? {
    items[i] // Reads the item so an out-of-range index still throws
    return null
  }
}
