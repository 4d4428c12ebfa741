/*
 * Checks that a freshly built engine reports itself valid with engine version 1, which is the
 * value the voice pack's info row gives as engine_version.
 */
package com.samsung.SMT.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in the same Robolectric sandbox as the provider's tests: the library loads once per JVM. */
@RunWith(RobolectricTestRunner.class)
public class SmtTTSTest {
	@Test
	public void loadsTheEngineLibraryAndReadsItsVersion() {
		SmtTTS engine = new SmtTTS();
		assertTrue(engine.isValid());
		assertEquals(1, engine.getEngineVersion());
	}
}
