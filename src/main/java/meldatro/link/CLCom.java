package meldatro.link;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The monitor link to a running target over a serial port or "host:port". Outgoing frames are
 * queued in a CLEncodedMessageBuffer and written by a sending thread; awaited replies pass through
 * a CLMessageBuffer. Answers that carry an address and a value go to the symbol at that address.
 */
public class CLCom extends CLDriver implements CLConnection
{
	/**
	 * Command sent by connect; the arguments of its answer become the code GUID.
	 */
	static final int CODE_GUID_CMD = 0x1D;
	/**
	 * With 500 ms per try, connect gives up after about 2 s of silence.
	 */
	static final int GUID_TRIES = 4;

	/**
	 * The failure codes are negative so none can be taken for the success value 0.
	 */
	static final int NOT_CONNECTED = -1;
	static final int QUEUE_FULL = -2;
	static final int NO_ANSWER = -3;

	public static class CouldNotOpenPortException extends Exception {}
	public static class NoComponentDetectedException extends Exception {}

	private String port;
	private String codeGUID;
	private CLCallBack defaultCallBack;
	/**
	 * These maps are read by the input parser and written by callers on other threads.
	 */
	private Map callBacks = new ConcurrentHashMap();         // command -> CLCallBack
	private Map registeredSymbols = new ConcurrentHashMap(); // address -> CLSymbol
	private Map tableSymbols = new ConcurrentHashMap();      // address -> CLSymbol
	private CLEncodedMessage inMessage = new CLEncodedMessage();
	private CLEncodedMessageBuffer outQueue = new CLEncodedMessageBuffer();
	private CLMessageBuffer replies = new CLMessageBuffer();
	private final Object exchangeLock = new Object();
	/**
	 * Only replies with this command are put into the reply buffer; -1 while nobody waits.
	 */
	private volatile int awaitedCmd = -1;
	/**
	 * Written only under exchangeLock; connect reads it right after a successful exchange.
	 */
	private CLMessage reply;
	private SendThread sendThread;

	public CLCom(String port)
	{
		this.port = port;
	}

	/**
	 * Opens the port, starts the sending side and reads the code GUID.
	 * @param cb receives the messages that no callback registered for their command takes; may be null
	 */
	public void connect(CLCallBack cb) throws CouldNotOpenPortException, NoComponentDetectedException
	{
		defaultCallBack = cb;
		if (!open(port))
			throw new CouldNotOpenPortException();
		sendThread = new SendThread();
		sendThread.start();

		int ok = NO_ANSWER;
		for (int i = 0; i < GUID_TRIES && ok != 0; i++)
			ok = sendMessage(new CLMessage(0, CODE_GUID_CMD), 500, null);
		if (ok != 0)
			throw new NoComponentDetectedException();

		// The answer of the last successful try.
		int[] words = reply.getArgs();
		codeGUID = "";
		for (int i = 0; i < words.length; i++)
		{
			if (i > 0)
				codeGUID += "-";
			// Each word gives two hex bytes, high first, e.g. 0xB7B4 -> "B7-B4", the same format
			// CoffReader writes for a build.
			codeGUID += String.format("%02X-%02X", (words[i] >> 8) & 0xFF, words[i] & 0xFF);
		}
	}

	public String getCodeGUID()
	{
		return codeGUID;
	}

	/**
	 * Stops the sending side and closes the port.
	 */
	public void disconnect()
	{
		if (sendThread != null)
		{
			// The thread sees the flag only between frames, so a frame being written is finished
			// before it stops.
			sendThread.stopRequest = true;
			try
			{
				sendThread.join();
			}
			catch (InterruptedException e)
			{
			}
			sendThread = null;
		}
		// Closed only after the join, so the sending thread never writes to a closed port.
		close();
	}

	/**
	 * The symbols that answers go to when no symbol is registered at their address.
	 */
	public void assignSymbolTable(Map symbols)
	{
		// Rebuilt from scratch: a symbol left out of the new table gets no more answers. Of two
		// symbols at one address, the later one wins.
		tableSymbols.clear();
		for (Iterator it = symbols.values().iterator(); it.hasNext(); )
		{
			CLSymbol symbol = (CLSymbol) it.next();
			tableSymbols.put(Long.valueOf(symbol.getAddress()), symbol);
		}
	}

	/**
	 * Queues the message; with a timeout above 0, waits up to that many ms for the answer with the
	 * same command.
	 * @return 0 on success, NOT_CONNECTED, QUEUE_FULL or NO_ANSWER
	 */
	public int sendMessage(CLMessage msg, int timeout, CLCallBack cb)
	{
		// The callback is registered even when the send then fails.
		if (cb != null)
			registerCallback(msg.getCmd(), cb);
		if (!serviceAvailable)
			return NOT_CONNECTED;
		// Without a timeout the message is only queued and no answer is awaited.
		if (timeout <= 0)
			return outQueue.push(new CLEncodedMessage(msg)) ? 0 : QUEUE_FULL;

		synchronized (exchangeLock)
		{
			// Stale replies are dropped before awaitedCmd is set, so an answer from an earlier
			// exchange cannot be taken for this one.
			reply = null;
			replies.remoteBufClear();
			awaitedCmd = msg.getCmd();
			// awaitedCmd is already set, so an answer that arrives right after the push is still
			// buffered.
			if (!outQueue.push(new CLEncodedMessage(msg)))
			{
				awaitedCmd = -1;
				return QUEUE_FULL;
			}
			long end = System.currentTimeMillis() + timeout;
			// Polls without pausing. exchangeLock keeps a second caller from clearing the buffer
			// during the wait.
			while (reply == null && System.currentTimeMillis() < end)
				reply = replies.remoteBufPop();
			// Reset so later frames with this command are not buffered.
			awaitedCmd = -1;
			return (reply != null) ? 0 : NO_ANSWER;
		}
	}

	public void registerCallback(int cmd, CLCallBack cb)
	{
		callBacks.put(Integer.valueOf(cmd), cb);
	}

	public void retireCallback(int cmd)
	{
		callBacks.remove(Integer.valueOf(cmd));
	}

	public void retireAllSymbols()
	{
		registeredSymbols.clear();
	}

	public void registerSymbol(CLSymbol symbol)
	{
		registeredSymbols.put(Long.valueOf(symbol.getAddress()), symbol);
	}

	public boolean inputParser(int ch)
	{
		// Once remoteIn reports the end of a frame, the frame is dispatched only if it is framed
		// and valid. The buffer is cleared either way.
		if (inMessage.remoteIn(ch & 0xFF))
		{
			if (inMessage.wasFramed() && inMessage.isValid())
				dispatch(inMessage.getMessage());
			inMessage.clear();
		}
		return true;
	}

	private void dispatch(CLMessage msg)
	{
		int cmd = msg.getCmd();
		int[] args = msg.getArgs();
		debugprintln("(rx) " + msg);

		long address = -1;
		int value = 0;
		// DATA_IN_CMD is accepted in both forms: 2 arguments for a 16-bit address, 3 for a 32-bit
		// one.
		if (args.length == 2 && (cmd == CodeClient.READ_WORD_CMD || cmd == CodeClient.WRITE_WORD_CMD
				|| cmd == CodeClient.DATA_IN_CMD))
		{
			address = args[0];
			value = args[1];
		}
		else if (args.length == 3 && (cmd == CodeClient.READ_WORD_32_CMD || cmd == CodeClient.WRITE_WORD_32_CMD
				|| cmd == CodeClient.DATA_IN_CMD))
		{
			// The high word is shifted as a long. Example: 0x003F and 0x8000 give 0x3F8000.
			address = ((long) args[0] << 16) | args[1];
			value = args[2];
		}
		// -1 marks a frame that carries no address.
		if (address >= 0)
		{
			// A registered symbol takes precedence over the table symbol at the same address.
			CLSymbol symbol = (CLSymbol) registeredSymbols.get(Long.valueOf(address));
			if (symbol == null)
				symbol = (CLSymbol) tableSymbols.get(Long.valueOf(address));
			if (symbol != null)
			{
				// Holding the symbol's monitor makes notifyAll legal and wakes threads waiting on
				// it for the new value.
				synchronized (symbol)
				{
					// Only the low 16 bits of the value are passed, high byte first.
					symbol.dataIn(new byte[] {(byte) (value >> 8), (byte) value});
					symbol.notifyAll();
				}
			}
		}

		// One frame can reach a symbol, the reply buffer and a callback.
		if (cmd == awaitedCmd)
			replies.remoteBufPush(msg);

		CLCallBack cb = (CLCallBack) callBacks.get(Integer.valueOf(cmd));
		if (cb == null)
			cb = defaultCallBack;
		if (cb != null)
			cb.messageReceived(msg);
	}

	/**
	 * Writes the queued frames to the port, byte by byte.
	 */
	class SendThread extends Thread
	{
		/**
		 * Volatile so the flag set by disconnect is seen by this thread.
		 */
		volatile boolean stopRequest = false;

		public void run()
		{
			while (!stopRequest)
			{
				CLEncodedMessage msg = outQueue.pop();
				if (msg == null)
				{
					try
					{
						// While the queue is empty, it is checked every 5 ms.
						Thread.sleep(5);
					}
					catch (InterruptedException e)
					{
						// An interrupt ends the thread without waiting for stopRequest.
						return;
					}
					continue;
				}
				int[] frame = msg.remoteOut();
				for (int i = 0; i < frame.length; i++)
					write(frame[i]);
				// Flushed once per frame, so each frame leaves as a whole.
				flush();
			}
		}
	}
}
