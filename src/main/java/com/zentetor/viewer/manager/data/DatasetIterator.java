package com.zentetor.viewer.manager.data;

import java.util.Iterator;

/**
 * Iterator class used by {@link Dataset}
 */
class DatasetIterator implements Iterator<DatasetDataItem> {

	private int mPosition = 0;

	/**
	 * The dataset to iterate over
	 */
	private final Dataset mDataset;

	/**
	 * Create a new iterator over a {@link Dataset}
	 *
	 * @param pDataset
	 *            The dataset to iterate over
	 */
	public DatasetIterator(Dataset pDataset) {
		mDataset = pDataset;
	}

	@Override
	public boolean hasNext() {
		// The size is read on every call, so items added or removed during iteration are taken
		// into account.
		return mDataset.size() > mPosition;
	}

	@Override
	public DatasetDataItem next() {
		return mDataset.getByIndex(mPosition++);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <ul>
	 * <li>remove is always called for the element last returned by a call to {@link #next()}
	 * <li>Passing an argument is hence useless
	 * </ul>
	 *
	 */
	@Override
	public void remove() {
		// This removes the element last returned by next() and steps the position back, so that
		// the following element is not skipped.
		mDataset.remove(mDataset.getByIndex(--mPosition));
	}
}
