/*
 * Represents one library entry: an image, a log session, a directory, a form, or a group holding
 * other entries. Image subtypes are resolved lazily. getSubType and isFusion call checkSubType,
 * which asks SystemImage whether the file is fusion, IR or visual, and turns a fusion image into a
 * group with two child entries. Groups keep their members in mEntries, a single form in mForm, and
 * a rotating offset used by switchEntry and getSwitchedEntry. Log sessions hold render and data
 * ranges that renderLogSessionForPDF fills and the range getters expose; these getters return 0
 * for every other type.
 */
package com.zentetor.viewer.manager.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseBooleanArray;

import com.zentetor.flirsdk.instrument.interfaces.LogReader;
import com.zentetor.flirsdk.logging.LogRenderer;
import com.zentetor.flirsdk.logging.NativeDatabaseLogger;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.LazyLoader;
import com.zentetor.viewer.SystemImage;
import com.zentetor.viewer.Utils;
import com.zentetor.viewer.interfaces.DataItemSubtype;
import com.zentetor.viewer.interfaces.DataItemType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Vector;

public class DatasetDataItem {

  public static final String PARENT = "PARENT";
  private static final String TAG = DatasetDataItem.class.getSimpleName();
  private static final String EMPTY_STRING = "";
  private static final int NO_GROUP = -1;
  private DataItemType mType;
  private DataItemSubtype mSubType;
  private boolean mSubTypeKnown = false;
  private String mID;
  private String mName;
  private long mTimestamp;
  private byte[] mRenderData;
  private int mRenderPDFWidth;
  private int mRenderPDFHeight;
  private DatasetDataItem mForm;
  private Vector<String> mFormLabels;
  private Vector<String> mFormValues;
  private boolean mIsFusion = false;
  private boolean mIsGrab = false;
  private DatasetDataItem mParentGroup = null;
  /**
   * Members of a group; addItemToGroup keeps IR entries at the front.
   */
  private final Vector<DatasetDataItem> mEntries = new Vector<DatasetDataItem>();
  /**
   * Keyed by the hash code of mName; since mName is only assigned in the constructors, it holds at
   * most one entry per item.
   */
  private final SparseBooleanArray mIsFusionCache = new SparseBooleanArray();
  private long mRenderRangeFrom;
  private long mRenderRangeTo;
  private long mDataRangeFrom;
  private long mDataRangeTo;
  private long mDataTimeDiff;
  /**
   * Rotation offset into mEntries, advanced by switchEntry and added to the distance in
   * getSwitchedEntry.
   */
  private int mSwitch = 0;

  public DatasetDataItem(DataItemType type, DataItemSubtype subtype, String id, String name, long timestamp) {
    mType = type;
    mSubType = subtype;
    mID = id;
    mName = name;
    mTimestamp = timestamp;

    // A null subtype does not equal INVALID, so it also counts as known.
    if (!DataItemSubtype.INVALID.equals(mSubType)) {
      mSubTypeKnown = true;
    }
  }

  public DatasetDataItem(String id, String name, long timestamp) {
    mType = DataItemType.GROUP;
    mSubType = DataItemSubtype.INVALID;
    mID = id;
    mName = name;
    mTimestamp = timestamp;
    // Groups never need the image subtype check.
    mSubTypeKnown = true;
  }

  /**
   * Counts every file and directory removed, each directory after its children, because
   * File.delete fails on a non-empty directory; a directory holding two files yields 3. Entries
   * that fail to delete are not counted and the walk continues.
   */
  private int deleteRecursive(File target) {
    int result = 0;
    if (target.isDirectory()) {
      if (DataItemSubtype.PARENT.equals(mSubType))
        return result;

      File[] children = target.listFiles();
      if (children != null) {
        for (File child : children)
          result += deleteRecursive(child);
      }
    }

    if (target.delete())
      result++;

    return result;
  }

  private boolean isFusionCache() {
    if (mName == null)
      return false;

    int id = mName.hashCode();
    // indexOfKey returns a negative value when the key is absent, so the SystemImage query runs
    // only on the first call.
    if (mIsFusionCache.indexOfKey(id) < 0) {
      // cache does not contain, need to run underlying operation
      boolean result = SystemImage.getInstance(null).isImageFusion(mName);
      mIsFusionCache.put(id, result);
      return result;
    } else {
      return mIsFusionCache.get(id);
    }
  }
  private void setImageRenderSize(int width, int height) {
    mRenderPDFWidth = width;
    mRenderPDFHeight = height;
  }

  private void setIsFusion() {
    mType = DataItemType.GROUP;
    mIsFusion = true;
  }

  //
  // public
  //
  public void addItemToGroup(DatasetDataItem entry) {
    // Ignored when this item is not a group. A FORM entry replaces any earlier form rather than
    // joining mEntries.
    if (isGroup()) {
      entry.mParentGroup = this;

      if (entry.compareTypeTo(DataItemType.FORM)) {
        mForm = entry;
      } else if (entry.compareSubtypeTo(DataItemSubtype.IR)) {
        mEntries.add(0, entry);
      } else {
        mEntries.add(entry);
      }
    }
  }

  public void checkSubType() {
    Log.entry(TAG, "checkSubType()");
    // Runs only for images whose subtype is still open. After a fusion image becomes a group the
    // type test fails, so later calls, including each isFusion call, return at once.
    if (compareTypeTo(DataItemType.IMAGE) && (!mSubTypeKnown || compareSubtypeTo(DataItemSubtype.INVALID))) {
      if (mName != null && Utils.isFileImageIrType(mName)) {
        boolean isFusion = isFusionCache();
        if (isFusion) {
          // Must precede addItemToGroup, which ignores entries unless this item is already a
          // group. The two children share this item's name and end up in mEntries as FUSION_IR
          // then FUSION_DC.
          setIsFusion();

          addItemToGroup(new DatasetDataItem(DataItemType.IMAGE, DataItemSubtype.FUSION_IR, null, mName, mTimestamp));
          addItemToGroup(new DatasetDataItem(DataItemType.IMAGE, DataItemSubtype.FUSION_DC, null, mName, mTimestamp));
        } else {
          mSubType = SystemImage.getInstance(null).isImageIR(mName) ? DataItemSubtype.IR : DataItemSubtype.DC;
        }
        Log.i(TAG, "FLIR: Check subtype: " + mName + ", fusion: " + isFusion);
      }
      // Set even for names that are not IR image files, whose subtype then stays as given, so the
      // check is not repeated.
      mSubTypeKnown = true;
    }
  }

  public boolean compareSubtypeTo(DataItemSubtype aSubtype) {
    if (mSubType != null) {
      return mSubType.equals(aSubtype);
    } else {
      return false;
    }
  }

  public boolean compareTypeTo(DataItemType aType) {
    if (mType != null) {
      return mType.equals(aType);
    } else {
      return false;
    }
  }

  // decoding can run out of memory, null is returned then
  public Bitmap decodeData() {
    // Returns null at once when no render data has been set.
    if (mRenderData != null)
      try {
        return BitmapFactory.decodeByteArray(mRenderData, 0, mRenderData.length, null);
      } catch (OutOfMemoryError oome) {
        Log.w(TAG, "OutOfMemoryError logged during decoding bitmap, going to next step");
      }
    return null;
  }

  /**
   * Physically deletes item including all subfolders The item may be Log folder
   *
   * @return Number of successfully deleted files.
   */
  public int delete() {
    Log.entry(TAG, "delete()");
    try {
      // new File throws NullPointerException for a null name, which the catch below turns into a 0
      // result.
      File target = new File(mName);
      if (target.isDirectory()) {
        // Directories marked PARENT are never deleted.
        if (DataItemSubtype.PARENT.equals(mSubType))
          return 0;

        return deleteRecursive(target);
      } else {
        // drop the cached image as well
        LazyLoader.removeFromCache(mName);
        return target.delete() ? 1 : 0;
      }
    } catch (NullPointerException npe) {
      ;
    }

    return 0;
  }

  public long getDataRangeFrom() {
    long result = 0;
    if (compareTypeTo(DataItemType.LOG_SESSION)) {
      result = mDataRangeFrom;
    }
    return result;
  }

  public long getDataRangeTo() {
    long result = 0;
    if (compareTypeTo(DataItemType.LOG_SESSION)) {
      result = mDataRangeTo;
    }
    return result;
  }

  public DatasetDataItem getForm() {
    // The placeholder form is stored in mForm, so later calls and hasForm see it; it gets no
    // parent group.
    if (!hasForm()) {
      // empty form
      mForm = new DatasetDataItem(DataItemType.FORM, DataItemSubtype.INVALID, null, "Form", 0);
    }
    return mForm;
  }

  public Vector<String> getFormValues() {
    Vector<String> values = new Vector<String>();
    // Labels and values are interleaved: labels [A, B] with values [1, 2] give [A, 1, B, 2].
    // setFormData keeps both vectors the same length.
    if (compareTypeTo(DataItemType.FORM) && mFormLabels != null) {
      for (int i = 0; i < mFormLabels.size(); i++) {
        values.add(mFormLabels.elementAt(i));
        values.add(mFormValues.elementAt(i));
      }
    }
    return values;
  }

  public int getGroupCount() {
    if (isGroup()) {
      return mEntries.size();
    } else {
      // -1 marks a non-group, distinct from the 0 of an empty group.
      return NO_GROUP;
    }
  }

  public void getGroupMemberNames(Vector<String> output) {
    // Appends to output without clearing it; throws when this is not a group or output is null.
    if (isGroup() && output != null) {
      for (DatasetDataItem entry : mEntries)
        output.add(entry.mName);
    } else {
      throw new IllegalArgumentException("Cannot obtain names of items in group.");
    }
  }

  public Vector<DatasetDataItem> getGroupMembers() {
    if (!isGroup()) {
      throw new IllegalArgumentException("Cannot obtain items in this group.");
    }
    // Returns the live member vector, so changes to it alter this group.
    return mEntries;
  }

  public String getID() {
    return mID;
  }

  public long getMeasurementTimeDiff() {
    long result = 0;
    if (compareTypeTo(DataItemType.LOG_SESSION)) {
      result = mDataTimeDiff;
    }
    return result;
  }

  public String getName() {
    return mName;
  }

  public String getParentName() {
    // Returns the empty string, not null, for items outside a group.
    return isPartOfGroup() ? mParentGroup.getName() : EMPTY_STRING;
  }

  public int getPdfRenderHeight() {
    return mRenderPDFHeight;
  }

  public int getPdfRenderWidth() {
    return mRenderPDFWidth;
  }

  public long getRenderRangeFrom() {
    long result = 0;
    if (compareTypeTo(DataItemType.LOG_SESSION)) {
      result = mRenderRangeFrom;
    }
    return result;
  }

  public long getRenderRangeTo() {
    long result = 0;
    if (compareTypeTo(DataItemType.LOG_SESSION)) {
      result = mRenderRangeTo;
    }
    return result;
  }

  /**
   * Images resolve their subtype on first request, which may turn the item into a fusion group.
   */
  public DataItemSubtype getSubType() {
    if (compareTypeTo(DataItemType.IMAGE) && !isSubTypeKnown())
      checkSubType();
    return mSubType;
  }

  public DatasetDataItem getSwitchedEntry(int distance) {
    DatasetDataItem result = null;

    if (isGroup() && !isGroupEmpty()) {
      // Example: with three entries, mSwitch 2 and distance 2, the index is 4 % 3 = 1. Java's %
      // keeps the sign of the left side, so distance + mSwitch must not be negative.
      int location = (distance + mSwitch) % getGroupCount();
      result = mEntries.elementAt(location);
    }

    return result;
  }

  public long getTimestamp() {
    return mTimestamp;
  }

  public boolean hasForm() {
    return mForm != null;
  }

  public boolean isDirectory() {
    return compareTypeTo(DataItemType.DIRECTORY);
  }

  public boolean isFusion() {
    checkSubType();
    return mIsFusion;
  }

  public boolean isGrab(Context context) {
    // Items that are not log sessions return false, since mIsGrab is only set by the reader below
    // and the type never changes to LOG_SESSION after construction.
    if (isLogSession()) {
      LogReader reader = new LogReader() {

        @Override
        public void jAnnotation(int aLabelID, String aText, String aTag, long aTimestamp) {
          ;
        }

        @Override
        public void jChannel(int aChannelID, String aName, String aQuantity, String aUnit, String aDecimalFormat, int aVirtualFlag,
                             String aCustomHTML, int aColor, String aTag) {
          ;
        }

        @Override
        public void jDeviceConfiguration(String aProductName, String aModelName, String aSerial, long aTimestamp) {
          ;
        }

        @Override
        public void jMeasurement(int aChannel, int aHeader, int aOffset, String aTag, int aQuality, double aValue, long aTimestamp) {
          ;
        }

        @Override
        public void jRange(long aMinSample, long aMaxSample) {
          // A session counts as a grab when its logged range starts and ends on the same sample.
          mIsGrab = aMinSample == aMaxSample;
        }

        @Override
        public void jSessionSetup(String aSessionTag, int aNumberOfChannels, int aTotalSamples) {
          ;
        }
      };
      NativeDatabaseLogger ndl = new NativeDatabaseLogger(mName, context);
      ndl.open(1);
      ndl.setLogReader(reader);
      ndl.getLoggedRange();
      ndl.close();
    }
    return mIsGrab;
  }

  public boolean isGroup() {
    return compareTypeTo(DataItemType.GROUP);
  }

  public boolean isGroupEmpty() {
    return isGroup() && mEntries.size() <= 0;
  }

  public boolean isLogSession() {
    return compareTypeTo(DataItemType.LOG_SESSION);
  }

  public boolean isPartOfGroup() {
    return mParentGroup != null;
  }

  public boolean isSubTypeKnown() {
    return mSubTypeKnown;
  }

  public void removeGroupReference() {
    // Members stay in mEntries; only their back-reference to this group is cleared, which
    // Dataset.removeGroup does before dropping the group.
    for (DatasetDataItem entry : mEntries)
      entry.mParentGroup = null;
  }

  public byte[] renderLogSessionForPDF(LogRenderer renderer) {
    if (isLogSession()) {
      // The range set by setRange selects what is drawn; the data range and time difference are
      // read back from the renderer only after render.
      renderer.setRenderRange(mRenderRangeFrom, mRenderRangeTo);
      Bitmap bitmap = renderer.render();
      // Returns null without touching data stored by an earlier render.
      if (bitmap == null)
        return null;   // just in case

      mDataRangeFrom = renderer.getRangeFrom();
      mDataRangeTo = renderer.getRangeTo();
      mDataTimeDiff = renderer.getMeasurementTimeDiff();
      mRenderPDFWidth = bitmap.getWidth();
      mRenderPDFHeight = bitmap.getHeight();
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      // PNG is lossless, so the quality argument 80 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 80, os);
      // The bitmap is recycled only after compress has written its pixels.
      bitmap.recycle();
      mRenderData = null;
      mRenderData = os.toByteArray();
    }

    // For items that are not log sessions, this is whatever setImageRenderData stored, possibly
    // null.
    return mRenderData;
  }

  public void setFormData(String label, String value) {
    // Nothing is stored only when both are null; a single null is kept so labels and values stay
    // paired.
    if (label != null || value != null) {
      if (mFormLabels == null) {
        mFormLabels = new Vector<String>();
        mFormValues = new Vector<String>();
      }

      mFormLabels.add(label);
      mFormValues.add(value);
    }
  }

  public void setImageRenderData(byte[] data, int width, int height) {
    mRenderData = data;
    setImageRenderSize(width, height);
  }

  public void setRange(long from, long to) {
    if (compareTypeTo(DataItemType.LOG_SESSION)) {
      mRenderRangeFrom = from;
      mRenderRangeTo = to;
    }
  }

  public void switchEntry() {
    // Skipping empty groups avoids a modulo by zero. For a non-group, getGroupCount is -1 and
    // (mSwitch + 1) % -1 is 0, so the offset stays 0. With three entries it cycles 0, 1, 2, 0.
    if (!isGroupEmpty())
      mSwitch = (mSwitch + 1) % getGroupCount();
  }
}
