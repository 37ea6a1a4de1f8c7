/*
 * Checks what c.a is expected to put into a fresh map for a URI's query, and that a malformed pair
 * throws.
 */
package com.android.vending.licensing.a;

import org.junit.Test;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class QueryParserTest
{
    private static Map<String, String> parse(String uri)
    {
        Map<String, String> pairs = new HashMap<String, String>();
        c.a(URI.create(uri), pairs);
        return pairs;
    }

    @Test
    public void decodesPairsKeepsNamesWithoutValueAndTheLastOfARepeatedName()
    {
        // %20 and + are expected to become spaces; empty, which has no '=', and blank, which has
        // nothing after it, both map to null.
        Map<String, String> pairs = parse("http://h/p?file%20url=http%3A%2F%2Fx%2Fa+b&empty&blank=&n=1&n=2");
        assertEquals("http://x/a b", pairs.get("file url"));
        assertTrue(pairs.containsKey("empty") && pairs.get("empty") == null);
        assertTrue(pairs.containsKey("blank") && pairs.get("blank") == null);
        // n comes twice and the later 2 wins, which leaves four keys.
        assertEquals("2", pairs.get("n"));
        assertEquals(4, pairs.size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void malformedPairThrows()
    {
        parse("http://h/p?a=b=c");
    }
}
