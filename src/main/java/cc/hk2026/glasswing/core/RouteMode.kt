/*
 * Two routing modes, each carrying its display title.
 */
package cc.hk2026.glasswing.core

/** 路由模式。 */
enum class RouteMode(val title: String) {
    Smart("智能分流"), Global("全局代理")
}
