/*
 * Extends ArrayList so that the overridden add, set, clear and remove methods report each change
 * to one optional listener as new item, old item and index. Additions pass a null old item,
 * removals a null new item, and replacements both. Listener calls come after the underlying list
 * has changed. Each overridden insertion calls beforeAdd first, so subclasses can check or prepare
 * the item.
 */
package chart.axis;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A sub-class of <code>ArrayList</code> which provides
 * change events.
 */
public class ObservableList<E> extends ArrayList<E> {
	/**
	 * The field is transient, so a deserialized list has no listener and sends no events.
	 */
	private transient ChangeListener<E> listener;
	
	protected void beforeAdd(E newItem) {}
	
	protected void notifyChange(E newItem, E oldItem, int index) {
		if (listener != null)
			listener.onChanged(newItem, oldItem, index);
	}

	public ObservableList(ChangeListener<E> listener) {
		this.listener = listener;
	}
	
	@Override
	public void add(int index, E object) {
		beforeAdd(object);
		
		super.add(index, object);
		
		if (listener != null)
			listener.onChanged(object, null, index);
	}
	
	@Override
	public E set(int index, E item) {
		beforeAdd(item);
		
		E old = super.set(index, item);
		
		if (listener != null)
			listener.onChanged(item, old, index);
		
		return old;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> collection) {
		for (E e : collection)
			beforeAdd(e);
		
		// Events fire only after the whole collection is in place, with consecutive indexes
		// starting at index; an empty collection sends none.
		if (super.addAll(index, collection)) {
			int next = index;
			
			if (listener != null)
				for (E e : collection)
					listener.onChanged(e, null, next++);
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public final boolean add(E item) {
		beforeAdd(item);
		
		if (super.add(item)) {
			int index = size() - 1;

			if (listener != null)
				listener.onChanged(item, null, index);
				
			return true;
		}
		
		return false;
	}
	
	@Override
	public void clear() {
		// The snapshot is taken first, so each removed item can still be reported with its former
		// index once the list is empty.
		Object[] objs = toArray();
		
		super.clear();
		
		int index = 0;
		for (Object o : objs)
			notifyChange(null, (E)o, index++);
	}
	
	@Override
	public E remove(int index) {
		E item = super.remove(index);
		notifyChange(null, item, index);
		
		return item;
	}
	
	@Override
	public boolean remove(Object o) {
		// The index is read before removal because the item is gone afterwards; with duplicates it
		// is the index of the first match, which is the one removed.
		int index = indexOf(o);
		
		if (super.remove(o)) {
			notifyChange(null, (E)o, index);
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean removeAll(Collection<?> collection) {
		// As in clear(), each removed item is reported after the removal, with its former index.
		Object[] objs = toArray();
		boolean removed = super.removeAll(collection);
		
		int index = 0;
		for (Object o : objs) {
			if (collection.contains(o))
				notifyChange(null, (E)o, index);
			index++;
		}
		
		return removed;
	}
	
    public interface ChangeListener<E> {
    	void onChanged(E newItem, E oldItem, int index);
    }
}
