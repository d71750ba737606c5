package net.beltaza.crates;

/**
 * Something tied to one crate.
 */
public interface CrateView {

	/** Id of the crate this view is for. */
	String crateId();
}
