/*
 * Keeps a single Bluetooth RFCOMM link between two phones. An AcceptThread waits for an incoming
 * peer and a ConnectThread dials one. Whichever gets a socket first calls connected(), which
 * cancels the other threads and hands the socket to a ConnectedThread that reads in a loop and
 * writes when asked. mState and the thread fields are shared between the caller's thread and the
 * workers, and every method that changes them is synchronized on the service. A failed dial falls
 * back to listening, while a lost link drops to STATE_NONE and stays there until start() or
 * connect() is called again.
 */
package com.evlador.War;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Carries the bytes of a multiplayer game between two phones over one RFCOMM connection. It
 * listens for a peer, connects to one, and reports to the handler set last: what 1 for a state
 * change (arg1 the state), 2 for bytes read (arg1 their count, obj the bytes), 3 after a write,
 * 6 when a connect fails and WarEngineMulti.TERMINATE when a connection is lost.
 */
public class WarBluetoothService {
	private final String TAG = "WarBluetoothService";
	
	private static final String NAME = "War";
	/**
	 * The listener and the dialer both use this UUID for the service record, so the two phones
	 * must agree on it.
	 */
	private static final UUID MY_UUID = UUID.fromString("956336d0-5e20-4895-a96b-646a191e30d6");
	
	//States
	public static final int STATE_NONE = 0, STATE_LISTEN = 1, STATE_CONNECTING = 2, STATE_CONNECTED = 3;
	//Messages
	public static final int MESSAGE_STATE_CHANGE = 1, MESSAGE_READ = 2, MESSAGE_WRITE = 3, MESSAGE_FAILED = 6;
	
	private final BluetoothAdapter mAdapter;
	private Handler mHandler;
	/**
	 * Changed only through setState. AcceptThread's loop and write() read it to decide whether to
	 * keep going.
	 */
	private int mState;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Set by connected() and not cleared by stop() or a lost link.
	 */
	public BluetoothDevice connectedDevice;
	
	public WarBluetoothService(Context context) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
	}
	
	public synchronized void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	private synchronized void setState(int state) {
		if(App.debug) Log.i(TAG, "State: " + mState + " -> " + state);
		mState = state;
		send(MESSAGE_STATE_CHANGE, state, null);
	}
	
	// The handler is set after start() by the connector, so the first state change may find none.
	private synchronized void send(int what, int arg1, byte[] bytes) {
		if(mHandler != null) mHandler.obtainMessage(what, arg1, -1, bytes).sendToTarget();
	}
	
	/**
	 * Listens for a peer, ending any connection or connect attempt.
	 */
	public synchronized void start() {
		if(mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
		if(mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
		// The state changes before a new AcceptThread starts: its loop runs only while the state
		// is not STATE_CONNECTED, so one started while a connection is being left would end at once.
		setState(STATE_LISTEN);
		if(mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
	}
	
	public synchronized void connect(BluetoothDevice device) {
		// An AcceptThread is left running, so this phone can still be reached while it dials out.
		if(mState == STATE_CONNECTING && mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
		if(mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}
	
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// ConnectThread nulls mConnectThread before it calls here, so the socket it is handing
		// over is not closed by this cancel.
		if(mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
		if(mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
		// Closing the server socket makes accept() throw, which ends the AcceptThread's loop. Only
		// one connection can then exist.
		if(mAcceptThread != null) {mAcceptThread.cancel(); mAcceptThread = null;}
		connectedDevice = device;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		setState(STATE_CONNECTED);
	}
	
	public synchronized void stop() {
		if(mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
		if(mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
		if(mAcceptThread != null) {mAcceptThread.cancel(); mAcceptThread = null;}
		setState(STATE_NONE);
	}
	
	/**
	 * Sends the bytes to the connected peer; without a connection they are dropped.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		// Only the thread reference is taken under the lock. The blocking stream write then runs
		// without holding the service's monitor.
		synchronized(this) {
			if(mState != STATE_CONNECTED) return;
			r = mConnectedThread;
		}
		r.write(out);
	}
	
	/**
	 * Not synchronized as a whole. start() clears any connected thread, resumes listening and
	 * reports STATE_LISTEN after MESSAGE_FAILED.
	 */
	private void connectionFailed() {
		send(MESSAGE_FAILED, 0, null);
		synchronized(this) {
			mConnectThread = null;
		}
		start();
	}
	
	/**
	 * Does not call start(). The AcceptThread was already cancelled by connected(), so nothing
	 * listens afterwards.
	 */
	private synchronized void connectionLost() {
		mConnectedThread = null;
		setState(STATE_NONE);
		send(WarEngineMulti.TERMINATE, 0, null);
	}
	
	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;
		
		AcceptThread() {
			BluetoothServerSocket tmp = null;
			try {
				tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
			} catch (IOException e) {
				Log.e(TAG, "listen() failed", e);
			}
			mmServerSocket = tmp;
		}
		
		public void run() {
			while(mState != STATE_CONNECTED) {
				BluetoothSocket socket;
				try {
					// Blocks until a peer connects or cancel() closes the server socket. A close
					// ends the thread through the break.
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					break;
				}
				synchronized(WarBluetoothService.this) {
					if(mState == STATE_LISTEN || mState == STATE_CONNECTING) {
						connected(socket, socket.getRemoteDevice());
					} else {
						try {
							socket.close();
						} catch (IOException e) {
							Log.w(TAG, "Could not close unwanted socket", e);
						}
					}
				}
			}
		}
		
		void cancel() {
			try {
				mmServerSocket.close();
			} catch (IOException e) {
				Log.w(TAG, "close() of server failed", e);
			}
		}
	}
	
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;
		
		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			try {
				tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				Log.e(TAG, "create() failed", e);
			}
			mmSocket = tmp;
		}
		
		public void run() {
			// Discovery that is still running slows an RFCOMM connect, so it is stopped first.
			mAdapter.cancelDiscovery();
			try {
				mmSocket.connect();
			} catch (IOException e) {
				// The socket is closed before reporting, and connectionFailed then returns the
				// service to listening.
				cancel();
				connectionFailed();
				return;
			}
			synchronized(WarBluetoothService.this) {
				mConnectThread = null;
			}
			connected(mmSocket, mmDevice);
		}
		
		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.w(TAG, "close() of connect socket failed", e);
			}
		}
	}
	
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;
		/**
		 * Set by cancel() from another thread and read by run(). It tells a deliberate close apart
		 * from a dropped link, so no TERMINATE is sent after stop() or a reconnect.
		 */
		private volatile boolean canceled = false;
		
		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}
		}
		
		public void run() {
			byte[] buffer = new byte[1024];
			while(true) {
				try {
					int bytes = mmInStream.read(buffer);
					// read() returns -1 at end of stream, and that case is treated the same way as
					// a lost connection.
					if(bytes < 0) throw new IOException("Stream closed");
					if(canceled) break;
					// The buffer is reused on the next read, so the handler gets its own array of
					// exactly the bytes read. Five bytes read gives a five-element array.
					send(MESSAGE_READ, bytes, Arrays.copyOf(buffer, bytes));
				} catch (IOException e) {
					if(!canceled) connectionLost();
					break;
				}
			}
		}
		
		void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				// MESSAGE_WRITE carries the caller's own array, and its length is passed as arg1.
				send(MESSAGE_WRITE, buffer.length, buffer);
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}
		
		void cancel() {
			canceled = true;
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.w(TAG, "close() of connected socket failed", e);
			}
		}
	}
}
