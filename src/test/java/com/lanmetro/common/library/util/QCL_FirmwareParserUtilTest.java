/*
 * Tests the static comparisons of QCL_FirmwareParserUtil. validNASFWversion takes the minimum
 * first and the NAS version second; compareAPPversion takes the limit first and is negative when
 * the second version is older. Dotted parts are compared as numbers, a missing part counts as
 * zero, and an empty or null NAS version fails.
 */
package com.lanmetro.common.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The version gates of the login: firmware below 4.2.0 is refused (error 61), a NAS sync app
 * below 4.0.2 is refused (error 131), and features check the session's firmware the same way.
 */
public class QCL_FirmwareParserUtilTest {

    @Test
    public void loginGatePassesTheMinimumAndNewerAndRefusesOlder() {
        assertTrue(QCL_FirmwareParserUtil.validNASFWversion("4.2.0", "4.2.0"));
        assertTrue(QCL_FirmwareParserUtil.validNASFWversion("4.2.0", "5.1.0"));
        assertFalse(QCL_FirmwareParserUtil.validNASFWversion("4.2.0", "4.1.9"));
    }

    @Test
    public void partsCompareAsNumbersNotAsText() {
        // As text, "10.0.0" sorts before "4.2.0"; these pass only because 10 > 4 and, in 4.10.0,
        // 10 > 2.
        assertTrue(QCL_FirmwareParserUtil.validNASFWversion("4.2.0", "10.0.0"));
        assertTrue(QCL_FirmwareParserUtil.validNASFWversion("4.2.0", "4.10.0"));
    }

    @Test
    public void missingPartsCountAsZeroAndBuildSuffixesAreIgnored() {
        // "4.1" is read as 4.1.0, so the comparison is 0.
        assertEquals(0, QCL_FirmwareParserUtil.compareNASFWversion("4.1.0", "4.1"));
        // A fourth part and a bracketed build suffix must not stop 4.2.0 and 4.3.6 from passing
        // the 4.2.0 minimum.
        assertTrue(QCL_FirmwareParserUtil.validNASFWversion("4.2.0", "4.2.0.2466"));
        assertTrue(QCL_FirmwareParserUtil.validNASFWversion("4.2.0", "4.3.6(20200101)"));
    }

    @Test
    public void emptyOrMissingNasVersionIsNotValid() {
        // Both an empty and a null NAS version give false rather than an exception.
        assertFalse(QCL_FirmwareParserUtil.validNASFWversion("5.2.0", ""));
        assertFalse(QCL_FirmwareParserUtil.validNASFWversion("5.2.0", null));
    }

    @Test
    public void syncAppOlderThanTheLoginLimitComparesBelowZero() {
        // Equal versions give 0, so a gate refusing only results below zero lets 4.0.2 itself
        // through.
        assertTrue(QCL_FirmwareParserUtil.compareAPPversion("4.0.2", "4.0.1") < 0);
        assertTrue(QCL_FirmwareParserUtil.compareAPPversion("4.0.2", "4.0.2") >= 0);
    }
}
