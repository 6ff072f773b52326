package cc.hk2026.glasswing.core

/** 文章条目：分类、标题与正文 */
data class Article(val id: Int, val category: String, val title: String, val body: String)
