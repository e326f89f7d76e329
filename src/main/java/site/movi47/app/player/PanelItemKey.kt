/*
 * Adapts a key function taking index and item into an index-only lookup.
 */
package site.movi47.app.player

internal class PanelItemKey(
  private val key: (Int, Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(i: Int): Any = key(i, items[i])
}
