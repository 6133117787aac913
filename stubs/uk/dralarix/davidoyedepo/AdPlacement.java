package uk.dralarix.davidoyedepo;

/**
 * Stand-in for the ad service's placements (see AdLoader).
 */
public final class AdPlacement {
	private AdPlacement() {
	}

	public enum Position {
		CONTENT
	}
}
