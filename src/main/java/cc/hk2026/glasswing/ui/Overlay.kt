/*
 * Lists the overlay screens, each carrying a fixed Chinese title string.
 */
package cc.hk2026.glasswing.ui

enum class Overlay(val title: String) {
    Usage("流量用量"), Devices("登录设备"), Orders("我的订单"), Invite("邀请好友"),
    Help("帮助中心"), Tickets("工单客服"), Notices("公告"), Redeem("兑换码"), Password("修改密码");
}
