/*
 * Tests three basic runtime pieces. An expired licence must stop the translator from being built.
 * Tuple keys must compare by their items and copy their input. SAMPL.cross must build distinct
 * tuples in insertion order.
 */
package sampl;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

import sampl.lang.SAMPL;
import sampl.lang.Translator;

public class FoundationTest {
	@Test
	public void licenceRefusesEveryUse() throws Exception {
		// With the licence expired and getLBits at zero, building a Translator must throw with the
		// expiry message.
		License lic = new License(".", new Environment());
		assertTrue(lic.hasExpired());
		assertEquals(0, lic.getLBits());
		try {
			new Translator(new Translator.Options());
			fail("the licence check passed");
		} catch (LicenseException e) {
			assertEquals("License has expired", e.getMessage());
		}
	}

	@Test
	public void tupleKeysEqualByItemsAndCopyTheArray() {
		Object[] items = { 1.0, "a" };
		Tuple t = new Tuple(items);
		// After this change t must still read "a", which shows that the constructor copied the
		// array.
		items[1] = "b";
		assertEquals("a", t.get(1));
		Tuple u = new Tuple(new Object[] { 1.0, "a" });
		assertEquals(t, u);
		assertEquals(t.hashCode(), u.hashCode());
		// items now holds {1.0, "b"}, so a tuple built from it must differ from t.
		assertNotEquals(t, new Tuple(items));
	}

	@Test
	public void crossGivesDistinctTuples() {
		Set<Object> a = new LinkedHashSet<Object>(Arrays.asList(1.0, 2.0));
		Set<Object> b = new LinkedHashSet<Object>(Arrays.asList("a", "b"));
		Set<Tuple> c = SAMPL.cross(a, b, 1, 1);
		assertEquals(4, c.size());
		assertTrue(c.contains(new Tuple(new Object[] { 2.0, "b" })));
		// Doubles print without a trailing .0, and the order runs through a first and then b.
		assertEquals("[(1,a), (1,b), (2,a), (2,b)]", c.toString());
	}
}
