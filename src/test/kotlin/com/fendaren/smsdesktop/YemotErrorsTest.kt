package com.fendaren.smsdesktop

import com.fendaren.smsdesktop.data.SendStatus
import com.fendaren.smsdesktop.data.YemotErrors
import java.net.ConnectException
import kotlin.test.assertEquals
import org.junit.Test

/** Translation of Yemot's errors and delivery reports into the Hebrew the app shows. */
class YemotErrorsTest {
    @Test
    fun firstMatchingRuleWinsAndUnknownTextKeepsItsStatusPrefix() {
        // "token ... expired" sits above the bare delivery "expired" rule.
        assertEquals("תוקף מפתח הגישה פג", YemotErrors.translate("ERROR", "Token has EXPIRED"))
        assertEquals("פג תוקף מעקב המסירה", YemotErrors.translate(null, "EXPIRED"))
        // An exception wrapper is stripped before matching and showing.
        assertEquals("מספר הנמען אינו תקין", YemotErrors.translate(null, "IllegalArgumentException(invalid phone 12)"))
        assertEquals("שגיאה בשרת ימות: something odd", YemotErrors.translate("EXCEPTION", "Error(something odd)"))
        assertEquals("שגיאה מימות", YemotErrors.translate("", "   "))
        assertEquals("לא ניתן להתחבר לשרת ימות", YemotErrors.fromThrowable(ConnectException("refused")))
    }

    @Test
    fun deliveryReportsMapToStatuses() {
        assertEquals(SendStatus.DELIVERED to "נמסר", YemotErrors.deliveryStatus(" delivrd "))
        assertEquals(SendStatus.SENT to "הועבר לשליחה", YemotErrors.deliveryStatus("ENROUTE"))
        assertEquals(SendStatus.SENT to null, YemotErrors.deliveryStatus("NULL"))
        assertEquals(SendStatus.FAILED to "היעד אינו נגיש", YemotErrors.deliveryStatus("ESME_RINVDSTADR"))
        assertEquals(SendStatus.FAILED to "שגיאה מימות: XYZ", YemotErrors.deliveryStatus("XYZ"))
    }
}
