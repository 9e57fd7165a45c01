/*
 * Singly linked list of Record items in which the head node carries the element count in size.
 * getItem and peekItem take a 0-based index and add one, because nodeAt counts from 1. appendNode
 * returns the head to keep, which is the new node when the list was empty. removeAt(1) returns the
 * new head, and other positions return this.
 */
package velmevio;

final class ListNode {
	private Record item;
	private ListNode next;
	
	int size;

	public final Record getItem(int n) {
		ListNode node;

		if ((node = this.nodeAt(n + 1)) == null) {
			return null;
		}
		return node.item;
	}

	public final Record peekItem(int n) {
		ListNode node;

		if ((node = this.nodeAt(n + 1)) == null) {
			return null;
		}
		return node.item;
	}
	
	public static ListNode appendNode(ListNode head, Record item) {
		ListNode current = null;
		ListNode last = null;

		if (head != null) {
			for (last = head; last != null && last.next != null; last = last.next)
				;

			if (last == null) {
				return null;
			}
		}

		current = new ListNode();
		current.size = 0;
		current.item = item;
		current.next = null;
		if (last == null) {

			current.size++;
			return current;
		} else {

			head.size++;
			last.next = current;
		}
		return head;
	}
	
	private ListNode nodeAt(int n) {
		ListNode p = this;

		if (n <= 0)
			return null;

		for (int i = 1; i < n; i++) {
			if ((p = p.next) == null)
				return null;
		}
		return p;
	}

	public final ListNode removeAt(int position) {
		ListNode node;
		ListNode prev;
		ListNode target;
		
		if (position <= 0)
			return this;

		if (position == 1) {

			prev = this.nodeAt(position);

			node = prev.next;
			if (node != null) {
				// The next node becomes the head, so it takes over the count minus the removed
				// node.
				node.size = prev.size - 1;
			}
			size--;
			prev.item = null;
			return node;
		}

		prev = this.nodeAt(position - 1);
		target = prev.next;

		prev.next = target.next;
		target.item = null;

		size--;
		return this;
	}

	public final ListNode removeAll() {
		ListNode node;

		// Removes the first node over and over until no head remains, so it always returns null.
		for (node = this; node != null; node = node.removeAt(1))
			;

		return node;
	}
}
