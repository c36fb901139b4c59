package train.model;

import util.ImmutablePoint;

/** A location that can be stored in a hash table or hash set. */
////////////////////////////////////////////////////////////////////////////////////////////////////
public class HashableLocation {
	private final ImmutablePoint point;
	
	protected HashableLocation (ImmutablePoint point) {
		this.point= point;
	}
	
	public ImmutablePoint point () {
		return point;
	}
	
	// -- OBJECT METHODS --
	
	@Override
	public boolean equals (Object obj) {
		// Equality and hash rest on the point alone, so locations at the same point are equal
		// whatever their subclass.
		if (obj instanceof HashableLocation loc) {
			if (point.equals(loc.point)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode () {
		return point.hashCode();
	}
	
}
