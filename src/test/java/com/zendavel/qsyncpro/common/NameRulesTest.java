/*
 * Checks how NaturalOrderComparator orders names and sizes, and which names CommonFunctions
 * accepts for new files and folders.
 */
package com.zendavel.qsyncpro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendavel.qsyncpro.common.naturalSort.NaturalOrderComparator;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules on names: the order in which the lists sort them (NaturalOrderComparator) and the
 * check that new folders, renames and search keys pass (CommonFunctions).
 */
public class NameRulesTest {

    @Test
    public void listsSortNumbersByValueAndLettersWithoutCase() {
        // Digits compare by value and letters ignore case, so a1 < A2 < a10 and every "a" name
        // comes before b1.
        List<String> names = new ArrayList<>(Arrays.asList("a10", "b1", "A2", "a1"));
        Collections.sort(names, new NaturalOrderComparator());
        assertEquals(Arrays.asList("a1", "A2", "a10", "b1"), names);

        // Any direction but 0 sorts the other way.
        Collections.sort(names, new NaturalOrderComparator(1));
        // The exact reverse of the ascending order above.
        assertEquals(Arrays.asList("b1", "a10", "A2", "a1"), names);
    }

    @Test
    public void sizesPassedAsLongSortByValue() {
        List<Long> sizes = new ArrayList<>(Arrays.asList(100L, 9L, 10L));
        // Longs compare as numbers, giving 9, 10, 100 rather than the text order 10, 100, 9.
        Collections.sort(sizes, new NaturalOrderComparator());
        assertEquals(Arrays.asList(9L, 10L, 100L), sizes);
    }

    @Test
    public void fileNameCheckRefusesEmptyDotsAndNasForbiddenCharacters() {
        // Spaces, digits, parentheses and a dot inside the name are accepted.
        assertTrue(CommonFunctions.validateFileName("Report 2024 (final).txt"));
        // A blank name, "..", a slash and a question mark are each refused.
        assertFalse(CommonFunctions.validateFileName("   "));
        assertFalse(CommonFunctions.validateFileName(".."));
        assertFalse(CommonFunctions.validateFileName("a/b"));
        assertFalse(CommonFunctions.validateFileName("what?"));
    }

    @Test
    public void newNamesMayNotStartWithADot() {
        // Only a leading dot is refused here; a dot later in the name passes.
        assertFalse(CommonFunctions.validateFileNameStartWith(".hidden"));
        assertTrue(CommonFunctions.validateFileNameStartWith("visible.txt"));
    }
}
