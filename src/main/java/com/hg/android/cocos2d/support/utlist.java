/*
 * Keeps a non-circular doubly linked list of tListEntry in which head.prev points to the tail and
 * the tail's next is null. Each function returns the head, which the caller must store because it
 * can change.
 */
package com.hg.android.cocos2d.support;

import com.hg.android.cocos2d.CCScheduler.tListEntry;

public class utlist 
{	
	/* Doubly linked list macros (non-circular) */
	public static tListEntry DL_PREPEND(tListEntry head, tListEntry add) 
	{
		add.next = head;

		if (head != null) 
		{
			add.prev = head.prev;
			head.prev = add;
		} 
		else 
		{
			// A lone node is its own prev, which also makes it the tail.
			add.prev = add;
		}

		return add;
	}

	public static tListEntry DL_APPEND(tListEntry head, tListEntry add) 
	{
		if (head != null) 
		{
			add.prev = head.prev;
			head.prev.next = add;

			head.prev = add;
			add.next = null;
		} 
		else 
		{
			head = add;
			head.prev = head;
			head.next = null;
		}
		
		return head;
	}
	
	public static tListEntry DL_DELETE(tListEntry head, tListEntry delete) 
	{
		// Only a lone node is its own prev, so deleting it empties the list.
		if (delete.prev == delete) 
		{
			head = null;
		} 
		else if (delete == head) 
		{
			// The new head inherits the tail link from the removed head.
			delete.next.prev = delete.prev;
			head = delete.next;
		} 
		else 
		{
			delete.prev.next = delete.next;

			if (delete.next != null) 
			{
				delete.next.prev = delete.prev;
			} 
			else 
			{
				// Removing the tail moves the head's tail link to the previous node.
				head.prev = delete.prev;
			}
		}

		return head;
	}
}
