/*
 * A fixed pool of 32 nodes kept as int rows, with two linked lists through it. Node 0 heads a
 * circular, doubly linked active list, and node 1 heads the free list, which ends by pointing back
 * to 1. allocNode moves a free node to the tail of the active list and freeNode moves it back.
 * flushIds and sortDrawOrder first copy the active ids into 30-entry arrays; they then dispatch
 * each id to the owner, or sort the ids by key so that draw can paint them in that order.
 */
import javax.microedition.lcdui.Graphics;

public final class SlotList {
	private FightCanvas owner;
	public static boolean cancelled = false;
	// per node: [0] previous, [1] next, [2] update code, [3] draw code, [4] mask, [5] kind, [6] sort key;
	// node 0 heads the active list, node 1 the free list
	private int[][] nodes;
	private int[][] keyNodes;
	private int[] dispatchIds = new int[30];
	private int[] drawIds = new int[30];
	private int[] sortTemp = new int[30];
	private int[][] otherNodes;

	public SlotList(FightCanvas owner) {
		this.owner = owner;
	}

	public final int initNodes() {
		this.nodes = new int[32][7];
		// Sets node 0's next and then its previous link to itself, so the active list starts
		// empty.
		this.nodes[this.nodes[0][1] = 0][0] = 0;

		for (int i = 2; i < this.nodes.length - 1; ++i) {
			this.nodes[i][1] = i + 1;
			this.nodes[i][2] = 0;
		}

		// Nodes 2..31 are chained as the free list, with the last one pointing back to head 1.
		// That gives 30 usable nodes, which exactly fills the 30-entry id arrays.
		this.nodes[this.nodes.length - 1][1] = 1;
		this.nodes[1][1] = 2;
		this.keyNodes = new int[32][2];
		this.otherNodes = new int[32][2];
		this.keyNodes[this.keyNodes[0][1] = 0][0] = 0;
		this.otherNodes[this.otherNodes[0][1] = 0][0] = 0;

		int i;
		for (i = 1; i < this.keyNodes.length; ++i) {
			this.keyNodes[i][0] = -1;
			this.keyNodes[i][1] = -1;
		}

		for (i = 0; i < this.nodes.length; ++i) {
			this.nodes[i][4] = 0;
			this.nodes[i][5] = 0;
		}

		return 32;
	}

	public final int allocNode(int updateCode) {
		// The free list is empty when its head points back to itself.
		if (this.nodes[1][1] == 1) {
			return -1;
		} else {
			int id = this.nodes[1][1];
			this.nodes[1][1] = this.nodes[id][1];
			this.nodes[id][2] = updateCode;
			// The new node goes between the current tail and sentinel 0. For example, the first
			// call after initNodes returns 2, leaves the free head at 3, and links 0↔2↔0.
			this.nodes[id][0] = this.nodes[0][0];
			this.nodes[id][1] = 0;
			this.nodes[id][3] = 0;
			int prev = this.nodes[id][0];
			int next = this.nodes[id][1];
			this.nodes[prev][1] = id;
			this.nodes[next][0] = id;
			// Kind 2 is the value that isRunning tests for.
			this.nodes[id][5] = 2;
			return id;
		}
	}

	public final void freeNode(int id) {
		// Expects id to be linked in the active list. The node is unlinked, pushed onto the front
		// of the free list, and has its codes, mask and kind cleared, so isRunning then reports
		// false.
		int prev = this.nodes[id][0];
		int next = this.nodes[id][1];
		this.nodes[prev][1] = this.nodes[id][1];
		this.nodes[next][0] = this.nodes[id][0];
		this.nodes[id][1] = this.nodes[1][1];
		this.nodes[id][0] = 1;
		this.nodes[1][1] = id;
		this.nodes[this.nodes[id][1]][0] = id;
		this.nodes[id][2] = 0;
		this.nodes[id][3] = 0;
		this.nodes[id][4] = 0;
		this.nodes[id][5] = 0;
	}

	public final void flushIds() {
		// collect the ids first, the owner may free nodes while handling them
		int count = 0;
		int next;
		for (int id = this.nodes[0][1]; id != 0; id = next) {
			next = this.nodes[id][1];
			this.dispatchIds[count] = id;
			++count;
		}

		// With all 30 ids present, no terminator is written and the loop stops at the end of the
		// array instead.
		if (count < this.dispatchIds.length) {
			this.dispatchIds[count] = -1;
		}

		for (int i = 0; i < this.dispatchIds.length; ++i) {
			if (this.dispatchIds[i] == -1) {
				return;
			}

			this.owner.dispatchAction(this.dispatchIds[i]);
		}

	}

	public final void retagOthers(int skipId, int oldKind, int newKind) {
		// Scans all 32 slots, the two heads and any free nodes included, so free nodes, whose kind
		// is 0, are retagged too when oldKind is 0.
		for (int i = 0; i < this.nodes.length; ++i) {
			if (i != skipId && this.nodes[i][5] == oldKind) {
				this.nodes[i][5] = newKind;
			}
		}

	}

	public final void draw(Graphics graphics) {
		for (int i = 0; i < this.drawIds.length; ++i) {
			// The static flag ends the pass early and is reset here. When it does, the final -2
			// call below is skipped.
			if (cancelled) {
				cancelled = false;
				return;
			}

			if (this.drawIds[i] == -1) {
				break;
			}

			this.owner.paintEntry(graphics, this.drawIds[i]);
		}

		this.owner.paintEntry(graphics, -2);
	}

	public final void sortDrawOrder() {
		int count = 0;
		int next;
		for (int id = this.nodes[0][1]; id != 0; id = next) {
			next = this.nodes[id][1];
			this.drawIds[count] = id;
			++count;
		}

		if (count < this.drawIds.length) {
			this.drawIds[count] = -1;
		}

		// An empty list calls mergeSort(0, -1), which does nothing.
		this.mergeSort(0, count - 1);
	}

	private final void mergeSort(int from, int to) {
		if (from < to) {
			int middle = (from + to) / 2;
			int tempCount = 0;
			int tempPos = 0;
			int out = from;
			this.mergeSort(from, middle);
			this.mergeSort(middle + 1, to);
			int right;
			// The left half is copied to sortTemp and merged back in place with the right half.
			// When the left half runs out, the remaining right entries are already where they
			// belong.
			for (right = from; right <= middle; ++right) {
				this.sortTemp[tempCount++] = this.drawIds[right];
			}

			while (right <= to && tempPos < tempCount) {
				// The strict comparison puts the right-half entry first on equal keys. For
				// example, keys 5 and 3 give 3 then 5.
				if (this.nodes[this.sortTemp[tempPos]][6] < this.nodes[this.drawIds[right]][6]) {
					this.drawIds[out++] = this.sortTemp[tempPos++];
				} else {
					this.drawIds[out++] = this.drawIds[right++];
				}
			}

			while (tempPos < tempCount) {
				this.drawIds[out++] = this.sortTemp[tempPos++];
			}
		}
	}

	public final int head() {
		return this.nodes[0][1];
	}

	public final int nextOf(int id) {
		return this.nodes[id][1];
	}

	public final boolean isValid(int id) {
		return 0 != id;
	}

	public final int getUpdateCode(int id) {
		return this.nodes[id][2];
	}

	public final void setUpdateCode(int id, int updateCode) {
		this.nodes[id][2] = updateCode;
	}

	public final int getDrawCode(int id) {
		return this.nodes[id][3];
	}

	public final void setDrawCode(int id, int drawCode) {
		this.nodes[id][3] = drawCode;
	}

	public final void setMask(int id, int mask) {
		this.nodes[id][4] = mask;
	}

	public final int getMask(int id) {
		return this.nodes[id][4];
	}

	/**
	 * With set false, the result is true when none of the mask bits are present; with set true, it
	 * is true when any of them is.
	 */
	public final boolean hasMask(int id, int mask, boolean set) {
		if (false == set) {
			if ((this.nodes[id][4] & mask) == 0) {
				return true;
			}
		} else if ((this.nodes[id][4] & mask) != 0) {
			return true;
		}

		return false;
	}

	public final boolean isRunning(int id) {
		return 2 == this.getKind(id);
	}

	public final int getKind(int id) {
		return this.nodes[id][5];
	}

	public final void setKind(int id, int kind) {
		this.nodes[id][5] = kind;
	}

	public final void setPriorityKey(int id, int key) {
		this.nodes[id][6] = key;
	}

	/**
	 * Returns the first active node, in list order, that shares any bit with mask, or -1 if there
	 * is none.
	 */
	public final int findByMask(int mask) {
		int found = -1;

		for (int id = this.nodes[0][1]; id != 0; id = this.nodes[id][1]) {
			if ((this.nodes[id][4] & mask) != 0) {
				found = id;
				break;
			}
		}

		return found;
	}
}
