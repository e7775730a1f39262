/*
 * A FIFO queue of LinkedItem nodes that starts from a dummy head node. push creates a node with
 * the current tail as its predecessor and returns it so callers can later unlink it with
 * remove(li). poll and remove advance head to the first real node, which then serves as the new
 * dummy. Every structural change is made under the one lock object, and count holds the number of
 * real nodes.
 */
package com.seltaza.starring.esb.queue.support;

import com.seltaza.starring.esb.queue.ILinkedObject;
import com.seltaza.starring.esb.queue.LinkedItem;

public class LinkedObject<E> implements ILinkedObject<E>
{
	/* use a Dummy head node */
	private LinkedItem<E> head = new LinkedItem<E>(null, null);
	private LinkedItem<E> tail = head;
	private int count = 0;

	private final Object lock = new Object();
	
	@Override
	public void clear()
	{
		synchronized (lock) {
			head.setNext(null);
			tail = head;
			count = 0;
		}
	}

	@Override
	public int getSize()
	{
		return count;
	}

	@Override
	public boolean isEmpty()
	{
		return (count == 0);
	}

	@Override
	public E peek()
	{
		if (count == 0)
			return null;

		LinkedItem<E> first = head.getNext();
		if (first == null)
			return null;

		return first.getObject();
	}

	@Override
	public E poll()
	{
		if (count == 0)
			return null;

		LinkedItem<E> first = null;
		
		synchronized (lock)
		{
			first = head.getNext();
			if (first != null)
			{
				// The polled node becomes the new dummy head. Clearing its previous link is what
				// lets remove(li) recognise it as no longer an element.
				head = first;
				head.setPrevious(null);
				count--;
			}
		}
		if (first == null)
			return null;

		return first.getObject();
	}

	@Override
	public LinkedItem<E> push(E object)
	{
		LinkedItem<E> li = null;
		
		synchronized (lock) 
		{
			li = new LinkedItem<E>(object, tail);
			tail = li;
			count++;			
		}
		
		return li;
	}

	@Override
	public void remove()
	{
		if (count == 0)
		{
			return;
		}

		LinkedItem<E> first = null;
		synchronized (lock)
		{
			first = head.getNext();
			if (first != null)
			{
				head = first;
				head.setPrevious(null);
				count--;
			}
		}
	}

	@Override
	public void remove(LinkedItem<E> li)
	{
		synchronized (lock)
		{
			// The dummy head and nodes already polled are not elements and are never removed.
			if (li == head || li.getPrevious() == null)
			{
				return;
			}

			if (li == tail)
			{
				// Moving tail back before unlinking makes the next push attach to the last
				// remaining node.
				tail = li.getPrevious();
			}
			li.remove();
			count--;
		}
	}
}
