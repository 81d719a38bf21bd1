package com.zentetor.viewer.manager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zentetor.viewer.manager.data.DatasetDirectoryEntry;

import java.util.Vector;

/**
 * List adapter of a remote directory listing; each row is drawn by its DatasetDirectoryEntry.
 */
public class DirectoryListAdapter extends BaseAdapter {

	private Vector<DatasetDirectoryEntry> mData = new Vector<DatasetDirectoryEntry>();

	/**
	 * Replaces the shown entries; null shows none.
	 */
	public void setData(Vector<DatasetDirectoryEntry> data) {
		mData = data != null ? data : new Vector<DatasetDirectoryEntry>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public DatasetDirectoryEntry getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getDirectoryListEntryView(convertView, parent.getContext());
	}
}
