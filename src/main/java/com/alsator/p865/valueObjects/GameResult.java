/*
 * Records one game's outcome: a badge, points and a count. The game is fixed by the constructor
 * and has no setter. The badge starts at BadgeNone, and points and count start at 0 until set.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.globals.Games;

public class GameResult {
	private Games.games _game;
	private Games.badges _badge;
	private int _points;
	private int _count;

	/**
	 * FIELDS
	 */
	public Games.games getGame() {
		return _game;
	}

	public Games.badges getBadge() {
		return _badge;
	}

	public void setBadge(Games.badges value) {
		_badge = value;
	}


	public int getPoints() {
		return _points;
	}

	public void setPoints(int value) {
		_points = value;
	}

	public int getCount() {
		return _count;
	}

	public void setCount(int value) {
		_count = value;
	}

	/* CTOR */
	public GameResult(Games.games game) {
		_game = game;
		_badge = Games.badges.BadgeNone;
	}

}
