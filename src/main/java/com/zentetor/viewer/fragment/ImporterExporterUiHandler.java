/*
 * Turns import/export messages into UI changes on the owning ImporterExporter fragment, on the
 * thread this Handler is bound to. Each Message's what is an ImportExportMessageCode ordinal, and
 * arg1 or obj carry that code's payload. For progress and directory updates the handler reads the
 * fragment's fields directly, so the worker must set those fields before it sends the message.
 * Failure and abort codes show a dialog that finishes the fragment when it is dismissed, and
 * success finishes it at once. Any exception thrown while handling a message is logged and routed
 * to the fragment's failImport.
 */
package com.zentetor.viewer.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.Utils;
import com.zentetor.viewer.csq.CSQVideoFile;
import com.zentetor.viewer.interfaces.ImportExportMessageCode;
import com.zentetor.viewer.manager.ImageRenderer;

class ImporterExporterUiHandler extends Handler {
	
	private static final String TAG = ImporterExporterUiHandler.class.getSimpleName();

	private final ImporterExporter mParentFragment;

	ImporterExporterUiHandler(ImporterExporter parentFragment) {
		// The no-argument Handler constructor binds to the Looper of the constructing thread, so
		// this must be built on the UI thread for the view updates below to be legal.
		super();
		mParentFragment = parentFragment;
	}

	/**
	 * A null or empty message skips the dialog and finishes immediately; otherwise finish runs on
	 * dismiss, which covers both the OK button and a back-press dismissal.
	 */
	private void showDialog(String title, String message) {
		if (message == null || "".equals(message)) {
			mParentFragment.finish();
		} else { 
			new FlirBuilder(mParentFragment.mRunningContext)
			.setTitle(title).setMessage(message)
			.setNegativeButton(AppResources.StringResources.ok, null).show()
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mParentFragment.finish();
				};
			});
		}
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			String message;
			// A what value outside the enum's range throws ArrayIndexOutOfBoundsException, which
			// the outer catch turns into failImport.
			switch(ImportExportMessageCode.values()[msg.what]) {
				case INPROGRESS:
					{
						// Any nonzero arg1 shows the indicator, and zero removes it from layout
						// with GONE.
						boolean show = msg.arg1 != 0;
						mParentFragment.mProgressIndicator.setVisibility(show 
								? View.VISIBLE : View.GONE);
					}
					break;
				case TOAST:
					message = (String) msg.obj;
					Toast.makeText(mParentFragment.mRunningContext, message, Toast.LENGTH_LONG).show();
					break;
				case PROGRESS_UPDATE:
					mParentFragment.setStatusLabel(mParentFragment.mStatusLabel);
					// TOTAL
					View v = mParentFragment.findViewById(AppResources.IdResources.ManagerImportTransferProgress);
					ProgressBar pb = (ProgressBar)v;
					pb.setMax(mParentFragment.mProgressTotalTarget);
					pb.setProgress(mParentFragment.mProgressTotal);
					// INTERMEDIATE
					v = mParentFragment.findViewById(AppResources.IdResources.ManagerImportTransferProgressIntermedate);
					pb = (ProgressBar)v;
					// The intermediate bar is shown only while its target exceeds NO_PROGRESS;
					// otherwise it is removed from layout.
					if(mParentFragment.mProgressIntermediateTarget > ImporterExporter.NO_PROGRESS) {
						pb.setVisibility(View.VISIBLE);
						pb.setMax(mParentFragment.mProgressIntermediateTarget);
						pb.setProgress(mParentFragment.mProgressIntermediate);
					} else {
						pb.setVisibility(View.GONE);
					}
					
					// Float division keeps fractions: a total of 1536 against a target of 10240
					// gives 1.5 and 10.0 for the label.
					float processed = (float)mParentFragment.mProgressTotal / 1024;
					float total =  (float)mParentFragment.mProgressTotalTarget / 1024;
					message =  mParentFragment.mRunningContext.getString(
							AppResources.StringResources.ProgressLabelDataProcessed,
							processed,
							total);
					TextView valueLabel = (TextView) mParentFragment.findViewById(AppResources.IdResources.ManagerImportProgressLabel);
					valueLabel.setText(message);
					break;
					
				case IMAGE_LOADED:
					String filename = (String) msg.obj;
					ImageView preview = (ImageView) mParentFragment.findViewById(AppResources.IdResources.ManagerImportPreview);
					preview.setVisibility(View.VISIBLE);
					Bitmap bmp = null;
					// The decoder is chosen by file type: IR images go through ImageRenderer,
					// sequences through CSQVideoFile's thumbnail, and anything else through
					// BitmapFactory.
					if(Utils.isFileImageIrType(filename)) {
						boolean onUi = true;
						bmp = new ImageRenderer(mParentFragment.mRunningContext, filename, onUi).render();
					} else if(Utils.isFileSequence(filename)) {
						CSQVideoFile csq = new CSQVideoFile(filename, mParentFragment.mRunningContext);
						bmp= csq.getThumbnailFromFile();
					} else {
						try {
							bmp = BitmapFactory.decodeFile(filename);
						} catch (OutOfMemoryError oom) {}
					}
					preview.setImageBitmap(bmp);
					// Hides the preview spinner once an image is set; UPDATE_DATABASE makes it
					// visible again.
					mParentFragment.findViewById(AppResources.IdResources.ManagerImportPreviewProgress).setVisibility(View.INVISIBLE);
					
					break;
				case TASK_FAILED: 
					showDialog(
						mParentFragment.mRunningContext.getString(AppResources.StringResources.operationFailed),
						(String) msg.obj
					);
					break;	
				case TASK_ABORTED: 
					showDialog(
						mParentFragment.mRunningContext.getString(AppResources.StringResources.operationCancelled),
						(String) msg.obj
					);
					break;	
				case TASK_SUCCEDED:
					mParentFragment.finish();
					break;
				case ASK_IMPORT:
					mParentFragment.setupImportFilter();
					break;
				case SELECT_WORKFOLDER:
					mParentFragment.selectCameraWorkfolderToImport();
					break;
				case UPDATE_DIRECTORY_LISTING: 
					if(mParentFragment.mDirectoryAdapter != null) { // if directory browser
						mParentFragment.mDirectoryAdapter.setData(mParentFragment.mCurrentDirectoryEntries);
					}
					// Runs even when there is no adapter, so mCurrentDirectoryRoot must be
					// non-null or the exception reaches the catch below.
					mParentFragment.mCurrentPathView.setText(mParentFragment.mCurrentDirectoryRoot.getPath());
					break;
				case UPDATE_DATABASE:
					preview = (ImageView) mParentFragment.findViewById(AppResources.IdResources.ManagerImportPreview);					
					preview.setImageResource(AppResources.DrawableIds.database_icon);
					mParentFragment.findViewById(AppResources.IdResources.ManagerImportPreviewProgress).setVisibility(View.VISIBLE);
					break;
				
				default:
					// do nothing
			}
			
		} catch (Exception e) { // Handle external exceptions here
			// Only the exception message is logged, not the stack trace.
			Log.e(TAG, "Exception, when handling import : " + e.getMessage());
			mParentFragment.failImport();
		}
	}

}
