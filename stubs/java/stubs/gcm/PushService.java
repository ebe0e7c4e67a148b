// Stand-in for the push service behind GCM (Google's servers and the device's push client), which can't be
// had: it gives a device an id for the sender it registers with and delivers messages that a server sends
// to that sender's ids, as the intents the real service broadcasts to the app (REGISTRATION, RECEIVE).
package stubs.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PushService {
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	private static final class Device {
		final Context context;
		final String sender;

		Device(Context context, String sender) {
			this.context = context;
			this.sender = sender;
		}
	}

	private static final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();

	private PushService() {}

	public static void register(Context context, String... senderIds) {
		Intent reply = new Intent(ACTION_REGISTRATION);
		if (senderIds.length == 0 || !senderIds[0].matches("\\d+")) {
			reply.putExtra(EXTRA_ERROR, "INVALID_SENDER");
		} else {
			String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
			devices.put(regId, new Device(context, senderIds[0]));
			reply.putExtra(EXTRA_REGISTRATION_ID, regId);
		}
		deliver(context, reply);
	}

	public static void unregister(Context context, String regId) {
		devices.remove(regId);
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, regId));
	}

	/** Sends a message of the sender to one registered id; false when the id is unknown or not the sender's. */
	public static boolean send(String sender, String regId, Map<String, String> data) {
		Device device = regId == null ? null : devices.get(regId);
		if (device == null || !device.sender.equals(sender))
			return false;
		Intent message = new Intent(ACTION_MESSAGE);
		for (Map.Entry<String, String> e : data.entrySet())
			message.putExtra(e.getKey(), e.getValue());
		deliver(device.context, message);
		return true;
	}

	private static void deliver(Context context, Intent intent) {
		context.sendBroadcast(intent.setPackage(context.getPackageName()).addCategory(context.getPackageName()));
	}
}
