/*
 * Serves as an action-mode callback for the share menu. It inflates the menu, dims the BoxNet, FTP
 * and Dropbox entries according to boolean preferences, and sends the active dataset, fetched from
 * the listener at click time, to the chosen target. Email and generic sharing build
 * ACTION_SEND_MULTIPLE intents of file URIs. The BoxNet, Dropbox and FTP paths store the dataset
 * on MainActivity and install a fragment flagged for export. A handled click finishes the mode,
 * and the mode's destruction is reported back to the listener.
 */
package com.zentetor.viewer.manager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.resources.AppResources.LayoutResources;
import com.zentetor.resources.AppResources.PluralResources;
import com.zentetor.resources.AppResources.StringResources;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.Utils;
import com.zentetor.viewer.fragment.BoxNetManager;
import com.zentetor.viewer.fragment.DropboxManager;
import com.zentetor.viewer.fragment.FTPManager;
import com.zentetor.viewer.manager.data.Dataset;
import com.zentetor.viewer.manager.data.DatasetDataItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class ShareCallback implements ActionMode.Callback {

  private static final String TAG = "ShareCallback";
  /**
   * Icon alpha values for enabled (opaque) and disabled (half-transparent) menu entries.
   */
  private static final int ALPHA_OPAQUE = 255;
  private static final int ALPHA_HALF = 128;

  /**
   * Supplies the dataset when an entry is clicked and is told when the action mode is destroyed.
   */
  public interface ShareCallbackListener {

    void onModeFinished();

    Dataset getActiveDataset();
  }

  private final MainActivity mParent;
  private final ShareCallbackListener mShareListener;

  public ShareCallback(MainActivity parent, ShareCallbackListener listener) {
    super();
    mParent = parent;
    mShareListener = listener;
  }

  private void onClickBoxNet(Dataset data) {
    share(new BoxNetManager(), data);
  }

  private void onClickDropbox(Dataset data) {
    share(new DropboxManager(), data);
  }

  /**
   * File names pass through a HashSet to drop duplicates, so attachment order follows set
   * iteration, not dataset order. The body is an HTML string resource reduced to plain text.
   */
  private void onClickEmail(Dataset checkedItems) {
    if (checkedItems == null || checkedItems.size() == 0) {
      Toast.makeText(mParent, StringResources.NoImagesSelected, Toast.LENGTH_LONG).show();
      return;
    }

    final ArrayList<Uri> uris = new ArrayList<Uri>();

    final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    intent.setType("text/html");

    final Vector<String> names = checkedItems.getAllItemNames();
    final Set<String> tmpSet = new HashSet<String>();// remove duplicated values

    for (final String file : names) {
      tmpSet.add(file);
    }

    for (final String file : tmpSet) {
      uris.add(Uri.fromFile(new File(file)));
    }

    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

    final ArrayList<CharSequence> text = new ArrayList<CharSequence>();
    text.add(Html.fromHtml(mParent.getString(StringResources.Share_EmailBody)).toString());// email text

    intent.putCharSequenceArrayListExtra(Intent.EXTRA_TEXT, text);

    PackageManager packageManager = mParent.getPackageManager();
    // Starts the intent only if some activity resolves it; otherwise a toast reports that no email
    // client is available.
    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
    if (activities.size() == 0) {
      Toast.makeText(mParent, StringResources.ToastNoEmailClient, Toast.LENGTH_LONG).show();
    } else {
      mParent.startActivity(intent);
    }
  }

  /**
   * FTP sharing needs a stored FTP URL; with the key unset, a toast points to the settings and no
   * fragment is shown.
   */
  private void onClickFTP(Dataset data) {
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mParent);
    final String ftpUrl = sp.getString(mParent.getString(StringResources.key_ftp_url), null);

    if (ftpUrl == null) {
      Toast.makeText(mParent, StringResources.CheckFTPImportSettings, Toast.LENGTH_LONG).show();
      return;
    }
    share(new FTPManager(), data);
  }

  /**
   * Reads the boolean preference named by the key resource, defaulting to false, so an unset
   * preference disables the entry and half-fades its icon.
   */
  private void prepareIcon(Menu menu, int id, int key) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mParent);
    final boolean enabled = sp.getBoolean(mParent.getString(key), false);
    MenuItem menuItem = menu.findItem(id);
    menuItem.setEnabled(enabled);
    menuItem.getIcon().setAlpha(enabled ? ALPHA_OPAQUE : ALPHA_HALF);
  }

  /**
   * Network connectivity is checked before the selection, so a device without connection shows the
   * network toast even when nothing is selected. On success the dataset is stored on the activity,
   * and the fragment gets extra_export=true before it becomes the main fragment.
   */
  private void share(Fragment fragment, Dataset data) {
    if (Utils.getConnectionType(mParent) == -1) {
      Toast.makeText(mParent, StringResources.NoConnectionToNetwork, Toast.LENGTH_LONG).show();
      return;
    }

    if (data == null || data.size() == 0) {
      Toast.makeText(mParent, StringResources.NoImagesSelected, Toast.LENGTH_LONG).show();
      return;
    }

    if (fragment != null) {
      mParent.setSelectedDataset(data);

      final Bundle b = new Bundle();
      b.putBoolean("extra_export", true);
      fragment.setArguments(b);

      mParent.setMainFragment(fragment);
    }
  }

  private void shareGeneric(Dataset data) {
    final ArrayList<Uri> urisList = new ArrayList<Uri>();
    int count = 0;
    // A null dataset throws NullPointerException here, which onActionItemClicked catches, logs and
    // reports with a toast.
    for (final DatasetDataItem itm : data) {
      urisList.add(Uri.fromFile(new File(itm.getName())));
      count++;
    }

    if (count == 0) {
      Toast.makeText(mParent, StringResources.NoImagesSelected, Toast.LENGTH_LONG).show();
      return;
    }

    Intent sharingIntent = new Intent();
    sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
    sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisList);
    sharingIntent.setType("image/*");

    // The item count picks the plural form and also fills the format argument of the chooser
    // title.
    String chooserText = mParent.getResources().getQuantityString(PluralResources.ShareChooserTitle_ShareImagesTo,
        count, new Object[] { count });

    mParent.startActivity(Intent.createChooser(sharingIntent, chooserText));
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    Dataset data = mShareListener.getActiveDataset();

    boolean consumed = true;

    if (item.getItemId() == IdResources.ToolButtonEmail) {
      onClickEmail(data);
    } else if (item.getItemId() == IdResources.ToolButtonBoxNet) {
      onClickBoxNet(data);
    } else if (item.getItemId() == IdResources.ToolButtonDropbox) {
      onClickDropbox(data);
    } else if (item.getItemId() == IdResources.ToolButtonFTP) {
      onClickFTP(data);
    } else if (item.getItemId() == IdResources.ToolButtonShareGeneric) {
      try {
        shareGeneric(data);
      } catch (NullPointerException e) {
        Log.w(TAG, "Cannot share selected files", e);
        Toast.makeText(mParent, StringResources.NoImagesSelected, Toast.LENGTH_LONG).show();
      }
    } else {
      consumed = false;
    }

    if (consumed) {
      mode.finish();
    }
    return consumed;
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    // Returning true lets the share mode start with the inflated menu.
    mode.getMenuInflater().inflate(LayoutResources.imagebrowser_contextmenu_share, menu);
    return true;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    // Lets the listener react when the mode ends, whether it was finished by a click or closed
    // another way.
    mShareListener.onModeFinished();
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    prepareIcon(menu, IdResources.ToolButtonBoxNet, StringResources.key_boxnet_enabled);
    prepareIcon(menu, IdResources.ToolButtonFTP, StringResources.key_ftp_enabled);
    prepareIcon(menu, IdResources.ToolButtonDropbox, StringResources.key_dropbox_enabled);
    return true;
  }
}
