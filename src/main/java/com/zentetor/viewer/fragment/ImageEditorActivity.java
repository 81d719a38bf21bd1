/*
 * Hosts the editor screen for one thermal image. It loads the file named in the "file" argument
 * into the shared SystemImage, renders it once into mBitmap, and shows it through an EditImageView
 * that calls back here to draw measurement items and the sketch overlay. Toolbar buttons and menu
 * items add spot, box, circle and line measurements, switch palettes and change fusion modes.
 * Palette and fusion changes re-render into the same mBitmap, and tool actions mark the image
 * modified. Work on SystemImage and on the measurement vector is wrapped in synchronized blocks on
 * those objects. Saving renders the file again through ImageRenderer and closes the screen.
 */
package com.zentetor.viewer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.FusionMode;
import com.zentetor.flirsdk.instrument.interfaces.Units;
import com.zentetor.flirsdk.instrument.interfaces.VideoSize;
import com.zentetor.flirsdk.measurement.MeasurementTypes;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.SystemImage;
import com.zentetor.viewer.Utils;
import com.zentetor.viewer.manager.ImageRenderer;
import com.zentetor.viewer.manager.data.MeasureItem;
import com.zentetor.viewer.view.EditImageView;
import com.zentetor.viewer.view.LocalColorSpanView;
import com.zentetor.viewer.view.ParameterWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public class ImageEditorActivity extends ImageMeasurementFragment {
    /**
     * Turns seek bar progress into a fraction and back, so progress 50 becomes a blend of 0.5.
     */
    private static final float SCALE_DIVIDER = 100.0f;

	private static final String TAG = "ImageEditorActivity";

	/**
	 * Display names for the palette dialog. Entry i must name the file at PALLETTES[i], because
	 * the index chosen in the dialog selects the file from that array.
	 */
	private static final int[] PALLETTE_NAME_RESOURCES = new int[] {
        AppResources.StringResources.Palette01,
        AppResources.StringResources.Palette02,
        AppResources.StringResources.Palette03,
        AppResources.StringResources.Palette04,
        AppResources.StringResources.Palette05,
        AppResources.StringResources.Palette06,
        AppResources.StringResources.Palette07,
        AppResources.StringResources.Palette08,
        AppResources.StringResources.Palette09
	};

	/**
	 * Palette asset file names, read from the "palettes" asset folder. Their order defines the
	 * indices used by getPaletteIndex and the palette dialog.
	 */
	private static final String[] PALLETTES = new String [] {
		"rainbow.pal",
		"iron.pal",
		"bw.pal",
		"bluered.pal",
		"rainhc.pal",
		"saturation.pal",
		"yellow.pal",
		"lava.pal",
		"arctic.pal"
	};
	
	/**
	 * Bitmap that each re-render draws into, so the view keeps showing the same object.
	 */
	Bitmap				   mBitmap;
	private LocalColorSpanView mCspan;
    private MainActivity mContext;
	private boolean		   mIsFusion;
	private boolean		   mIsFullscreen = false;

	String				   mFile;
	/**
	 * Last orientation passed to setOrientation. The value -1 makes the first call count as a
	 * change.
	 */
	private int 		   mActiveOrientation = -1;
	private EditImageView  mImageView;
	private boolean 	   mIsSketchVisible;
	/**
	 * Temperature unit the measurements were last built with. onCreateView rebuilds them only when
	 * the default unit differs from it.
	 */
	private Units.TemperatureUnit mLastUnit;
	private Bitmap 		   mSketchBitmap;
	private Paint  		   mSketchPaint;
	private SeekBar 	   mSeeker;
	private ParameterWindow mToolsWindow;
	private ViewGroup 	   mParentView;
	private ViewGroup	   mTopView;
	private String[] 	   mPaletteNames;
    /**
     * One fusion listener is shared by all six mode buttons so it can track which button is
     * highlighted.
     */
    private final FusionClickListener  mFusionListener = new FusionClickListener();
	/**
	 * Maps blend seek bar progress to a fusion blend level and re-renders, e.g. progress 25 gives
	 * setFusionBlend(0.25). The mContext check skips the work before onAttach.
	 */
	private final OnSeekBarChangeListener mBlendListener = new OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (mContext != null) {
				setModified(true);
				SystemImage.getInstance(mContext).setFusionBlend(progress / SCALE_DIVIDER);
				renderImage();
			}
	   	}
	   	@Override public void onStartTrackingTouch(SeekBar seekBar) {}
	   	@Override public void onStopTrackingTouch(SeekBar seekBar) {}
	};
	
	/**
	 * Maps MSX seek bar progress onto 0..LEVEL_MSX_ALPHA_MAX, the inverse of setupMsxMode.
	 * Progress 50 gives half of LEVEL_MSX_ALPHA_MAX.
	 */
	private final OnSeekBarChangeListener mMsxAlphaListener = new OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (mContext != null) {
				setModified(true);
				final float msxAlpha = progress * SystemImage.LEVEL_MSX_ALPHA_MAX / SCALE_DIVIDER;
				SystemImage.getInstance(mContext).setFusionMsxAlpha(msxAlpha);
				renderImage();
			}
	   	}
	   	@Override public void onStartTrackingTouch(SeekBar seekBar) {}
	   	@Override public void onStopTrackingTouch(SeekBar seekBar) {}
	};
	

	/**
	 * Places a new measurement of the given type at the centre of the visible part of the image,
	 * so it appears on screen even when zoomed or panned. SystemImage stays locked while the item
	 * is created and the view redrawn.
	 */
	private void addMeasureItem(MeasurementTypes type) {
        setModified(true);
        final Point visibleCenter = mImageView.getVisibleCenter();
        final SystemImage image = SystemImage.getInstance(mContext);
        synchronized (image) {
            image.createMeasureItem(this, type.ordinal(), visibleCenter.x, visibleCenter.y);
            mImageView.invalidate();
        }
	}

    /**
     * Wraps the fusion picture-in-picture box as a PIP_WINDOW measure item. It goes through
     * addMeasurement, so it gets the same scaling as other items.
     */
    private void addPipWindow(Rect fusionPIPBox) {
        addMeasurement(new MeasureItem(this, MeasurementTypes.PIP_WINDOW,
                        1,
                        fusionPIPBox.left,
                        fusionPIPBox.top,
                        fusionPIPBox.width(),
                        fusionPIPBox.height(), 0));
    }


    /**
     * Finds which PALLETTES entry matches the palette set on the image, for the dialog's
     * preselected choice. Backslashes become the platform separator, and only the last path part
     * is compared, ignoring case: "dir\iron.pal" gives "iron.pal" and index 1. The method returns
     * -1 when nothing matches, which leaves no dialog item checked.
     */
    private int getPaletteIndex() {
		int startIndex = -1;
		String pal = SystemImage.getInstance(mContext).getPaletteName();
		pal = pal.replace("\\", File.separator);
		String[] split = pal.split(File.separator);

		if (split.length > 0) {
			pal = split[split.length - 1];
			if (Log.INFO) {
				Log.i(TAG, "using file : " + pal);
			}
			startIndex = 0;
			for( String paletteName : PALLETTES ) {
				if (paletteName.compareToIgnoreCase(pal) == 0) {
					break;
				}
				startIndex++;
			}
			// A loop with no match runs off the end, leaving startIndex equal to the array length.
			if (startIndex >= PALLETTES.length) {
				startIndex = -1;
			}
		}
		
		return startIndex;
	}

	/**
	 * Hides both toolbars, the fusion mode bar and the measurement tools. The toggles use it so
	 * that at most one toolbar is visible.
	 */
	private void hideToolbars() {
		View v = getContentView().findViewById(AppResources.IdResources.imageModes);
		v.setVisibility(View.GONE);
		v = getContentView().findViewById(AppResources.IdResources.EditorTools);
		v.setVisibility(View.GONE);
	}

	/**
	 * Wires the fusion mode buttons to mFusionListener and the measurement and tools window
	 * buttons to one dispatcher, then starts with both toolbars hidden. The Delete and Flip
	 * buttons are looked up inside the tools window's view.
	 */
	private void linkClicks() {
		// Dispatches by view id. A click on the tools window background closes the window.
		final OnClickListener tools = new OnClickListener() {
			@Override
		    public void onClick(View v) { 
				int id = v.getId();
				if (id == AppResources.IdResources.ToolButtonAddSpot) {
					onClickAddMeasureSpot();
					return;
				}
				if (id == AppResources.IdResources.ToolButtonAddRect) {
					onClickAddMeasureRect();
					return;
				}
				if (id == AppResources.IdResources.ToolButtonAddCircle) {
					onClickAddMeasureCircle();
					return;
				}
				if (id == AppResources.IdResources.ToolButtonAddLine) {
					onClickAddMeasureLine();
					return;
				}
				if (id == AppResources.IdResources.ToolButtonChangePalette) {
					pickPalette();
					return;
				}
				if (id == AppResources.IdResources.ToolsWindow) {
					onClickCloseToolsWindow();
					return;
				}
				if (id == AppResources.IdResources.DeleteButton) {
					onClickDeleteMeasureItem();
					return;
				}
				if (id == AppResources.IdResources.FlipButton) {
					onClickFlipMeasureItem();
					return;
				}
			}
		};

		findViewById(AppResources.IdResources.fusionModeNone).setOnClickListener(mFusionListener);
		findViewById(AppResources.IdResources.fusionModeZoom).setOnClickListener(mFusionListener);
		findViewById(AppResources.IdResources.fusionModePIP).setOnClickListener(mFusionListener);
		findViewById(AppResources.IdResources.fusionModeMSX).setOnClickListener(mFusionListener);
		findViewById(AppResources.IdResources.fusionModeBlend).setOnClickListener(mFusionListener);
		findViewById(AppResources.IdResources.fusionModeFusion).setOnClickListener(mFusionListener);
		
		findViewById(AppResources.IdResources.ToolButtonAddSpot).setOnClickListener(tools);
		findViewById(AppResources.IdResources.ToolButtonAddRect).setOnClickListener(tools);
		findViewById(AppResources.IdResources.ToolButtonAddCircle).setOnClickListener(tools);
		findViewById(AppResources.IdResources.ToolButtonAddLine).setOnClickListener(tools);
		
		View v = findViewById(AppResources.IdResources.ToolsWindow);
		v.setOnClickListener(tools);
		v.findViewById(AppResources.IdResources.DeleteButton).setOnClickListener(tools);
		v.findViewById(AppResources.IdResources.FlipButton).setOnClickListener(tools);

		hideToolbars();
	}

	private void onClickAddMeasureCircle() {
		addMeasureItem(MeasurementTypes.CIRCLE);
		setContextTip(getString(AppResources.StringResources.ContextTip_ImageEditor_CircleResize));		
	}
	
	private void onClickAddMeasureLine() {
		addMeasureItem(MeasurementTypes.LINE);
		setContextTip(getString(AppResources.StringResources.ContextTip_ImageEditor_LineOrientation));
	}

	private void onClickAddMeasureRect() {
		addMeasureItem(MeasurementTypes.RECT);
		setContextTip(getString(AppResources.StringResources.ContextTip_ImageEditor_BoxResize));
	}
	
	private void onClickAddMeasureSpot() {
		addMeasureItem(MeasurementTypes.SPOT);
		setContextTip(getString(AppResources.StringResources.ContextTip_ImageEditor_SpotMove));
	}
	
	/**
	 * Deletes the item the tools window is editing, closes the window and redraws. It does nothing
	 * when no window was created or the window holds no item.
	 */
	private void onClickDeleteMeasureItem() {
        if (mToolsWindow != null) {
            MeasureItem item = mToolsWindow.getMeasureItem();
            if (item != null) {
                deleteMeasurePoint(item);
                onClickCloseToolsWindow();
                mImageView.invalidate();
            }
        }
	}
	
	/**
	 * Flips the selected item about its own centre and marks the image modified.
	 */
	private void onClickFlipMeasureItem() {
		if (mToolsWindow != null) {
			MeasureItem item = mToolsWindow.getMeasureItem();
			if (item != null) {
				item.toggleVertical(item.getCenterX(), item.getCenterY());
				mImageView.invalidate();
				setModified(true);
			}
		}
	}

	protected void onClickCloseToolsWindow() {
		if (mToolsWindow != null) {
			mToolsWindow.close();
		}
	}

	/**
	 * Shows a single-choice list of palette names with the current palette checked. Choosing one
	 * dismisses the dialog, applies the palette and shows a palette tip.
	 */
	private void pickPalette() {
		new AlertDialog.Builder(mContext).setSingleChoiceItems(mPaletteNames, getPaletteIndex(),
				new DialogInterface.OnClickListener() {
					private static final String PALETTE_ASSETS_DIRECTORY = "palettes";

					// setPalette takes a file path, so the chosen asset is copied to a temp file,
					// applied, and deleted once the image is re-rendered. An index beyond
					// PALLETTES is ignored. On an IOException only a warning is logged, and the
					// colour span is still reinitialised.
					private void setPalette(int which) {
					    if (PALLETTES.length > which) {
	                        setModified(true);
	                        
	                        // Write out the palette file to temp storage
	                        final String fileName = "palettes/" + PALLETTES[which];
	                        try {
	                            File tmp = File.createTempFile("palette", null);
	                            tmp.deleteOnExit();
	                            InputStream is = getAssets().open(fileName);
	                            FileOutputStream fos = new FileOutputStream(tmp);
	                            Utils.copy(is, fos);
	                            fos.close();
	                            is.close();
	                            
	                            SystemImage.getInstance(mContext).setPalette(tmp.getAbsolutePath(), PALLETTES[which]);
	                            renderImage();
	                            tmp.delete();
	                        } catch( IOException ioe) {
	                            Log.w(TAG, "Something went wrong : " + ioe.getMessage());
	                        }
	                        mCspan.init();
	                    }
					}					
			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						setPalette(which);
						setContextTip(getString(AppResources.StringResources.ContextTip_ImageEditor_Palette));
				    }
				}).show();
	}

	/**
	 * The fullscreen flag changes only on phones; on tablets it is left as is.
	 */
	private void setFullscreen(boolean fullscreen) {
		if (Utils.isTablet(mContext) == false) {
			mIsFullscreen = fullscreen;
		}
	}

	/**
	 * Switches the image's fusion mode. Any existing PIP_WINDOW item is removed first and the
	 * selection cleared, so no old PIP box remains. The loop stops right after the removal instead
	 * of iterating on over the changed vector. PIP mode then adds a fresh box from the image's
	 * current PIP bounds, and FUSION mode resets the temperature span to the image's full Kelvin
	 * minimum and maximum. Finally the image is re-rendered and marked modified.
	 */
	private void setFusionMode(FusionMode mode) {
		final SystemImage image = SystemImage.getInstance(mContext);
		// Look for the PiP window
        Vector<MeasureItem> items = getMeasurementItems();
        synchronized (items) {
            for (MeasureItem item : items) {
                if (item.getType().equals(MeasurementTypes.PIP_WINDOW)) {
                	items.remove(item);
                    mImageView.clearSelectedMeasureItem();
                    break;
                }
            }
        }
		
		image.setFusionMode(mode);
		if (mode == FusionMode.PIP) {
			addPipWindow(image.getFusionPIPBox());
		} else if (mode == FusionMode.FUSION) {
			image.setTemperature(image.getTemperatureMinValue(Units.TemperatureUnit.KELVIN.ordinal()),
			        image.getTemperatureMaxValue(Units.TemperatureUnit.KELVIN.ordinal()));
		}
        renderImage();
        setModified(true);
	}

	/**
	 * Reacts only to a real change. Landscape hides context tips; any other orientation shows them
	 * and leaves fullscreen.
	 */
	private void setOrientation( int orientation) {
		if (mActiveOrientation != orientation) {
			mActiveOrientation = orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setContextTipVisible(false);
			} else {
				setContextTipVisible(true);
				setFullscreen(false);
			}
		}
	}

	/**
	 * Shows the seek bar for blending, with the stored blend clamped to 0..LEVEL_BLEND_MAX; e.g.
	 * 0.374 becomes progress 37 after truncation. The listener is detached while progress is set,
	 * so this programmatic change neither marks the image modified nor re-renders.
	 */
	private void setupBlendingMode() {
		float blend = SystemImage.getInstance(mContext).getFusionBlend();
		if (blend > SystemImage.LEVEL_BLEND_MAX) {
			blend = SystemImage.LEVEL_BLEND_MAX;
		} else if (blend < 0.0f) {
			blend = 0.0f;
		}
		mSeeker.setOnSeekBarChangeListener(null);
		mSeeker.setVisibility(View.VISIBLE);
		mSeeker.setProgress((int)(blend * SCALE_DIVIDER));
		mSeeker.setOnSeekBarChangeListener(mBlendListener);
	}
	
	/**
	 * Works like setupBlendingMode for MSX alpha, scaling the clamped alpha to a percentage of
	 * LEVEL_MSX_ALPHA_MAX. An alpha of half that maximum gives progress 50.
	 */
	private void setupMsxMode() {
		float msxAlpha = SystemImage.getInstance(mContext).getFusionMsxAlpha();
		if (msxAlpha > SystemImage.LEVEL_MSX_ALPHA_MAX) {
			msxAlpha = SystemImage.LEVEL_MSX_ALPHA_MAX;
		} else if (msxAlpha < 0.0f) {
			msxAlpha = 0.0f;
		}
		mSeeker.setOnSeekBarChangeListener(null);
		mSeeker.setVisibility(View.VISIBLE);
		mSeeker.setProgress((int)(msxAlpha * SCALE_DIVIDER / SystemImage.LEVEL_MSX_ALPHA_MAX));
		mSeeker.setOnSeekBarChangeListener(mMsxAlphaListener);
	}
	
	/**
	 * Toggles the measurement toolbar. Visibility must be read before hideToolbars; read
	 * afterwards it would always look hidden, and the bar could never be closed.
	 */
	private void toggleMeasurementToolsVisible() {
		View v = getContentView().findViewById(AppResources.IdResources.EditorTools);
		boolean visible = ( v.getVisibility() == View.VISIBLE ) ? true : false;
		hideToolbars();
		v.setVisibility( visible ? View.GONE : View.VISIBLE);
	}

	/**
	 * Same toggle for the fusion mode toolbar, read before hiding for the same reason.
	 */
	private void toggleThermalModeVisible() {
		View v = getContentView().findViewById(AppResources.IdResources.imageModes);
		boolean visible = ( v.getVisibility() == View.VISIBLE ) ? true : false;
		hideToolbars();
		v.setVisibility( visible ? View.GONE : View.VISIBLE);
	}

	/**
	 * Detaches the editor's view tree from the top container and re-attaches it only when
	 * activating; deactivating leaves the container empty. It does nothing before setImageView has
	 * run.
	 */
	public void activate(boolean activate) {
        if (mImageView == null) {
            return;
        }
		mTopView.removeAllViews();
		if (activate) {
            mTopView.addView(mParentView);
        }
	}
	
	/**
	 * Scales the item to the current display: LARGE video width over image width, times zoom. An
	 * image half as wide as LARGE at zoom 1.5 gives 3.0. The scale is applied only when the image
	 * width is positive.
	 */
	@Override
	public void addMeasurement(MeasureItem item) {
		float newScale = (float)VideoSize.LARGE.getWidth() / (float)getImageWidth() * getZoomFactor();
		if (getImageWidth() > 0) {
			item.setScale( newScale, getZoomFactor() );		
		}
		super.addMeasurement(item);
	}

	/**
	 * The tools window wrapper is created on first use and reused for both sketch and measurement
	 * setups.
	 */
	public void displaySketchToolsWindow(boolean visible) {
		if (mToolsWindow == null) {
			mToolsWindow = new ParameterWindow(this,findViewById(AppResources.IdResources.ToolsWindow));
		}
		mToolsWindow.setupSketchWindow(visible);
	}

	/**
	 * Display the tools window populated with the given measurement data.
	 */
	public void displayToolsWindow(MeasureItem item) {
		if (mToolsWindow == null) {
			mToolsWindow = new ParameterWindow(this,findViewById(AppResources.IdResources.ToolsWindow));
		}
		mToolsWindow.setupMeasurementTool(item);
	}
	
	/**
	 * Draws each measurement item onto the view canvas. When zoomed in, non-PIP items are scaled
	 * about the image centre so they follow the zoomed image, while the PIP box keeps screen
	 * coordinates. The restore uses the same condition as the save, so the two calls stay paired.
	 */
	public void drawMeasureItems(Canvas canvas) {
		final Vector<MeasureItem> items = getMeasurementItems();
		final float zoom = getZoomFactor();
		
        synchronized (items) {
            for (MeasureItem item : items) {
                if (zoom > 1.0f) {
                    if (item.getType().equals(MeasurementTypes.PIP_WINDOW) == false) {
                    	canvas.save();
        				canvas.scale(zoom, zoom, getImageWidth() / 2, getImageHeight() / 2);
                    }
                }

                // Draw the measurement item
				item.draw(canvas);

				if (zoom > 1.0f && item.getType().equals(MeasurementTypes.PIP_WINDOW) == false) {
					canvas.restore();
				}
            }
        }
	}

	/**
	 * targetWidth is a width in pixels and is turned into a factor for the sketch
	 * bitmap. For example, 640 / 320 gives 2.0. mSketchBitmap must be set whenever
	 * mIsSketchVisible is true.
	 */
	public void drawSketch(Canvas canvas, float targetWidth) {
		if (mIsSketchVisible) {
			float scale = targetWidth / mSketchBitmap.getWidth();
			// Saving and restoring keeps the sketch scale from affecting later drawing on the same
			// canvas.
			canvas.save();
			canvas.scale( scale, scale);
			canvas.drawBitmap(mSketchBitmap, 0, 0, mSketchPaint);
			canvas.restore();
		}
	}

	protected EditImageView getImageView() {
		return mImageView;
	}

	protected Paint getSketchPaint() {
		return mSketchPaint;
	}

	public void invalidateEditImageView() {
		if (mImageView != null) {
			mImageView.invalidate();
		}
	}

	/**
	 * Keeps the host as MainActivity, which most methods here use through mContext. The cast fails
	 * for any other activity type.
	 */
	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = (MainActivity) activity;
	}

	@Override
    public boolean onBackPressed() {
		// Reports the back press as handled whenever the fragment is added, while still letting
		// the superclass do its own handling.
		boolean retValue = isAdded();
		retValue |= super.onBackPressed();
		return retValue;
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
        // Orientation is applied before the superclass handles the change.
        setOrientation(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
	    // Clears items left by other menus before inflating the editor menu. The image mode button
	    // is kept only for fusion images, using mIsFusion as set in onCreateView.
	    menu.clear();
	    
        menuInflater.inflate(AppResources.LayoutResources.imageeditor_menu, menu);
        
        if (!mIsFusion) {
            menu.findItem(AppResources.IdResources.ToolButtonChangeImageMode).setVisible(false);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
	    setContentView(inflater, AppResources.LayoutIds.image_editor);

	    mFile = getArguments().getString("file");

		// load context tips
		String[] contextTips = new String[] {
		    getString(AppResources.StringResources.ContextTip_ImageEditor_T1),
			getString(AppResources.StringResources.ContextTip_ImageEditor_T2),
			getString(AppResources.StringResources.ContextTip_ImageEditor_T3),
			getString(AppResources.StringResources.ContextTip_ImageEditor_T4)
		};

		Random rand = new Random();
		// Picks one of the four tips at random.
		setContextTip(contextTips[Math.abs(rand.nextInt()) % contextTips.length]);

		setImageView();

		final SystemImage image = SystemImage.getInstance(mContext);

		mSeeker = (SeekBar)findViewById(AppResources.IdResources.blendSeeker);
		mCspan = (LocalColorSpanView) findViewById(AppResources.IdResources.Colorspan);
		mCspan.setImageEditor(this);

		// Render the bitmap
		if (mFile != null) {
		    // Loading, rendering and the measurement rebuild all run under the SystemImage lock,
		    // so no other render on that image can interleave.
		    synchronized (image) {
		        image.loadImage(mFile, this);

		        // We need to turn OFF the sketch MUID, then turn it back on after the
                // image has been rendered offscreen
		        ViewGroup group = (ViewGroup)findViewById(AppResources.IdResources.imageModes);
		        if (image.isLoadedImageFusion() && group != null) {
		            group.setVisibility(View.VISIBLE);
		        }

		        boolean loadedUidSketchOffscreen = (image.isSketchInImage(false) == true) && (image.isSketchVisible(false) == true);
		        if (loadedUidSketchOffscreen) {
		            image.setSketchVisible(false, false);
		        }

		        // Renders into a new bitmap because the target is null. A failed render closes the
		        // editor and returns no view.
		        mBitmap = image.renderImage(null, false);
		        if (mBitmap == null) {
		            finish(); // rendering failed
		            return null;
		        }
		        // When the rendered bitmap's width differs from the image width, the view scales
		        // it back. A 160-pixel bitmap for a 320-pixel image gets a post scale of 2.0.
		        if (mBitmap.getWidth() != getImageWidth()) {
					mImageView.setPostImageScale((float)getImageWidth() / (float)mBitmap.getWidth());
				}

		        if (loadedUidSketchOffscreen) {
		            image.setSketchVisible(false, true);
		        }

		        mImageView.setImage(mBitmap);

		        // The sketch overlay is decoded into its own bitmap so drawSketch can paint it on
		        // top with bitmap filtering.
		        if (image.isSketchInImage(false)) {
		            mIsSketchVisible = image.isSketchVisible(false);
		            mSketchPaint = new Paint();
		            mSketchPaint.setFilterBitmap(true);

		            byte[] sketchImg = image.getSketchOverlay(false);
		            mSketchBitmap = BitmapFactory.decodeByteArray(sketchImg, 0, sketchImg.length);
		        }

		        mIsFusion = image.isLoadedImageFusion();
                final Units.TemperatureUnit tempUnit = (Units.TemperatureUnit)EsQuantity.ES_QUANTITY_TEMPERATURE.getDefaultUnit(mContext);
		        // Measurements are rebuilt only when the default temperature unit differs from the
		        // last one seen. mLastUnit starts as null, so the first load always rebuilds them
		        // (also while no unit is chosen and the default is UNKNOWN).
		        if (tempUnit.equals(mLastUnit) == false) {
		            mLastUnit = tempUnit;
		            clearMeasurements();
		            image.showMeasureItems(this);
		            updateMeasurements();
		            image.resetLoaded();
		            image.showExternalSensors(tempUnit.ordinal());

		            // Restores the stored fusion mode's button highlight and seek bar. The seek
		            // bar is hidden first and shown again only for BLENDING and MSX.
		            FusionMode mode = image.getFusionMode();
		            mFusionListener.setModeButton(mode);
		            if (image.isLoadedImageFusion()) {
		                mSeeker.setVisibility(View.GONE);
		                if (mode == FusionMode.PIP) {
		                	setFusionMode(mode);
		                	// Restoring the stored mode is no change to save.
		                	setModified(false);
		                }
		                else if (mode == FusionMode.BLENDING) {
		                	setupBlendingMode();
		                } else if (mode == FusionMode.MSX) {
		                	setupMsxMode();
		                }
		            }

		            mCspan.updateMinMaxLabels();

		        }
		    }
		}

		// Resolves the palette names once, in PALLETTE_NAME_RESOURCES order, for the palette
		// dialog.
		mPaletteNames = new String[PALLETTE_NAME_RESOURCES.length];
		int index = 0;
		for (int id : PALLETTE_NAME_RESOURCES) {
			mPaletteNames[index++] = getString(id);
		}

		// Runs after loading, so both toolbars start hidden whatever the loading steps set.
		linkClicks();

		return getContentView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handles the editor's four menu items and returns true for them; other items go to the
	    // superclass.
	    int itemId = item.getItemId();
	    if (itemId == AppResources.IdResources.ToolButtonSave) {
	        save();
	    } else if (itemId == AppResources.IdResources.ToolButtonChangePalette) {
	        pickPalette();
	    } else if (itemId == AppResources.IdResources.ToolButtonMeasurements) {
	        toggleMeasurementToolsVisible();
	    } else if (itemId == AppResources.IdResources.ToolButtonChangeImageMode) {
	        toggleThermalModeVisible();
	    } else {
	        return super.onOptionsItemSelected(item);
	    }
	    return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The image view is hidden while paused and shown again in onResume.
		if (mImageView != null) {
			mImageView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mImageView != null) {
			mImageView.setVisibility(View.VISIBLE);
		}
		// For this editor but not FotoEditorActivity, measure items are rescaled with the same
		// formula as addMeasurement so they match the current width and zoom. The current
		// orientation is then applied.
		if (this instanceof FotoEditorActivity == false) {
			if ( getImageWidth() > 0 ) {
				float newScale = (float)VideoSize.LARGE.getWidth() / (float)getImageWidth() * getZoomFactor();
				Vector<MeasureItem> items = getMeasurementItems();
				synchronized(items) {
					for( MeasureItem item : items ) {
						item.setScale(newScale, getZoomFactor());
					}
				}
			}
			setOrientation( getResources().getConfiguration().orientation);
		}
	}

	/**
	 * Re-renders into the existing mBitmap under the SystemImage lock, then redraws the view.
	 * Palette, blend, MSX and fusion changes all rely on it.
	 */
	public void renderImage() {
		final SystemImage image = SystemImage.getInstance(mContext);
		synchronized (image) {
		    image.renderImage(mBitmap);
		}
		mImageView.invalidate();
	}

	@Override
	public void save() {
		// Renders the file through a new ImageRenderer built on the application context and saves
		// it. The modified flag is cleared before the editor closes.
		final ImageRenderer renderer = new ImageRenderer(mContext.getApplicationContext(), mFile, false);
		renderer.render();
		renderer.save();
		setModified(false);
		finish();
	}

	/**
	 * Must run before anything that uses mImageView, mParentView or mTopView. The parent and
	 * grandparent are kept for activate.
	 */
	protected void setImageView() {
	    mImageView = (EditImageView)findViewById(AppResources.IdResources.Image);
	    mImageView.setImageEditor(this);

	    mParentView = (ViewGroup)mImageView.getParent();
	    mTopView = (ViewGroup)mParentView.getParent();
	}

	/**
	 * Replaces the sketch bitmap with the overlay decoded from SystemImage with the flag true,
	 * whereas loading uses false.
	 */
	protected void setSketchBitmap() {
		byte[] sketch = SystemImage.getInstance(mContext).getSketchOverlay( true );
		mSketchBitmap = BitmapFactory.decodeByteArray(sketch, 0, sketch.length);
	}

	protected void setSketchPaint(Paint sketchPaint) {
		mSketchPaint = sketchPaint;
	}

	/**
	 * Stores the visibility in SystemImage, passing whether the view is the foto editor, and keeps
	 * the local flag in step for drawSketch. It then redraws and marks the image modified.
	 */
	public void setSketchVisibility(boolean visible) {
		SystemImage.getInstance(mContext).setSketchVisible( mImageView.isFotoEditor(), visible);
		mIsSketchVisible = visible;
		mImageView.invalidate();
		setModified(true);
	}

	/**
	 * Reads the visibility back from SystemImage without redrawing or marking the image modified.
	 */
	public void setSketchVisible() {
		mIsSketchVisible = SystemImage.getInstance(mContext).isSketchVisible(true);
	}

	public void toggleFullscreen() {
		// Flips the flag, then passes it to setFullscreen, which applies it only on phones.
		mIsFullscreen = !mIsFullscreen;
		setFullscreen(mIsFullscreen);
	}

    /**
     * Maps mode buttons to FusionMode values and keeps the active mode's button highlighted.
     */
    private class FusionClickListener implements View.OnClickListener {
        /**
         * Currently highlighted button. setModeButton sets it, and onClick expects it to be set
         * already.
         */
        private View mCurrentModeButton;
        
        /**
         * Highlights the button for the given mode, falling back to the None button for any mode
         * not listed. It does not clear the previous highlight.
         */
        private void setModeButton(FusionMode mode) {
        	int id = AppResources.IdResources.fusionModeNone;
        	switch (mode) {
        	case NONE:
        		id = AppResources.IdResources.fusionModeNone;
        		break;
        	case DIGITAL:
        		id = AppResources.IdResources.fusionModeZoom;
        		break;
        	case PIP:
        		id = AppResources.IdResources.fusionModePIP;
        		break;
        	case MSX:
        		id = AppResources.IdResources.fusionModeMSX;
        		break;
        	case BLENDING:
        		id = AppResources.IdResources.fusionModeBlend;
        		break;
        	case FUSION:
        		id = AppResources.IdResources.fusionModeFusion;
        		break;
			}
            mCurrentModeButton = findViewById(id);
            mCurrentModeButton.setBackgroundColor(mContext.getResources().getColor(AppResources.ColorIds.flir_blue));
        }
        
        @Override
        public void onClick(View v) {
            int id = v.getId();
            FusionMode mode = FusionMode.NONE;
            
            mSeeker.setVisibility(View.GONE);
            if (id == AppResources.IdResources.fusionModeZoom) {
                mode = FusionMode.DIGITAL;
            } else if (id == AppResources.IdResources.fusionModePIP) {
                mode = FusionMode.PIP;
            } else if (id == AppResources.IdResources.fusionModeMSX) {
				setupMsxMode();
				mode = FusionMode.MSX;
            } else if (id == AppResources.IdResources.fusionModeBlend) {
				setupBlendingMode();
				mode = FusionMode.BLENDING;
            } else if (id == AppResources.IdResources.fusionModeFusion) {
                mode = FusionMode.FUSION;
            }

			setFusionMode(mode);			
            mCurrentModeButton.setBackgroundColor(Color.TRANSPARENT);
            mCurrentModeButton = v;
            mCurrentModeButton.setBackgroundColor(mContext.getResources().getColor(AppResources.ColorIds.flir_blue));
        }
    }
}
