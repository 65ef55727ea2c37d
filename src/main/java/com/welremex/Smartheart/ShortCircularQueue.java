/*
 * A FIFO of shorts backed by a LinkedList. When the capacity is positive and the queue is full,
 * push removes the oldest element before adding the new one. A capacity of zero or below,
 * including the default -1, never evicts. Only the array versions of push and poll are
 * synchronized.
 */
package com.welremex.Smartheart;

import java.util.LinkedList;

public class ShortCircularQueue 
{
    private double _capacity = 0;
    private LinkedList<Short> _shorts = null;

    public ShortCircularQueue(double capacity) {
        this._capacity = capacity;
        _shorts = new LinkedList<Short>();
    }

    public ShortCircularQueue() {
        this(-1);
    }

    public void push(short s) {
        if (this._capacity > 0 && this.size() == _capacity) {
            try {
                // Eviction happens before the add, so the size never goes above the capacity; with
                // capacity 3 holding 1,2,3, pushing 4 leaves 2,3,4.
                poll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        _shorts.add(new Short(s));
    }

    public synchronized void push(short[] s)
    {
    	for(int i = 0; i < s.length; i++)
    		push(s[i]);
    }

    public short poll() throws Exception {

        if (this.size() == 0)
            throw new Exception("No Elements in Queue");
        return _shorts.remove(0);
    }
    
    /**
     * Returns null, not an empty array, when the queue is empty. Otherwise it removes up to
     * elementsCount elements, oldest first; asking for 5 while 3 are queued returns an array of 3.
     */
    public synchronized short[] poll(int elementsCount)
    {
    	short[] elements = null;
    	if(size() == 0)
    		return elements;
    	else
    	{
    		if(size() < elementsCount)
    			elementsCount = _shorts.size();
    		
    		elements = new short[elementsCount];
    		for(int i = 0; i < elementsCount; i++)
    		{
    			try {
    				elements[i] = poll();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	
    	return elements;
    }

    @Override
    public String toString() {
        return _shorts.toString();
    }

    public int size() {
        return _shorts.size();
    }
}
