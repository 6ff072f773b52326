package cc.hk2026.glasswing.ui

/** 4 个一级 Tab。 */
enum class Tab { Home, Nodes, Plans, Me }
