/*
 * Holds icon outlines as lists of SVG path-data strings, where each list entry is a separate
 * subpath.
 */
package cc.hk2026.glasswing.ui

object Ico {
    /**
     * The first string draws a full circle as two 180-degree arcs, a form also used in routes,
     * captain and search.
     */
    val compass = listOf("M3,12a9,9 0 1,0 18,0a9,9 0 1,0 -18,0", "M15.5 8.5l-2 5-5 2 2-5z")
    val routes = listOf("M4,18a2,2 0 1,0 4,0a2,2 0 1,0 -4,0", "M16,6a2,2 0 1,0 4,0a2,2 0 1,0 -4,0", "M8 18h6a3 3 0 0 0 0-6h-4a3 3 0 0 1 0-6h6")
    val ship = listOf("M3 15h18l-3 5H6z", "M12 3v12", "M12 5l6 7h-6")
    val captain = listOf("M8,8a4,4 0 1,0 8,0a4,4 0 1,0 -8,0", "M4 21c1.5-4 4.5-6 8-6s6.5 2 8 6")
    val search = listOf("M4,11a7,7 0 1,0 14,0a7,7 0 1,0 -14,0", "M20 20l-3.5-3.5")
    val chevron = listOf("M9 6l6 6-6 6")
    val tugrik = listOf("M3.6 4h12.8", "M10 4v12", "M4.9 9.8h10.2", "M4.9 13.2h10.2")
    val check = listOf("M5 12.5l4.5 4.5L19 7.5")
    val crown = listOf("M3 8l4.5 3.5L12 5l4.5 6.5L21 8l-2 11H5z")
    val arrowRight = listOf("M5 12h14", "M13 6l6 6-6 6")
    /**
     * Its coordinates reach 95 by 46, far beyond the other icons here, which all stay within 21.
     */
    val shipLine = listOf("M5 34 L95 34 L84 46 L16 46 Z", "M28 34 V24 H52 V15 H66 V34", "M60 15 V5", "M60 7 L72 10 L60 13", "M14 40 H86")
    /**
     * Same as shipLine without its last two paths.
     */
    val shipLineWide = listOf("M5 34 L95 34 L84 46 L16 46 Z", "M28 34 V24 H52 V15 H66 V34", "M60 15 V5")
}
