package com.app.rtt.viewer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Waits for the tracker server's stand-in to listen, and for the app's background requests to end. */
final class Waits {
	private Waits() {
	}

	static void server() {
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress("127.0.0.1", 443), 1000);
				return;
			} catch (java.io.IOException e) {
				if (System.currentTimeMillis() > deadline)
					fail("the tracker server's stand-in does not listen on 127.0.0.1:443");
				sleep(200);
			}
		}
	}

	/** Runs the main looper until done holds. */
	static void until(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
