/*
 * Checks PayloadDecoder's key=value parsing on semicolon-separated payloads: an absent or empty
 * key reads as "", a repeated key keeps its last value, and a value is split off only at its first
 * '='.
 */
package at.dalvevex.dmfwalk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PayloadDecoderTest
{
    @Test
    public void missingKeyReadsEmptyAndLaterDuplicateWins()
    {
        PayloadDecoder dec = new PayloadDecoder("id=4;title=Alt;title=Neu");
        assertEquals(4, dec.getId());
        assertEquals("Neu", dec.getTitle());
        assertEquals("", dec.getCast());
    }

    @Test
    public void emptyValueReadsEmptyAndValueKeepsItsEqualsSigns()
    {
        PayloadDecoder dec = new PayloadDecoder("id=5;title=1+1=2;cast=");
        assertEquals("1+1=2", dec.getTitle());
        assertEquals("", dec.getCast());
    }
}
