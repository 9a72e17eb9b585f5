/*
 * When a recommendations container loads, every child is hidden, and then only tiles whose
 * validity window includes the current time are shown again; children of other types stay hidden.
 * A missing validFrom or validTo leaves that side open, so a tile with neither is shown.
 */
package com.alsator.p865.controller;

import com.velsania.ContentContainer;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerRecommendations;
import com.alsator.p865.valueObjects.ContainerRecommendationsTile;

import java.util.Date;

public class RecommendationsHandler extends BaseHandler {

	// methods - protected

	@Override
	protected void loadContainer(ContainerBase container) {
		super.loadContainer(container);

		if(container instanceof ContainerRecommendations) {
			ContainerRecommendations containerRecommendations = (ContainerRecommendations)container;

			// hide all recommendations, show only currently valid tiles
			for(ContentContainer child : containerRecommendations.getChildren()) {
				child.setIsHidden(true);

				if(child instanceof ContainerRecommendationsTile) {
					ContainerRecommendationsTile containerRecommendationsTile = (ContainerRecommendationsTile)child;

					// A validFrom after now or a validTo before now skips the unhide; each test
					// builds its own Date for the current time.
					if(containerRecommendationsTile.getValidFrom() != null && containerRecommendationsTile.getValidFrom().after(new Date()))
						// too early
						continue;
					else if(containerRecommendationsTile.getValidTo() != null && containerRecommendationsTile.getValidTo().before(new Date()))
						// too late
						continue;

					child.setIsHidden(false);
				}
			}
		}
	}
}
