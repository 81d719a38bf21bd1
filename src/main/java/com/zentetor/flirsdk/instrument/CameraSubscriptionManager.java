package com.zentetor.flirsdk.instrument;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.resource.RemoteSubscriber;
import com.zentetor.flirsdk.instrument.resource.ResourceValue;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.flirsdk.tools.Utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;

class CameraSubscriptionManager implements SubscriptionManager {
	private static final String TAG = CameraSubscriptionManager.class.getSimpleName();

	private static final int ID_NO_SUBSCRIPTION = -1;
	/**
	 * 4 * 60 * 1000 = 240000 ms.
	 */
	private static final long SUBSCRIPTIONS_REFRESH_TIME = 4 * 60 * 1000;

	private final LinkedHashMap<Integer, RemoteSubscription> mSubscriptions = new LinkedHashMap<Integer, RemoteSubscription>();
	private final LinkedList<ResourceValue<?>> mResourceValueQueue = new LinkedList<ResourceValue<?>>();
	private final HashSet<String> mResourceValueSet = new HashSet<String>();
	private NetworkCamera mCamera;

	private volatile boolean mRunning = false;

	// This thread will constantly check for resources in the mResourceValueQueue
	// and set them as they come in.
	private final Thread mResourceSetter = new Thread() {
		@Override
		public void run() {
			while (mRunning) {
				setResourcesFromQueue();
				Utils.sleep(20);
			}
		}

		// This method pops the ResourceValue from the queue and
		// writes it to the device.
		private void setResourcesFromQueue() {
			try {
				// The emptiness check runs outside the lock, but only this thread and cleanup()
				// take items out. An exception here ends the whole pass and is caught below. Items
				// still queued are retried on the next outer loop, 20 ms later.
				while (!mResourceValueQueue.isEmpty()) {
					ResourceValue<?> resourceValue = null;
					synchronized (CameraSubscriptionManager.this) {
						resourceValue = mResourceValueQueue.removeFirst();
						if (resourceValue == null) {
							continue;
						}
						// The path leaves the set before the write, so a value queued for the same
						// path during the write is appended as a new entry and does not replace
						// this one.
						mResourceValueSet.remove(resourceValue.path);
					}

					// NOTE: If more types of resources are introduced, they should be added here
					if (resourceValue.value instanceof Boolean) {
						setResourceValueBool(resourceValue.path, (Boolean) resourceValue.value);
					} else if (resourceValue.value instanceof Integer) {
						setResourceValueInt(resourceValue.path, (Integer) resourceValue.value);
					} else if (resourceValue.value instanceof Double) {
						setResourceValueDouble(resourceValue.path, (Double) resourceValue.value);
					} else if (resourceValue.value instanceof String) {
						setResourceValueString(resourceValue.path, (String) resourceValue.value);
					}
					if (resourceValue.callback != null) {
						// what is 1, obj is the queued value. The message is sent after the write
						// attempt, whatever its outcome.
						Message message = resourceValue.callback.obtainMessage(MESSAGE_RESOURCE_SET, resourceValue.value);
						message.sendToTarget();
					}

					// short pause between writes
					Utils.sleep(100);
				}
			} catch (Exception e) {
				Log.w(TAG, "FLIR: Exception sending resources from queue : " + e.getMessage());
			}
		}
	};

	// This thread periodically refreshes all the subscriptions
	private final Thread mQueueRefresher = new Thread() {
		@Override
		public void run() {
			long lastUpdateTime = SystemClock.elapsedRealtime();
			while (mRunning) {
				long curTime = SystemClock.elapsedRealtime();
				// elapsedRealtime is monotonic, so clock changes do not shift refreshes. Checked
				// once a second, the gap is 240 s plus up to about 1 s.
				if ((curTime - lastUpdateTime) > SUBSCRIPTIONS_REFRESH_TIME) {
					refreshSubscriptions();
					lastUpdateTime = curTime;
				}
				Utils.sleep(1000);
			}
		}

		private void refreshSubscriptions() {
			LinkedHashMap<Integer, RemoteSubscription> subscriptions;
			synchronized (CameraSubscriptionManager.this) {
				// make a copy of mSubscriptions, and refresh everything from this copy,
				// so we don't manipulate with a list that can be changed asynchronously by someone else
				subscriptions = (LinkedHashMap<Integer, RemoteSubscription>) mSubscriptions.clone();
			}
			for (RemoteSubscription subscription : subscriptions.values()) {
				CameraSubscriptionManager.this.refreshSubscription(subscription.path, mCamera.getAddress(), subscription.id);
				Utils.sleep(50);
			}
		}
	};

	CameraSubscriptionManager(NetworkCamera camera) {
		mCamera = camera;
	}

	/**
	 * This is a wrapper method that calls the native subscribe method, and then
	 * creates a RemoteSubscription, and puts it in the mSubscriptions list, so we can
	 * call notify() for this subscription when data arrives.
	 *
	 * @param path       path of the resource to subscribe for
	 * @param subscriber subscriber object that gets notified
	 * @return the subscription id, or ID_NO_SUBSCRIPTION if subscribing failed
	 */
	@Override
	@Deprecated
	public synchronized int doSubscribe(String path, RemoteSubscriber subscriber) {
		int sid = ID_NO_SUBSCRIPTION;
		if (mCamera != null) {
			sid = subscribe(path, mCamera.getAddress());
			if (sid != ID_NO_SUBSCRIPTION) {
				// The subscription is recorded only for a valid id, so notifications for it can be
				// routed.
				mSubscriptions.put(sid, new RemoteSubscription(sid, path, subscriber));
			}
		}
		return sid;
	}

	/**
	 * This method unsubscribes from the device all subscriptions that are mapped
	 * to the given subscriber object. It then removes the RemoteSubscription objects
	 * associated with this subscriber.
	 *
	 * @param subscriber The subscriber object to unsubscribe from
	 */
	@Override
	@Deprecated
	public synchronized void doUnSubscribe(RemoteSubscriber subscriber) {
		// make a copy of mSubscriptions, and unsubscribe everything from this copy,
		// so we don't manipulate with a list that can be changed asynchronously by someone else
		LinkedHashMap<Integer, RemoteSubscription> subscriptions = (LinkedHashMap<Integer, RemoteSubscription>) mSubscriptions.clone();

		// Iterating the copy is what allows mSubscriptions.remove() inside the loop; removing from
		// the map being iterated would throw ConcurrentModificationException.
		for (RemoteSubscription subscription : subscriptions.values()) {
			// This compares identity, not equals().
			if (subscription.subscriber == subscriber) {
				// The unsubscribe result is ignored here; the local entry is removed either way.
				unsubscribe(subscription.path, mCamera.getAddress(), subscription.id);
				mSubscriptions.remove(subscription.id);
			}
		}
	}

	@Override
	public boolean isResourceQueued(String path) {
		// This is true from queueing until the setter thread takes the value off the queue, which
		// happens before the write itself.
		synchronized (this) {
			return mResourceValueSet.contains(path);
		}
	}

	@Override
	@Deprecated
	public native String getResourceValue(String path);

	@Override
	@Deprecated
	public native double getResourceValueDouble(String path);

	@Override
	@Deprecated
	public native int getResourceValueInt(String path);

	@Override
	@Deprecated
	public native boolean getResourceValueBool(String path);

	@Override
	@Deprecated
	public native byte[] getResourceValueTransparent(String path);

	@Override
	@Deprecated
	public native boolean resourceExists(String path);

	@Override
	@Deprecated
	public native void setResourceValueInt(String path, int value);

	@Override
	@Deprecated
	public native void setResourceValueBool(String path, boolean value);

	@Override
	@Deprecated
	public native void setResourceValueDouble(String path, double value);

	@Override
	@Deprecated
	public native void setResourceValueString(String path, String value);

	@Override
	@Deprecated
	public <T> void queueResource(String path, T value, Handler callback) {
		synchronized (this) {
			if (!mResourceValueSet.contains(path)) {
				ResourceValue<T> resourceValue = new ResourceValue<T>(path, value, callback);
				mResourceValueSet.add(resourceValue.path);
				mResourceValueQueue.addLast(resourceValue);
			} else {
				// remove the old resource from the queue and add the new one instead
				ResourceValue<T> resourceValue = new ResourceValue<T>(path, value, callback);
				// The removal uses ResourceValue equality against a freshly built object. The new
				// value goes to the tail either way, so the path loses its earlier place in the
				// write order. If nothing matched, it is logged and still appended.
				if (!mResourceValueQueue.remove(resourceValue)) {
					Log.e(TAG, "FLIR: Failed to replace value in queue: " + path);
				}
				mResourceValueQueue.addLast(resourceValue);
			}
		}
	}

	private static class RemoteSubscription {
		private final int id;
		private final String path;
		private final RemoteSubscriber subscriber;

		private RemoteSubscription(int id, String path, RemoteSubscriber subscriber) {
			this.id = id;
			this.path = path;
			this.subscriber = subscriber;
		}
	}

	@Override
	public void start() {
		// The flag must be set before the threads start, or their loops exit at once.
		mRunning = true;
		mResourceSetter.setDaemon(true);
		// A Thread can be started only once, so calling start() a second time, even after stop(),
		// throws IllegalThreadStateException.
		mResourceSetter.start();
		mQueueRefresher.setDaemon(true);
		mQueueRefresher.start();
	}

	@Override
	public void stop() {
		// The threads see the cleared flag only at their next check, so a write or refresh already
		// under way may finish after cleanup().
		mRunning = false;
		cleanup(); // deregister callbacks, queue etc.
	}


	/**
	 * This method is called from native code whenever we get a notification
	 * for a resource which is subscribed to
	 *
	 * @param id    the id of the notification
	 * @param valid whether or not the notification is valid
	 * @param nval  In case of the value being an integer, it gets put here
	 * @param rval  In case the value is a double, it gets put here
	 * @param sval  In case the value is a string, it gets put here
	 */
	private void jNotifySubscription(int id, boolean valid, int nval, double rval, String sval) {
		try {
			RemoteSubscription subscription = null;
			synchronized (this) {
				subscription = mSubscriptions.get(id);
			}
			if (subscription != null) {
				RemoteSubscriber subscriber = subscription.subscriber;
				if (subscriber != null) {
					subscriber.notify(subscription.path, id, valid, nval, rval, sval);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "FLIR: Exception in jNotifySubscription : " + e.getMessage());
		}
	}

	private synchronized void cleanup() {
		// delete all queued properties before unsubscribing
		mResourceValueQueue.clear();
		mResourceValueSet.clear();

		Log.entry(TAG, "cleanup()");
		boolean unsubscribeFailed = false;

		// make a copy of mSubscriptions, and unsubscribe everything from this copy,
		// so we don't manipulate with a list that can be changed asynchronously by someone else
		LinkedHashMap<Integer, RemoteSubscription> subscriptions = (LinkedHashMap<Integer, RemoteSubscription>) mSubscriptions.clone();
		for (RemoteSubscription subscription : subscriptions.values()) {
			final int errCode = unsubscribe(subscription.path, mCamera.getAddress(), subscription.id);
			// The first non-zero code stops the loop; later entries are never unsubscribed through
			// native code.
			if (errCode != 0) {
				Log.e(TAG, "unsubscribe for : '" + subscription.path + "' failed with code=" + errCode);
				unsubscribeFailed = true;
				break;
			}
			mSubscriptions.remove(subscription.id);
		}

		// if the native code failed to unsubscribe some subscription,
		// clear the list of subscriptions locally
		if (unsubscribeFailed) {
			// The entry whose unsubscribe failed is still in the map, so it is dropped here along
			// with the rest, without calling unsubscribe.
			subscriptions = (LinkedHashMap<Integer, RemoteSubscription>) mSubscriptions.clone();
			for (RemoteSubscription subscription : subscriptions.values()) {
				mSubscriptions.remove(subscription.id);
			}
		}
		Log.exit(TAG, "cleanup() DONE");
	}

	private native int subscribe(String path, String serverName);

	private native int unsubscribe(String path, String serverName, int sid);

	private native void refreshSubscription(String path, String serverName, int sid);

}
