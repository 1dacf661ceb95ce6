/*
 * Keeps a user's best score for each level and difficulty pair, each packed into one int in a
 * serializable list, along with user id, name and comments. updateScore looks up the entry through
 * getRecoredIndex and then adds it or raises it. Only score changes and setComments set
 * isModified; the id and name setters leave it alone, and callers clear it with setModified.
 */
package com.brarotra.flightcontrol.serializable;

import java.io.Serializable;
import java.util.ArrayList;

public class ScoreStorage implements Serializable
{
	private String userId;
	private String userName;
	private ArrayList codes;
	private String comments;

	public int dummy;
	
	private boolean isModified;

	public ScoreStorage()
	{
		comments = "";
		codes = new ArrayList();
	}

	/**
	 * Difficulty goes in bits 28-31, levelId in bits 16-27 and score in the low 16 bits, so each
	 * must fit its field; for example (3, 2, 500) packs to 0x200301F4.
	 */
	public static int composeCode(int levelId, int difficulty, int score)
	{
		return (difficulty << 28) | (levelId << 16) | score;
	}

	public static int getDifficulty(int code)
	{
		return (code >>> 28) & 0xF;
	}

	public static int getLevelId(int code)
	{
		// The left shift drops the difficulty bits and the unsigned right shift keeps 12 bits;
		// 0x200301F4 gives 3.
		return code << 4 >>> 20;
	}

	public static int getScore(int code)
	{
		// Keeps the low 16 bits, so 0x200301F4 gives 500.
		return code << 16 >>> 16;
	}

	public int[] getCodes()
	{
		int[] ret = new int[codes.size()];
		for (int i = 0; i < codes.size(); ++i)
		{
			ret[i] = (Integer) codes.get(i);
		}
		return ret;
	}
	
	public String getComments()
	{
		return comments;
	}

	/**
	 * Returns the first matching entry, or -1 if there is none.
	 */
	public int getRecoredIndex(int mapId, int difficulty)
	{
		int myId;
		int myDifficulty;
		for (int i = 0; i < codes.size(); ++i)
		{
			int code = (Integer) codes.get(i);
			myId = getLevelId(code);
			myDifficulty = getDifficulty(code);
			if (myId == mapId && myDifficulty == difficulty)
			{
				return i;
			}
		}
		return -1;
	}

	public int getScore(int mapId, int difficulty)
	{
		int index = getRecoredIndex(mapId, difficulty);
		// A pair with no recorded entry reads as a score of 0.
		if (index < 0) return 0;
		return getScore((Integer) codes.get(index));
	}

	public String getUserId()
	{
		return userId;
	}

	public String getUserName()
	{
		return userName;
	}


	public boolean isModified()
	{
		return isModified;
	}
	
	public void setComments(String comments)
	{
		this.comments = comments;
		isModified = true;
	}

	public void setModified(boolean isModified)
	{
		this.isModified = isModified;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public boolean updateScore(int mapId, int difficulty, int score)
	{
		int index = getRecoredIndex(mapId, difficulty);
		if (index < 0)
		{
			codes.add(composeCode(mapId, difficulty, score));
			isModified = true;
			return true;
		}
		else if (getScore((Integer) codes.get(index)) < score)
		{
			codes.set(index, composeCode(mapId, difficulty, score));
			isModified = true;
			return true;
		}
		return false;
	}
	
}
