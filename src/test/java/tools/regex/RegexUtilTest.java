/*
 * Checks RegexUtil's whole-string, find-anywhere and prefix matching, and its group extraction. It
 * also checks a static list of matched items that setStaticItemsList fills for getMatchItemByNum
 * and that clearMatchItemsList empties.
 */
package tools.regex;

import java.util.Arrays;

import org.testng.Assert;
import org.testng.annotations.Test;

public class RegexUtilTest {

    @Test
    public void matching() {
        Assert.assertTrue(RegexUtil.matches("abc123", "[a-z]+\\d+"));
        // matches needs the whole input to match, so the trailing x fails, while match finds the
        // pattern anywhere.
        Assert.assertFalse(RegexUtil.matches("abc123x", "[a-z]+\\d+"));
        Assert.assertTrue(RegexUtil.match("xx abc123 yy", "[a-z]+\\d+"));
        Assert.assertTrue(RegexUtil.matchOrNot("2024", "\\d{4}"));
        Assert.assertTrue(RegexUtil.matchStartPart("id=7;x", "id=\\d"));
        // matchStartPart accepts a match only at the start of the input.
        Assert.assertFalse(RegexUtil.matchStartPart("x;id=7", "id=\\d"));
    }

    @Test
    public void groupsAndItems() {
        String content = "a=1, b=2, c=";
        // The groups of every match are listed in order; "c=" has no digit, so it adds nothing.
        Assert.assertEquals(RegexUtil.getMultipleMatchItems(content, "(\\w)=(\\d)"), Arrays.asList("a", "1", "b", "2"));
        Assert.assertEquals(RegexUtil.getMatchItemByRegex(content, "(\\w)=(\\d)", 2), "1");
        // The group index applies to the first match, and 0 is the whole match text.
        Assert.assertEquals(RegexUtil.getMatchItemByRegex(content, "(\\w)=(\\d)", 0), "a=1");
        // An index past the group count, or no match at all, gives the string "null".
        Assert.assertEquals(RegexUtil.getMatchItemByRegex(content, "(\\w)=(\\d)", 3), "null");
        Assert.assertEquals(RegexUtil.getMatchItemByRegex(content, "z=(\\d)", 1), "null");

        RegexUtil.setStaticItemsList(content, "(\\w)=(\\d)");
        // Items count from 1.
        Assert.assertEquals(RegexUtil.getMatchItemByNum(1), "a");
        Assert.assertEquals(RegexUtil.getMatchItemByNum(4), "2");
        RegexUtil.clearMatchItemsList();
        Assert.assertEquals(RegexUtil.getMatchItemByNum(1), "null");
    }
}
