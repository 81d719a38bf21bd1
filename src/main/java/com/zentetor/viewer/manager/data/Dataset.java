/*
 * Keeps library items in an ordered vector plus two hash maps keyed by ID and by name, all guarded
 * by the instance lock. add places groups ahead of plain items and tracks how many groups sit at
 * the front in mGroups; remove and removeGroup undo that count. Lookups by ID or name go through
 * the maps, and index queries then search the vector for the item found.
 */
package com.zentetor.viewer.manager.data;

import com.zentetor.viewer.interfaces.SortMode;
import com.zentetor.viewer.manager.ItemOrderManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class Dataset implements Iterable<DatasetDataItem> {

  private Vector<DatasetDataItem> mData;
  private HashMap<String, DatasetDataItem> mMapId;
  private HashMap<String, DatasetDataItem> mMapName;

  /**
   * Groups are inserted at index mGroups so they stay in arrival order ahead of all plain items;
   * for example [G1, a, b] with mGroups 1 becomes [G1, G2, a, b] when G2 is added. An item whose
   * ID or name is already mapped replaces that map entry, while the vector keeps both items.
   */
  public synchronized void add(DatasetDataItem item) {
    if (item.isGroup()) {
      mData.add(mGroups, item);
      mGroups++;
    } else {
      mData.add(item);
    }
    mMapId.put(item.getID(), item);
    mMapName.put(item.getName(), item);
  }

  /**
   * Appends without the group ordering and without changing mGroups, unlike add.
   */
  public synchronized void addDirectly(DatasetDataItem item) {
    mData.add(item);
    mMapId.put(item.getID(), item);
    mMapName.put(item.getName(), item);
  }

  /**
   * insertElementAt throws ArrayIndexOutOfBoundsException when index is outside 0..size. Does not
   * change mGroups.
   */
  public synchronized void addDirectory(DatasetDataItem item, int index) {
    mData.insertElementAt(item, index);
    mMapId.put(item.getID(), item);
    mMapName.put(item.getName(), item);
  }

  public synchronized void clear() {
    mGroups = 0;
    mData.clear();
    mMapId.clear();
    mMapName.clear();
  }

  // Shallow copy: the items are shared with the original
  @Override
  public synchronized Dataset clone() {
    Dataset aDataset = new Dataset();
    aDataset.mGroups = mGroups;
    aDataset.mData = new Vector<DatasetDataItem>(mData);
    aDataset.mMapId = new HashMap<String, DatasetDataItem>(mMapId);
    aDataset.mMapName = new HashMap<String, DatasetDataItem>(mMapName);
    return aDataset;
  }

  public synchronized DatasetDataItem firstElement() {
    return mData.firstElement();
  }

  /**
   * Groups contribute their members' names instead of their own name.
   */
  public synchronized Vector<String> getAllItemNames() {
    Vector<String> allItemNames = new Vector<String>();
    for (DatasetDataItem item : mData) {
      if (item.isGroup())
        item.getGroupMemberNames(allItemNames);
      else
        allItemNames.add(item.getName());
    }
    return allItemNames;
  }

  public synchronized DatasetDataItem getByID(String id) {
    return mMapId.get(id);
  }

  public synchronized DatasetDataItem getByIndex(int index) {
    if (index < 0 || index >= mData.size())
      return null;
    else
      return mData.elementAt(index);
  }

  public synchronized DatasetDataItem getByName(String name) {
    return mMapName.get(name);
  }

  /**
   * Returns -1 when no item has this ID.
   */
  public synchronized int getIndexOfID(String id) {
    DatasetDataItem item = getByID(id);
    if (item != null)
      return mData.indexOf(item);
    else
      return -1;
  }

  public synchronized int getIndexOfName(String name) {
    DatasetDataItem item = getByName(name);
    if (item != null)
      return mData.indexOf(item);
    else
      return -1;
  }

  //
  // Iterator<DatasetDataItem>
  //
  @Override
  public Iterator<DatasetDataItem> iterator() {
    return new DatasetIterator(this);
  }

  public synchronized void remove(DatasetDataItem item) {
	  if(item.isGroup())
		  removeGroup(item);
	  else{
		    mMapId.remove(item.getID());
		    mMapName.remove(item.getName());
		    mData.remove(item);
	  }
  }

  public synchronized void removeGroup(DatasetDataItem item) {
    if (item != null && item.isGroup()) {
      item.removeGroupReference();
      mMapId.remove(item.getID());
	  mMapName.remove(item.getName());
      mData.remove(item);
      mGroups--;
    }
  }

  public synchronized int size() {
    return mData.size();
  }

  public synchronized void sort(SortMode sorting, boolean ascending) {
    // Reorders the whole vector with ItemOrderManager; mGroups is left unchanged.
    Collections.sort(mData, new ItemOrderManager(sorting, ascending));
  }
  //
  // members
  //
  private int mGroups = 0;

  {
    mData = new Vector<DatasetDataItem>();
    mMapId = new HashMap<String, DatasetDataItem>();
    mMapName = new HashMap<String, DatasetDataItem>();
  }
}
