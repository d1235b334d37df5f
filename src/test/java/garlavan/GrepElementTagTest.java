/*
 * Checks that index counts matches in document order, nested ones included, and that a missing tag
 * gives an empty string.
 */
package garlavan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GrepElementTagTest {

        @Test
        public void picksTheIndexedElementOrNothing() {
                GrepElementTag greptag = new GrepElementTag();
                String xml = "<Request><RequestNumber>1</RequestNumber><Item><RequestNumber>2</RequestNumber></Item></Request>";
                // Index 1 is the nested element, because the outer RequestNumber comes first.
                assertEquals("2", greptag.gettagvalue(xml, "RequestNumber", 1));
                assertEquals("", greptag.gettagvalue(xml, "Missing", 0));
        }

}
