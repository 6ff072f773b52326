/*
 * Drawing tree in which G holds child nodes and S holds one GiftShape.
 */
package cc.hk2026.glasswing.ui

sealed class GiftNode {
    class G(val deg: Float, val px: Float, val py: Float, val kids: List<GiftNode>) : GiftNode()
    class S(val shape: GiftShape) : GiftNode()
}
