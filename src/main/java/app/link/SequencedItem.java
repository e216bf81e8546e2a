/*
 * Wraps an untyped payload with a priority, a state and a serial id; equality and hash use only
 * that id, and the typed getters return the payload only when it has the matching type.
 */
package app.link;

import app.core.HotspotEntry;

import java.util.concurrent.atomic.AtomicInteger;

public class SequencedItem {
	
	public static class Size {
		public int width;
		public int height;
		
		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * Shared by all instances; getAndAdd gives distinct ids across threads, starting at 1.
	 */
	public static AtomicInteger idCounter = new AtomicInteger(1);

	public int serialId;

	public Object payload;

	public int state;

	public int priority;

	public SequencedItem(int priority) {
		this.serialId = idCounter.getAndAdd(1);
		this.priority = priority;
	}
	
	public Size getSize() {
		if (payload instanceof Size) {
			return (Size)payload;
		}
		return new Size(0, 0);
	}
	
	public HotspotEntry getFrame() {
		if (payload instanceof HotspotEntry) {
			return (HotspotEntry)payload;
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SequencedItem
				&& serialId == ((SequencedItem) o).serialId;
	}

	@Override
	public int hashCode() {
		return this.serialId;
	}
}
