package com.fendaren.smsdesktop.ui

/**
 * מוציא קוד אימות מגוף הודעת SMS: רצף של 4–8 ספרות שאינו צמוד לספרות אחרות או למקפים.
 */
object CodeFinder {
    /**
     * The lookarounds reject digits inside longer runs or dashed numbers: "050-1234567" yields no
     * code.
     */
    private val CODE = Regex("(?<![\\d-])(\\d{4,8})(?![\\d-])")

    /** הקוד הראשון בהודעה, או null אם לא נמצא. */
    fun extractCode(body: String): String? = CODE.find(body)?.groupValues?.get(1)
}
