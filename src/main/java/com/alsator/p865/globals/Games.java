package com.alsator.p865.globals;

/**
 * Games a user plays and the badges they earn. The ordinals are the server's game and badge ids and are stored in
 * the database, so the order is fixed.
 */
public class Games {

	public enum games {
		/**
		 * Ordinal 0. New games go only after the last entry, since the stored ids follow the
		 * order.
		 */
		GameWhitePaperReader,
		GameAttentInPolls,
		GameDiscoverBeacons,
		GameShareContent,
		GameCodebreaker
	}

	public enum badges {
		/**
		 * Ordinal 0 stands for no badge earned.
		 */
		BadgeNone,
		BadgeBronze,
		BadgeSilver,
		BadgeGold
	}
}
