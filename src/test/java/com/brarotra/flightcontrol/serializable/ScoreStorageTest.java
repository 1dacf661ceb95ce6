/*
 * Tests ScoreStorage's packed score codes, its rule of keeping only a higher score per level and
 * difficulty, its modified flag, and that a copy made by Java serialization keeps user, comments,
 * flag and codes. The expected codes pin the bit layout: difficulty in the top four bits, level in
 * the next twelve, score in the low sixteen.
 */
package com.brarotra.flightcontrol.serializable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class ScoreStorageTest
{
	@Test
	public void codePacksLevelDifficultyAndScore()
	{
		int code = ScoreStorage.composeCode(3, 2, 500);
		// 2 << 28 is 0x20000000, 3 << 16 is 0x00030000 and 500 is 0x1F4, together 0x200301F4.
		assertEquals(0x200301F4, code);
		assertEquals(3, ScoreStorage.getLevelId(code));
		assertEquals(2, ScoreStorage.getDifficulty(code));
		assertEquals(500, ScoreStorage.getScore(code));

		// The top of every range, with the sign bit set by difficulty 15.
		int top = ScoreStorage.composeCode(4095, 15, 65535);
		// Level 12 bits (0 to 4095), difficulty 4 bits (0 to 15), score 16 bits (0 to 65535); the
		// getters must still give 15 from a negative code.
		assertEquals(4095, ScoreStorage.getLevelId(top));
		assertEquals(15, ScoreStorage.getDifficulty(top));
		assertEquals(65535, ScoreStorage.getScore(top));
	}

	@Test
	public void keepsOnlyTheBestScorePerLevelAndDifficulty()
	{
		ScoreStorage storage = new ScoreStorage();
		// A level and difficulty with no entry reads as 0, and a new storage starts unmodified.
		assertEquals(0, storage.getScore(3, 2));
		assertFalse(storage.isModified());

		// The first score for a key counts as an update and sets the modified flag.
		assertTrue(storage.updateScore(3, 2, 500));
		assertTrue(storage.isModified());
		assertTrue(storage.updateScore(3, 1, 100));
		assertEquals(100, storage.getScore(3, 1));

		// Clearing the flag shows that the following equal and lower scores leave it clear.
		storage.setModified(false);
		// An equal score is not an update; only a higher one replaces the stored score.
		assertFalse(storage.updateScore(3, 2, 500));
		assertFalse(storage.updateScore(3, 2, 499));
		assertFalse(storage.isModified());
		assertEquals(500, storage.getScore(3, 2));

		assertTrue(storage.updateScore(3, 2, 700));
		assertTrue(storage.isModified());
		// Codes keep the order keys were first stored in; raising the score of 3, 2 replaces its
		// code in place.
		assertArrayEquals(new int[] { ScoreStorage.composeCode(3, 2, 700), ScoreStorage.composeCode(3, 1, 100) },
				storage.getCodes());
		// Same difficulty on another level is a separate key, still 0.
		assertEquals(0, storage.getScore(4, 2));
	}

	@Test
	public void commentsMarkTheRecordModified()
	{
		ScoreStorage storage = new ScoreStorage();
		// Comments start as an empty string, not null, and setting them marks the storage
		// modified.
		assertEquals("", storage.getComments());
		storage.setComments("fast");
		assertEquals("fast", storage.getComments());
		assertTrue(storage.isModified());
	}

	@Test
	public void readsBackWhatJavaSerializationWrote() throws Exception
	{
		ScoreStorage storage = new ScoreStorage();
		storage.setUserId("id-7");
		storage.setUserName("Pilot");
		storage.setComments("fast");
		storage.updateScore(3, 2, 500);
		storage.updateScore(9, 0, 12);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(storage);
		}
		ScoreStorage read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
		{
			// The copy must also report modified, as the original did after its updates.
			read = (ScoreStorage) in.readObject();
		}
		assertEquals("id-7", read.getUserId());
		assertEquals("Pilot", read.getUserName());
		assertEquals("fast", read.getComments());
		assertTrue(read.isModified());
		assertArrayEquals(storage.getCodes(), read.getCodes());
	}
}
