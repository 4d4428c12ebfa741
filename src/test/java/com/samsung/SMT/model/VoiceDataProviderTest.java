/*
 * Drives the voice pack's content provider only through a ContentResolver, so every request takes
 * the same routing the engine's own calls would. Queries pick their answer with a one-element
 * projection and read the single row by column name. Files are opened by a path appended to the
 * authority and decoded as UTF-8.
 */
package com.samsung.SMT.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Calls the provider as the engine does: through a ContentResolver on the manifest's authority. */
@RunWith(RobolectricTestRunner.class)
public class VoiceDataProviderTest {
	private static final String AUTHORITY = "content://com.samsung.SMT.lang_en_US_f1";

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * The projection's single entry selects the answer; selection, arguments and sort order are
	 * unused and passed as null.
	 */
	private Cursor query(String name) {
		return resolver.query(Uri.parse(AUTHORITY), new String[] { name }, null, null, null);
	}

	/**
	 * Try-with-resources closes the stream before the descriptor; an unmatched path makes
	 * openAssetFileDescriptor throw FileNotFoundException, which the suffix test relies on.
	 */
	private String read(String path) throws IOException {
		try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(Uri.parse(AUTHORITY + "/" + path), "r");
				InputStream in = descriptor.createInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void voiceDataInfoDescribesThePackAndRemembersThePreviousVersion() {
		try (Cursor first = query("voice_data_info")) {
			assertEquals(1, first.getCount());
			first.moveToFirst();
			assertEquals("eng-USA", first.getString(first.getColumnIndexOrThrow("voice_data_language_code")));
			assertEquals("f1", first.getString(first.getColumnIndexOrThrow("voice_data_variant")));
			assertEquals("1.0.0", first.getString(first.getColumnIndexOrThrow("voice_data_version")));
			assertEquals("1", first.getString(first.getColumnIndexOrThrow("engine_version")));
			assertEquals("0", first.getString(first.getColumnIndexOrThrow("min_engine_version")));
			// The first query reports "0" and the second reports "1.0.0", so each query stores the
			// current version as the next query's previous version; an earlier query in the same
			// application would change this value.
			assertEquals("0", first.getString(first.getColumnIndexOrThrow("prev_voice_data_version")));
			assertEquals("1", first.getString(first.getColumnIndexOrThrow("notice_version")));
		}
		try (Cursor second = query("voice_data_info")) {
			second.moveToFirst();
			assertEquals("1.0.0", second.getString(second.getColumnIndexOrThrow("prev_voice_data_version")));
		}
	}

	@Test
	public void voiceDataListsNamesOnlyVoiceDataFiles() {
		try (Cursor lists = query("voice_data_lists")) {
			// File paths come back as the column names of a cursor that has no rows.
			assertArrayEquals(new String[] { "voice/eng_USA_f1.dt" }, lists.getColumnNames());
			assertEquals(0, lists.getCount());
		}
	}

	@Test
	public void unknownOrEmptyProjectionAnswersNull() {
		// Only exact projection names are answered, so "voice_data", a prefix of both accepted
		// names, still gets null.
		assertNull(query("voice_data"));
		assertNull(query(""));
	}

	@Test
	public void openAssetFileFindsBySuffixAndNotice() throws IOException {
		// The short name matches voice/eng_USA_f1.dt by its ending.
		assertEquals("placeholder voice data\n", read("USA_f1.dt"));
		assertTrue(read("NOTICE").startsWith("English (United States) voice data"));
		try {
			resolver.openAssetFileDescriptor(Uri.parse(AUTHORITY + "/missing.qs"), "r");
			fail("no asset ends with missing.qs");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void getTypeNamesThePackAndWritesChangeNothing() {
		Uri uri = Uri.parse(AUTHORITY);
		// Inserts return null, and updates and deletes report zero rows whatever their arguments.
		assertEquals("SMTLanguagePack", resolver.getType(uri));
		assertNull(resolver.insert(uri, null));
		assertEquals(0, resolver.update(uri, null, null, null));
		assertEquals(0, resolver.delete(uri, null, null));
	}
}
