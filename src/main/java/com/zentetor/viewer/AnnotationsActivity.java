/*
 * Builds a scrolling list of rows that describe one image file: file facts, image and camera
 * details, GPS and compass, radiometric parameters, a note, text annotations and a voice
 * annotation play button. onCreate reads the file path from the intent extras and calls setup. For
 * IR images, setup loads the file into the shared SystemImage instance while holding its lock,
 * then adds rows through addAnno. Each row stores its ImageInformationType, label and raw value as
 * view tags, and a click on a row opens a dialog through mEditListener or mAnnotationListener. A
 * save writes the new value to SystemImage and sets mIsAnnotationEdited. A tap on the background
 * or the back key calls done, which re-renders and saves the image only when something was edited.
 */
package com.zentetor.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.resources.AppResources;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.resources.AppResources.LayoutIds;
import com.zentetor.resources.AppResources.StringResources;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.Units.DistanceUnit;
import com.zentetor.flirsdk.instrument.interfaces.Units.TemperatureUnit;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.interfaces.AnnotationReceiver;
import com.zentetor.viewer.interfaces.ImageInformationType;
import com.zentetor.viewer.manager.ImageRenderer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AnnotationsActivity extends Activity implements AnnotationReceiver {

	private static final String TAG = AnnotationsActivity.class.getSimpleName();

    /**
     * Child indexes inside a row layout: the label view is child 0 and the value view is child 1.
     * addAnno also uses them as the ids that it resets rows and views to.
     */
    private static final int ID_VIEW_LABEL = 0;
    private static final int ID_VIEW_VALUE = 1;
    /**
     * Path of the image, taken from the intent extra in onCreate.
     */
    private String mFile;
    private LinearLayout mAnnotationsView;

    /**
     * The row being edited and its label and value views. The click handlers set them before a
     * dialog opens, and the save listeners read them later to refresh the row.
     */
    private View mRowEdit;
    private TextView mLabelEdit;
    private TextView mValueEdit;
    /**
     * Set by every save that completes. done checks it to decide whether the image must be
     * re-rendered and saved.
     */
    private boolean mIsAnnotationEdited = false;
    /**
     * Counts the text annotations received, so that the section divider is added only before the
     * first one.
     */
    private int mAnnotationCount = 0;
    /**
     * Two decimals, e.g. 0.954 is formatted as "0.95". The same text is used for the shown value
     * and the raw value tag.
     */
    private static final String NUMBER_FORMAT = "%.2f";
    /**
     * Created on the first play tap and released in onDestroy.
     */
    private MediaPlayer mPlayer;
    private TextView mPlayButton;
    /**
     * True when the lowercased path contains ".csq" anywhere, e.g. "a.csq.jpg" also counts. When
     * true, parameter clicks are ignored and no note row is built.
     */
    private boolean mIsCsQFile;
    private static final String DATE_PATTERN = "dd-MM-yyyy HH:mm:ss";
    private static final String CSQ_FILE_EXTENSION = ".csq";
    
    /**
     * Handles clicks on parameter rows and the note row. Its fields carry the clicked row's type,
     * label and value from onClick to the save listener of the dialog it opens.
     */
    private final OnClickListener mEditListener = new OnClickListener() {

    	private EditText mValueView;
        private TextView mLabelView;
        private String mLabel;
        private String mValue;
        private AlertDialog mDialog;
        private ImageInformationType itemId;
        private TextView mCharCounterView;
        // Current length over the maximum, e.g. 3 typed characters give "3 / " followed by the
        // limit.
        private static final String LIMIT_PATTER = "%d / %d"; 
    	
        // Fills the dialog's label and value from mLabel and mValue, so onClick must set those
        // first. Cancel only dismisses the dialog, and save runs pListener. Returns the inflated
        // view so the caller can look up extra widgets in it.
        private View editParam(int pLayoutId, OnClickListener pListener) {
            FlirBuilder builder = new FlirBuilder(AnnotationsActivity.this);
            View view = LayoutInflater.from(AnnotationsActivity.this).inflate(pLayoutId, null);
            builder.setView(view);
            builder.setCustomTitle(null);
            mDialog = builder.create();
            mLabelView = (TextView) view.findViewById(IdResources.Label);
            mLabelView.setText(mLabel);
            mValueView = (EditText) view.findViewById(IdResources.Value);
            mValueView.setText(mValue);
            Button cancelBtn = (Button) view.findViewById(IdResources.cancelButton);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View pView) {
                    mDialog.dismiss();
                }
            });
            Button saveBtn = (Button) view.findViewById(IdResources.saveButton);
            saveBtn.setOnClickListener(pListener);
            mDialog.show();
            
            return view;
        }        
        
        private final OnClickListener mSaveListener = new OnClickListener() {

            public void onClick(View pView) {
                // The dialog is dismissed before parsing, so it closes even when the input is
                // rejected.
                mDialog.dismiss();
                String value = mValueView.getText().toString();

                SystemImage systemImage = SystemImage.getInstance(AnnotationsActivity.this);
                try {
					switch (itemId) {
	            		case RELATIVE_HUMIDITY: {
	            			// Humidity is typed as a percent and stored as a fraction clamped to
	            			// [0, 1]. For example "45" is stored as 0.45, "150" as 1.0 and "-5" as
	            			// 0.
	            			float percent = Float.valueOf(value).floatValue();
	            			float max = Math.max(0.00f, Math.min(1.00f, percent/100.00f));
	            			systemImage.setNumericImageInfo(itemId, max);
	            			break;
	            		}
						case EMISSIVITY: {
	            			float numbericValue = Float.valueOf(value).floatValue();
	            			// Emissivity is clamped to [0, 1] as typed, e.g. "1.2" is stored as
	            			// 1.0.
	            			float max = Math.max(0.00f, Math.min(1.00f, numbericValue));
	            			systemImage.setNumericImageInfo(itemId, max);
	            			break;
	            		}
						case DISTANCE: {
							DistanceUnit defaultDistanceUnit = (DistanceUnit) EsQuantity.ES_QUANTITY_DISTANCE.getDefaultUnit(AnnotationsActivity.this);
							// The number is read in the user's default distance unit and converted
							// to SI by getSiValue before it is stored.
							systemImage.setNumericImageInfo(itemId, defaultDistanceUnit.getSiValue(Float.valueOf(value).floatValue()));
		            		break;
						}
						case ATMOSPHERIC_TEMPERATURE:
						case IR_WINDOW_TEMP:
						case REFL_TEMP: {
							// All three temperature types share this conversion from the default
							// temperature unit to SI.
							TemperatureUnit defaultTemperatureUnit = (TemperatureUnit) EsQuantity.ES_QUANTITY_TEMPERATURE.getDefaultUnit(AnnotationsActivity.this);
							systemImage.setNumericImageInfo(itemId, defaultTemperatureUnit.getSiValue(Float.valueOf(value).floatValue()));
		            		break;
						}
						case TRANSMISSION: 
						case IR_WINDOW_TRANSMISSION: {
	            			// Transmission values are stored as typed, with no clamping or unit
	            			// conversion.
	            			systemImage.setNumericImageInfo(itemId,  Double.valueOf(value));
	            			break;
	            		}
	            		case DESCRIPTION: {
	            			systemImage.setDescription(value);
	            			break;
	            		}
	            		// Any other type stores nothing, but execution still continues past the
	            		// switch, updates the row and sets the edited flag.
	            		default: {
	            			Log.i(TAG, "FLIR: UNKNOWN PARAMETER EDITED!");
	            			break;
	            		}
					}
				} catch (Exception e) {
					// Float.valueOf and Double.valueOf throw NumberFormatException for empty or
					// non-numeric text, which ends up here.
					Log.w(TAG, "FLIR: Cannot store edited parameter value");
					return;
				}
                // The row text and the edited flag are updated only when the value parsed and was
                // stored without an exception.
                mValueEdit.setText(value);
                // onClick reads the next mValue from this tag, so the dialog reopens with the text
                // as typed rather than the clamped or converted value that was stored.
                mRowEdit.setTag(StringResources.key_annotation_value, value);
                mIsAnnotationEdited = true;
            }
        };
        
        // Saves the note text unparsed, so there is no failure path. It then re-aligns the note
        // field to match the new text.
        private final OnClickListener mDescriptionSaveListener = new OnClickListener() {

            public void onClick(View pView) {
                mDialog.dismiss();
                String value = mValueView.getText().toString();
                SystemImage systemImage = SystemImage.getInstance(AnnotationsActivity.this);
                systemImage.setDescription(value);
                mValueEdit.setText(value);
                mRowEdit.setTag(StringResources.key_annotation_value, value);
                mIsAnnotationEdited = true;
                updateNoteFieldLayout(mValueEdit, value);
            }
        };
        
        private final TextWatcher mCharCounter = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// The counter shows the current length against the limit that SystemImage reports,
				// read again on each change.
				mCharCounterView.setText(
						String.format(LIMIT_PATTER,
						s.toString().length(), 
						getMaxDescriptionLength()));
			}
		};
        
		@Override
        public void onClick(View pView) {
			// Rows of a CSQ file are shown read-only.
			if (mIsCsQFile) {
                return;
            }
            // These tags were set by addAnno. The value view is child ID_VIEW_VALUE of the clicked
            // row.
            itemId = (ImageInformationType) pView.getTag(StringResources.key_annotation_id);
            mLabel = (String) pView.getTag(StringResources.key_annotation_label);
            mValue = (String) pView.getTag(StringResources.key_annotation_value);
            mRowEdit = pView;
            mValueEdit = (TextView) ((ViewGroup) pView).getChildAt(ID_VIEW_VALUE);
            
            if (itemId.equals(ImageInformationType.DESCRIPTION)) {
            	// The description row was added with a null label, so the dialog title comes from
            	// the note string instead.
            	mLabel = AnnotationsActivity.this.getString(StringResources.annotation_Note);
            	View view = editParam(LayoutIds.description_edit_dialog, mDescriptionSaveListener);
            	// The watcher is added after editParam has already set the initial text, and no
            	// typing can happen before mCharCounterView is assigned below.
            	mValueView.addTextChangedListener(mCharCounter);
            	// A null note counts as length 0 for the initial counter.
            	int len = (mValue != null) ? mValue.length() : 0;
            	// This is the same EditText as mValueView, found by the same id in the same view.
            	EditText valueView = (EditText) view.findViewById(IdResources.Value);
            	valueView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(getMaxDescriptionLength())});
            	mCharCounterView = (TextView) view.findViewById(IdResources.annotation_charCounter);
            	mCharCounterView.setText(String.format(LIMIT_PATTER, len, getMaxDescriptionLength()));
			} else {
				editParam(LayoutIds.param_edit_dialog, mSaveListener);
			}
        }

    };

    /**
     * Edits text annotations. Both label and value can be changed, and the row's text id tag tells
     * SystemImage which annotation to overwrite.
     */
    private final OnClickListener mAnnotationListener = new OnClickListener() {

        @SuppressLint("InflateParams")
		private void editAnnotation(String pLabel, String pValue) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AnnotationsActivity.this);
            View view = LayoutInflater.from(AnnotationsActivity.this).inflate(LayoutIds.annotation_edit_dialog, null);
            final EditText labelView = (EditText) view.findViewById(IdResources.Label);
            labelView.setText(pLabel);
            final EditText valueView = (EditText) view.findViewById(IdResources.Value);
            valueView.setText(pValue);
            builder.setView(view);
            final AlertDialog dialog = builder.create();
            Button cancelBtn = (Button) view.findViewById(IdResources.cancelButton);
            cancelBtn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View pView) {
                    dialog.dismiss();
                }
            });
            Button saveBtn = (Button) view.findViewById(IdResources.saveButton);
            saveBtn.setOnClickListener(new OnClickListener() {

                public void onClick(View pView) {
                    String label = labelView.getText().toString();
                    String value = valueView.getText().toString();
                    SystemImage systemImage = SystemImage.getInstance(AnnotationsActivity.this);
                    // Unboxes the id that jReturnAnnotation stored on the row.
                    int id = (Integer) mRowEdit.getTag(StringResources.key_annotation_text_id);

                    systemImage.saveAnnotation(id, label, value);

                    mLabelEdit.setText(label);
                    mValueEdit.setText(value);
                    mRowEdit.setTag(StringResources.key_annotation_label, label);
                    mRowEdit.setTag(StringResources.key_annotation_value, value);
                    mIsAnnotationEdited = true;
                    // The new label and value go to SystemImage and to the row's views and tags
                    // before the dialog closes.
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        public void onClick(View pView) {
            // The read-only rows share this listener; only text annotation rows carry an id.
            if (pView.getTag(StringResources.key_annotation_text_id) == null) {
                return;
            }
            mRowEdit = pView;
            // Both views are kept because this dialog can change the label as well as the value.
            mLabelEdit = (TextView) ((ViewGroup) pView).getChildAt(ID_VIEW_LABEL);
            mValueEdit = (TextView) ((ViewGroup) pView).getChildAt(ID_VIEW_VALUE);
            editAnnotation((String) pView.getTag(StringResources.key_annotation_label), (String) pView.getTag(StringResources.key_annotation_value));
        }
    };

    /**
     * Marks the row as TEXT_ANNOTATION, so it becomes clickable and routes to mAnnotationListener.
     * The shown text doubles as the raw value.
     */
    private View addAnno(String labelText, String valueText) {
        return addAnno(labelText, valueText, null, ImageInformationType.TEXT_ANNOTATION, valueText);
    }

    private View addAnno(String labelText, String valueText, ImageInformationType edit, String rawValue) {
        return addAnno(labelText, valueText, null, edit, rawValue);
    }

    /**
     * Inflates a row into the list and labels it. unit, when non-null, is appended only to the
     * shown text, never to rawValue.
     */
    private View addAnno(String labelText, String valueText, String unit, ImageInformationType edit,
            String rawValue) {
        if (Log.ENTRY) {
        	Log.entry(TAG, "addAnno( labelText = " + labelText + ", valueText = " + valueText + ", unit = " + unit + ", edit = " + edit + 
        			", rawValue = " + rawValue +" )");
        }
        LayoutInflater.from(getApplicationContext()).inflate(AppResources.LayoutIds.annotation_row, mAnnotationsView);
        // findViewById returns the first match in the tree. Each earlier row had its ids reset to
        // 0 below, so this lookup and the two lookups after it find the newest row.
        View row = mAnnotationsView.findViewById(IdResources.AnnotationRow);
        // Resetting the ids makes the next call's lookups skip this row. For example, after two
        // calls the first row has id 0, so the third call finds the third row.
        row.setId(ID_VIEW_LABEL);
        row.setTag(StringResources.key_annotation_id, edit);
        row.setTag(StringResources.key_annotation_label, labelText);
        row.setTag(StringResources.key_annotation_value, rawValue);

        // A row with a null type stays non-clickable.
        if (edit != null) {
            row.setClickable(true);
            // TEXT_ANNOTATION rows go to mAnnotationListener. Every other type goes to
            // mEditListener.
            row.setOnClickListener(edit.equals(ImageInformationType.TEXT_ANNOTATION) ? mAnnotationListener : mEditListener);
        }

        TextView labelView = (TextView) mAnnotationsView.findViewById(IdResources.AnnoLabel);
        labelView.setId(ID_VIEW_LABEL);
        labelView.setText(labelText);
        TextView value = (TextView) mAnnotationsView.findViewById(IdResources.AnnoValue);
        value.setId(0);
        // The unit is joined with a space, e.g. "20.00" and "°C" give "20.00 °C".
        value.setText((unit != null) ? String.format("%s %s", valueText, unit) : valueText);

        // Callers use the returned row to add tags, as jReturnAnnotation does, or to reach its
        // child views, as the note setup does.
        return row;
    }

    /**
     * AnnotationReceiver callback that gets one text annotation per call after setup passes this
     * activity to getAnnotations. It appends a clickable row tagged with the annotation's id.
     */
    @Override
    public void jReturnAnnotation(int pId, byte[] pLabel, byte[] pValue) {

        if (mAnnotationCount == 0) {
            mAnnotationsView.addView(Utils.getListDivider(this, AppResources.StringResources.TextAnnotations));
        }
        mAnnotationCount++;
        // A null byte array gives a null label or value here.
        addAnno(convertArrayToString(pLabel), convertArrayToString(pValue)).setTag(
                StringResources.key_annotation_text_id, pId);
    }
    
    /**
     * Decodes UTF-8 bytes. It returns null for null input, and also if the charset is unsupported.
     */
    @Override
    public String convertArrayToString(byte[] value) {
        String returnValue = null;
        try {
            if (value != null) {
                returnValue = new String(value, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // Could happen if encoding UTF-8 was not supported
        }
        return returnValue;
    }
    
    /**
     * A NaN value means the image has no such parameter, so no row is added. The value is read in
     * unit, and unitString, when non-null, is appended only to the shown text.
     */
    private void addNumericInfo(String labelText, ImageInformationType imageInfoId, TemperatureUnit unit,
            String unitString) {
        double info = SystemImage.getInstance(this).getNumericImageInfo(imageInfoId, unit);
        if (!Double.isNaN(info)) {
            addAnno(labelText,
                    String.format(NUMBER_FORMAT, info),
                    unitString, imageInfoId, String.format(NUMBER_FORMAT, info));
        }
    }

    /**
     * Fills the list in a fixed order: file facts, then image, camera, GPS and compass,
     * radiometric data, the note, text annotations and the voice button. The sections from image
     * onward appear only for IR images or sequences.
     */
    @SuppressLint("SimpleDateFormat")
	private void setup() {
        
    	File file = new File(mFile);
        String fileName = file.getName();
        // java.io.File returns 0 for lastModified and length when the file does not exist.
        long timeStamp = file.lastModified();
        long fileSize = file.length();
        SimpleDateFormat dataFormat = new SimpleDateFormat(DATE_PATTERN);
        String fileModifiedDate = dataFormat.format(new Date(timeStamp));
        SystemImage systemImage = SystemImage.getInstance(this);
        
        // Holding the lock on the shared instance keeps the load and all the reads below on the
        // same image. Other code that locks this instance waits until setup finishes.
        synchronized (systemImage) {
			if (Utils.isFileImageIrType(mFile)) {
				try {
					systemImage.loadImage(mFile, null);
				} catch (OutOfMemoryError e) {
					Log.w(TAG, "FLIR: loadImage generated OutOfMemoryError");
				}
			}
			
			TemperatureUnit defaultTemperatureUnit = (TemperatureUnit) EsQuantity.ES_QUANTITY_TEMPERATURE.getDefaultUnit(this);
			String temperatureUnitString = defaultTemperatureUnit.getUnit();
			DistanceUnit defaultDistanceUnit = (DistanceUnit) EsQuantity.ES_QUANTITY_DISTANCE.getDefaultUnit(this);
			mAnnotationsView.addView(Utils.getListDivider(this, StringResources.AnnotationsFileInformation));

			String pictureTakenDate = "";
			
			addAnno(getString(StringResources.FileAnnotationFileName), fileName);
			addAnno(getString(StringResources.FileAnnotationFileSize), Long.toString(fileSize) + " " + getString(StringResources.FileAnnotationBytes));
			addAnno(getString(StringResources.FileAnnotationModifiedDate), fileModifiedDate);

			if (Utils.isFileImageIrType(mFile) || Utils.isFileSequence(mFile)) {
				mAnnotationsView.addView(Utils.getListDivider(this, StringResources.AnnotationsImageInformation));
				
				// A value of 0 or less means no creation date, and the file's modified date is
				// shown instead.
				long cd = systemImage.getImageCreationDateString();
				
				// fileModifiedDate was already formatted in the device's default zone. Only the
				// picture-taken date is formatted in GMT.
				dataFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				
				pictureTakenDate = cd > 0L ? dataFormat.format(new Date(cd)) : fileModifiedDate;
				addAnno(getString(StringResources.FileAnnotationPictureTakenDate), pictureTakenDate);
				
				String imageSize = systemImage.getStringImageInfo(ImageInformationType.IMAGE_SIZE, defaultTemperatureUnit);
				// When SystemImage has no size, the dimensions are read from the file's header.
				if (imageSize == null) {
					Log.i(TAG, "FLIR: FFF Image size unknown, load default");
					imageSize = getImageSizeString(mFile);
				}
				addAnno(getString(StringResources.FileAnnotationImageSize), imageSize);
				
				String cameraName = systemImage.getStringImageInfo(ImageInformationType.CAMERA, defaultTemperatureUnit);
				String serialNumberCamera = systemImage.getStringImageInfo(ImageInformationType.CAMERA_SN, defaultTemperatureUnit);
				String lensName = systemImage.getStringImageInfo(ImageInformationType.LENS, defaultTemperatureUnit);

				// The serial number alone does not open this section. For example, camera "X" with
				// serial "123" shows "X (123)", and an empty serial shows just "X".
				if (lensName != null || cameraName != null) {
					mAnnotationsView.addView(Utils.getListDivider(this, StringResources.AnnotationsCameraInformation));
					if (lensName != null) {
						addAnno(getString(StringResources.FileAnnotationLens), lensName);
					}

					if (cameraName != null) {
						String cameraNameSnString;
						if (serialNumberCamera != null && serialNumberCamera.length() > 0) {
							cameraNameSnString = cameraName + " (" + serialNumberCamera + ")";
						} else {
							cameraNameSnString = cameraName;
						}
						addAnno(getString(StringResources.FileAnnotationCamera), cameraNameSnString);
					}
				}

				// Records whether the shared image data divider has already been added, so that
				// the GPS, compass and radiometric groups add it only once between them.
				boolean verticalDivider;
				ViewGroup verticalDividerViewGroup = Utils.getListDivider(this, StringResources.AnnotationsImageData);
				if (Utils.isFileImageIrType(mFile) || Utils.isFileSequence(mFile)) {
				    String[] exifLocation = Utils.getExifGPSLatLongString(mFile);
					if (exifLocation != null) {
						mAnnotationsView.addView(verticalDividerViewGroup);
						verticalDivider = true;
						addAnno(getString(StringResources.AnnotationGPSPositionLatitude), exifLocation[0]);
						addAnno(getString(StringResources.AnnotationGPSPositionLongitude), exifLocation[1]);
					} else {
						verticalDivider = false;
					}
				} else {
					verticalDivider = false;
				}

				// The heading is rounded to whole degrees. A result of 0 hides the compass row.
				int compassDegrees = (int) Math.round(systemImage.getNumericImageInfo(
	                        ImageInformationType.COMPASS_DEGREES, 
	                        TemperatureUnit.UNKNOWN));
				if (0 != compassDegrees) {
					if (!verticalDivider) {
					    mAnnotationsView.addView(verticalDividerViewGroup);
					    verticalDivider = true;
					}

					addAnno(getString(StringResources.AnnotaionCompass), Utils.getCompassDirection(compassDegrees));
				}

				boolean isRadiometricData = systemImage.isImageIR(mFile) || Utils.isFileSequence(mFile);
	            if (isRadiometricData) {
	                if (!verticalDivider) {
	                    mAnnotationsView.addView(verticalDividerViewGroup);
	                }
	                
	                addNumericInfo(getString(StringResources.FileAnnotationEmissivity), ImageInformationType.EMISSIVITY, defaultTemperatureUnit, null);
	                addNumericInfo(getString(StringResources.FileAnnotationReflTemp), ImageInformationType.REFL_TEMP, defaultTemperatureUnit, temperatureUnitString);

	                // The distance is shown with its unit, while the raw tag keeps only the
	                // two-decimal number for the edit dialog.
	                double info = systemImage.getNumericImageInfo(ImageInformationType.DISTANCE, defaultDistanceUnit);
	                if (!Double.isNaN(info)) {
	                    addAnno(getString(StringResources.FileAnnotationDistance),
	                            String.format("%.2f %s", info, defaultDistanceUnit.getUnit()), 
	                            ImageInformationType.DISTANCE,
	                            String.format(NUMBER_FORMAT, info));
	                }
	                // Shown rounded to a whole number, e.g. 45.6 is shown as "46 %" with the raw
	                // value "46".
	                double rh = systemImage.getNumericImageInfo(ImageInformationType.RELATIVE_HUMIDITY, defaultTemperatureUnit);
	                if (!Double.isNaN(rh)) {
	                    addAnno(getString(StringResources.FileAnnotationRelativeHumidity),
	                            String.format("%d", Math.round(rh)) + " %", 
	                            ImageInformationType.RELATIVE_HUMIDITY,
	                            String.format("%d", Math.round(rh)));
	                }
	                addNumericInfo(getString(StringResources.FileAnnotationAtmosphericTemperature), ImageInformationType.ATMOSPHERIC_TEMPERATURE, defaultTemperatureUnit,
	                        temperatureUnitString);
	                addNumericInfo(getString(StringResources.FileAnnotationTransmission), ImageInformationType.TRANSMISSION, defaultTemperatureUnit, null);
	                addNumericInfo(getString(StringResources.FileAnnotationIRWindowTemp), ImageInformationType.IR_WINDOW_TEMP, defaultTemperatureUnit,
	                        temperatureUnitString);
	                addNumericInfo(getString(StringResources.FileAnnotationIRWindowTransmission), ImageInformationType.IR_WINDOW_TRANSMISSION, defaultTemperatureUnit, null);

	                if (!mIsCsQFile) {
	                	String description = systemImage.getStringImageInfo(ImageInformationType.DESCRIPTION, defaultTemperatureUnit);
		            	TextView descriptionField;
		            	mAnnotationsView.addView(Utils.getListDivider(this, StringResources.annotation_Note));
		            	// The note row has no label, and its label view is hidden below. An empty
		            	// note shows the hint instead.
		            	LinearLayout descrView = (LinearLayout) addAnno(null, description, 
		            			ImageInformationType.DESCRIPTION, description);
		            	descriptionField = (TextView) descrView.getChildAt(ID_VIEW_VALUE);
		                descriptionField.setHint(StringResources.annotation_addNote);
		                updateNoteFieldLayout(descriptionField, description);
		                // Hide label view
		                View labelView = descrView.getChildAt(ID_VIEW_LABEL);
		                labelView.setVisibility(View.GONE);
					}

		            // Passes this activity as the AnnotationReceiver. Each text annotation comes
		            // back through jReturnAnnotation, which adds its row.
		            systemImage.getAnnotations(this);

					mPlayButton = (TextView) findViewById(IdResources.VoiceAnnotation);
					double voiceInfo = systemImage.getNumericImageInfo(ImageInformationType.VOICE_ANNOTATION, defaultTemperatureUnit);
					// The play button is shown only when the image reports voice annotation info,
					// meaning the value is not NaN.
					int visible = !Double.isNaN(voiceInfo) ? View.VISIBLE : View.GONE;
					mPlayButton.setVisibility(visible);
	            }
			}
		}
	}

    /**
     * An empty or null note aligns to the top right, where the hint shows. Any text aligns to the
     * top left.
     */
    private void updateNoteFieldLayout(TextView view, String description) {
    	int gravity = Gravity.TOP | Gravity.RIGHT;
    	if ((description != null) && (description.length() > 0)) {
    		gravity = Gravity.TOP | Gravity.LEFT;
		}
    	view.setGravity(gravity);
    }
    
	private String getImageSizeString(String pFile) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read for the dimensions, and no pixels are allocated. For example, a
		// 640 by 480 file gives "640 x 480".
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pFile, options);
		return options.outWidth + " x " + options.outHeight;
	}

	/**
	 * Read from SystemImage each time, for both the input filter and the counter.
	 */
	private int getMaxDescriptionLength() {
		return SystemImage.getInstance(getApplicationContext()).getMaxSystemImageDescriptionLength();
	}
	
    /**
     * Runs on a background tap and on back. Re-rendering and saving happen only after an edit, and
     * the activity finishes in both cases.
     */
    private void done() {
    	if (mIsAnnotationEdited) {
    		ImageRenderer r = new ImageRenderer(getApplicationContext(), mFile, false);
	        r.render();
	        r.save();
    	}
        finish();
    }

    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setContentView(LayoutIds.annotations);
        setTitle(StringResources.AnnotationsDialogHeader);
        mAnnotationsView = (LinearLayout) findViewById(IdResources.annotations);
        // A tap on the list container that misses every row closes the screen.
        mAnnotationsView.setOnClickListener(new OnClickListener() {

            public void onClick(View pView) {
                Log.entry(TAG, "onCreate().OnClickListener.onClick()");
                done();
            }
        });
        Bundle extras = getIntent().getExtras();
        // The intent must carry extras with this key. A null extras bundle or a null path throws
        // here or on the next line.
        mFile = extras.getString("com.zentetor.viewer.fragment.ImageGalleryActivity.Extra.file");
        mIsCsQFile = mFile.toLowerCase().contains(CSQ_FILE_EXTENSION); 
        setup();
    }
    
    /**
     * The first tap writes the voice annotation to a file and creates a player for it. If creation
     * fails, mPlayer stays null, nothing plays and the next tap tries again. Later taps toggle
     * between pause and playing from the start.
     */
    public void onClickPlayAnnotation(View view) {        
        if (null == mPlayer) {
            SystemImage systemImage = SystemImage.getInstance(this);
            systemImage.storeVoiceAnnotation(SDManager.VOICE_ANNOTATION_PATH);
            Uri playURL = Uri.parse(SDManager.VOICE_ANNOTATION_URI);
            mPlayer = MediaPlayer.create(this, playURL);
            if (null != mPlayer) {
            	mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

        			public void onCompletion(MediaPlayer mp) {
        				// When playback ends, the button shows Play again, so the next tap
        				// restarts.
        				mPlayButton.setText(AppResources.StringResources.Play);
        			}
        		});
            }
        }
        if (null != mPlayer) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                mPlayButton.setText(AppResources.StringResources.Play);
            } else {
                // Playback always restarts at 0, so Play after a pause does not resume.
                mPlayer.seekTo(0);
                mPlayer.start();
                mPlayButton.setText(AppResources.StringResources.Stop);
            }
        }
    }


    @Override
    public void onBackPressed() {
        done();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mPlayer) {
            // A failure to stop is only logged, and release still runs.
            try {
                mPlayer.stop();
            } catch (Exception e) {
                Log.w(TAG, "Cannot stop player");
            }
            mPlayer.release();
            mPlayer = null;
        }
        try {
            // Removes the voice file that onClickPlayAnnotation wrote, whether or not it was
            // created.
            File storedVoice = new File(SDManager.VOICE_ANNOTATION_PATH);
            storedVoice.delete();
        } catch (Exception e) {
            Log.w(TAG, "Cannot delete voice annotation folder.");
        }
    }
    
}
