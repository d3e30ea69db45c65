/*
 * Caches a fixed number of AnimatedSprite groups decoded from one binary resource and tracks which
 * one is current. selectGroup is the entry point. It reuses the current group or a cached group
 * with the same id. Otherwise it loads the id into the first empty slot, and once every slot is
 * full it replaces slot nextIndex in turn. The paint and size getters read whichever group
 * selectGroup last returned, and release empties every slot and the current group.
 */
package unnamed;

public class GroupCache {
    public GroupCache(){
        
    }
    
	private AnimatedSprite[] groups;
	private AnimatedSprite currentGroup;
	private int groupCount = 0;
	private int nextIndex = 0;
	private BinResource binData;
	private ElementFactory context;
	
	/**
	 * The resource is opened once here and its stream closed; each later load reads rawData at
	 * getOffset(id). If construction throws, only a message is printed and binData stays null.
	 */
	public GroupCache(ElementFactory factory, String binName, int count) {
		try {
			this.context = factory;
			BinResource bin = new BinResource(binName);
			this.binData = bin;
			bin.closeStream();
		} catch (Exception e) {
			System.out.println("error when new SimpleGroups's binData!" + e.getMessage());
		}

		this.groupCount = count;
		this.groups = new AnimatedSprite[this.groupCount];
		this.currentGroup = null;
		System.out.println("groups = " + this.groups);
	}

	public final void release() {
		if (this.groups != null) {
			int i = 0;

			for (int length = this.groups.length; i < length; ++i) {
				if (this.groups[i] != null) {
					this.groups[i].clear();
					this.groups[i] = null;
				}
			}
		}

		if (this.currentGroup != null) {
			this.currentGroup.clear();
			this.currentGroup = null;
		}

	}

	public final void paintCurrent(int x, int y, int anchor, int frame) {
		if (this.currentGroup != null) {
			this.currentGroup.paint(x, y, anchor, frame, -1);
		}
	}

	/**
	 * Width and height report -1 while no group is selected, whereas the origin getters report 0.
	 */
	public final int getCurrentWidth() {
		return this.currentGroup != null ? this.currentGroup.width : -1;
	}

	public final int getCurrentHeight() {
		return this.currentGroup != null ? this.currentGroup.height : -1;
	}

	public final int getCurrentOriginX() {
		return this.currentGroup != null ? this.currentGroup.originX : 0;
	}

	public final int getCurrentOriginY() {
		return this.currentGroup != null ? this.currentGroup.originY : 0;
	}

	public final AnimatedSprite selectGroup(int id) {
		if (this.currentGroup != null && this.currentGroup.id == id) {
			return this.currentGroup;
		} else {
			int i = 0;

			int count;
			for (count = this.groupCount; i < count; ++i) {
				if (this.groups[i] != null && this.groups[i].id == id) {
					this.currentGroup = this.groups[i];
					return this.currentGroup;
				}
			}

			i = 0;

			for (count = this.groupCount; i < count; ++i) {
				if (this.groups[i] == null) {
					this.groups[i] = new AnimatedSprite(this.context, id);
					this.groups[i].load(this.binData.rawData, this.binData.getOffset(id));
					this.currentGroup = this.groups[i];
					return this.currentGroup;
				}
			}

			// All slots are in use: replace the oldest one in round-robin order
			this.currentGroup = null;
			this.currentGroup = new AnimatedSprite(this.context, id);
			this.currentGroup.load(this.binData.rawData, this.binData.getOffset(id));
			// The evicted sprite is cleared before its slot is reused. With 3 slots, replacing
			// slot 2 moves nextIndex to 3 % 3 = 0, so the next miss on a full cache replaces slot
			// 0.
			this.groups[this.nextIndex].clear();
			this.groups[this.nextIndex] = null;
			this.groups[this.nextIndex] = this.currentGroup;
			this.nextIndex++;
			this.nextIndex %= this.groupCount;
			return this.currentGroup;
		}
	}
}
