/*
 * Checks CssTokenizer by flattening every token into a "type:text:number" string and comparing it
 * with the expected sequence. The cases cover selectors, declarations, numbers with units, url()
 * forms, comments, HTML comment markers and where hyphens go.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CssTokenizerTest {
    /**
     * Reads tokenType before the first nextToken, so the constructor must already have read the
     * first token; the loop stops at type -1, and trim drops the last space.
     */
    private static String tokens(final String css) {
        final CssTokenizer t = new CssTokenizer(null, css);
        final StringBuffer out = new StringBuffer();
        while (t.tokenType != -1) {
            out.append(t.tokenType).append(':').append(t.tokenText).append(':').append(t.tokenNumber).append(' ');
            t.nextToken(false);
        }
        return out.toString().trim();
    }

    @Test
    public void selectorsAndDeclarations() {
        assertEquals("-6:top:0 123::0 -2:color:0 58::0 -6:f00:0 59::0 125::0",
                tokens("#top { color: #f00; }"));
        assertEquals("46::0 -2:a:0 -17::0 -4:b c:0", tokens(".a ~= 'b c'"));
    }

    @Test
    public void numbersCarryUnitsInThousandths() {
        // Numbers are kept times 1000: 1.5px gives 1500 with text px, -20% gives -20000 with text
        // %, and .5 gives 500.
        assertEquals("-9:px:1500 -8:%:-20000 -7::500 -7::12000", tokens("1.5px -20% .5 12"));
    }

    @Test
    public void urlsFunctionsAndCommentsAreRead() {
        assertEquals("-10:a b.png:0 -10:x.gif:0 -16:rgb:0", tokens("url( a b.png) /* c */ url(\"x.gif\") // d\nrgb("));
        assertEquals("-19:<!--:0 -2:p:0 -20:-->:0", tokens("<!-- <x p -->"));
    }

    @Test
    public void hyphensStartNamesOrStandAlone() {
        assertEquals("-2:--main:0 58::0 -2:red:0", tokens("--main: red"));
        // A hyphen followed by a space stands alone as type 45, while in -.5 and -x it joins what
        // follows.
        assertEquals("-7::2000 45::0 -7::1000 -7::-500 -2:-x:0", tokens("2 - 1 -.5 -x"));
    }
}
