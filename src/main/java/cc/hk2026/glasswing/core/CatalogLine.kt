/*
 * Derives the country code, display name and region from the line name, recomputing them on every
 * read.
 */
package cc.hk2026.glasswing.core

/** 线路条目：名称与标签；国家代码与显示名由名称拆分得到。 */
data class CatalogLine(val name: String, val tags: List<String>) {
    private val split get() = NodeParser.splitCountry(name)
    val cc: String get() = split.first
    /**
     * If the split leaves an empty remainder, the whole name is used.
     */
    val displayName: String get() = split.second.ifEmpty { name }
    val region: String get() = Node.regionOf(cc)

    /** 返回第一个被任一标签匹配的类型，都不匹配时取最后一个类型。 */
    fun lineType(types: List<String>): String? =
        types.firstOrNull { t -> tags.any { Node.matches(it, t) } } ?: types.lastOrNull()
}
