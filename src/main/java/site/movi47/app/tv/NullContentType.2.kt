package site.movi47.app.tv

/**
 * Returns null for every item, so all items share one content type.
 */
private object NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
