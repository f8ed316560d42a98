/*
 * Accepts TCP connections and hands each request to a RequestHandler made by the factory, in one
 * of two modes chosen when listening starts. In blocking mode an accept loop gives each connection
 * its own handler and RequestListenerThread, while in selector mode one thread multiplexes all
 * channels through one shared handler. The constructor binds the listener, and then run, entered
 * as a Thread or as a Work, loops until setRunning(false) or release. In selector mode doRead
 * assembles each length-prefixed request over as many readable events as it needs, send queues the
 * response together with an interest change, and the loop applies that change before the next
 * select so that doWrite drains the queue. The class also keeps execution contexts by transaction
 * id and activation counters reported through its MBean interface.
 */
package com.belrevan.jdbc.io.inflow;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.spi.XATerminator;
import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkManager;

public class RequestListenerService extends Thread implements RequestListenerServiceMBean, Work {

	private static final Logger logger = 
		Logger.getLogger(RequestListenerService.class.getName());
	
	private WorkManager _workManager = null;
	
	private XATerminator _xaTerminator = null;
	/**
	 * Keyed by transaction id, and every access synchronizes on the map itself.
	 */
	private Map<String, ExecutionContext> _executionContexts = new HashMap<String, ExecutionContext>();
	
	private RequestProcessingAbstractFactory _requestProcessingFactory = null;
	/**
	 * Selector mode shares this one handler across all connections and creates it on the first
	 * accept; blocking mode makes a new handler for each connection instead.
	 */
	private RequestHandler _handler = null;

	private ServerSocketChannel _serverChannel = null;
	private Selector _selector = null;
	
	private boolean _isListening = false;
	private boolean _isRunning = false;
	public synchronized boolean isRunning() {
		return _isRunning;
	}

	public boolean isListening() {
		return _isListening;
	}

	/**
	 * Waking the selector makes a blocked select return, so the loop re-checks isRunning. Closing
	 * the blocking ServerSocket makes a pending accept throw, which ends runSocketServer.
	 */
	public synchronized void setRunning(Boolean b) {
		_isRunning = b;
		if (_selector != null)
			_selector.wakeup();
		if (_serverSocket != null && _isRunning == false) {
			try {
				_serverSocket.close();
			} catch (IOException e) {
				logger.log(Level.SEVERE,"An error occurred stopping listener",e);
			}
		}
	}
	
	/**
	 * Interest changes requested through send, applied and cleared by the selector loop; guarded
	 * by the list's own monitor.
	 */
	private List<PendingChange> _pendingChanges = new LinkedList<PendingChange>();
	/**
	 * A partly filled buffer for each channel. A capacity-4 buffer with no entry in
	 * _pendingLengths holds a partial length prefix; any other buffer holds payload.
	 */
	private Map<SocketChannel,ByteBuffer> _pendingReads = new HashMap<SocketChannel, ByteBuffer>();
	/**
	 * The length announced by the prefix of the request currently being read on each channel.
	 */
	private Map<SocketChannel,Integer> _pendingLengths = new HashMap<SocketChannel, Integer>();
	private Map<SocketChannel,List<ByteBuffer>> _pendingWrites = new HashMap<SocketChannel, List<ByteBuffer>>();
	/**
	 * Scratch space for the length prefix, shared by all connections; doRead copies out any
	 * partial prefix before returning, so the next channel can reuse it.
	 */
	private ByteBuffer _intBuffer = ByteBuffer.allocate(4);

    private ServerSocket _serverSocket = null;   
    private String 		 _listenHost = null;
    private int    		 _listenPort = -1;
	private boolean		 _threadPerConnection = false;
	
	/**
	 * 1 MiB, used for the socket buffer sizes and as the cap on the first payload allocation in
	 * doRead.
	 */
	private int _defaultReceiveBufferSize = (1024*1024);
	private int _defaultSendBufferSize = (1024*1024);
	
	/**
	 * 60,000 milliseconds in a minute.
	 */
	private static long MILLI_MINUTE = (1000 * 60);
	
    private AtomicLong _activeConnections = new AtomicLong(0);
    private AtomicLong _totalActivations = new AtomicLong(0);
    private Date _statisticsStarted = null;
    /**
     * Counters appended by incrementActivationCount while statistics are on, in arrival order;
     * cleared by startStatistics and stopStatistics.
     */
    private Queue<StatisticsCounter> _nonBlockingStatisticsList = new ConcurrentLinkedQueue<StatisticsCounter>();

	protected RequestListenerService() {
		super();
	}
	
	/**
	 * Passes no WorkManager and turns off thread-per-connection mode, so selector mode is used
	 * unless the ioserver system property is set.
	 */
	public RequestListenerService(RequestProcessingAbstractFactory factory,
			XATerminator terminator,String host,int port) {
		this(factory, terminator,null,host,port,false);
	}

	protected RequestHandler getRequestHandler() {
		return _handler;
	}

	public XATerminator getXATerminator() {
		return _xaTerminator;
	}
	
	public WorkManager getWorkManager() {
		return _workManager;
	}

	public ExecutionContext getExecutionContext(String transactionId) {
		ExecutionContext context = null;
		synchronized (_executionContexts) {	
			context = (ExecutionContext)_executionContexts.get(transactionId);
		}
		return context;
	}

	public ExecutionContext removeExecutionContext(String transactionId) {
		ExecutionContext context = null;
		synchronized (_executionContexts) {	
			context = (ExecutionContext)_executionContexts.remove(transactionId);
		}
		return context;
	}
	
	public void setExecutionContext(String transactionId,ExecutionContext context) {
		synchronized (_executionContexts) {	
			_executionContexts.put(transactionId,context);
		}
	}

	/**
	 * Binds the listening socket at once; the caller must start the thread or schedule the Work
	 * afterwards to accept connections.
	 */
	public RequestListenerService(RequestProcessingAbstractFactory factory,
			XATerminator terminator,WorkManager manager,String host,
			int port, boolean threadPerConnection) {
		_requestProcessingFactory = factory;
		_xaTerminator = terminator;
		_workManager = manager;
		
		_listenHost = host;
		_listenPort = port;
		_threadPerConnection = threadPerConnection;
		
		startListener();
	}
	
	/**
	 * Blocking mode is used when thread-per-connection is requested or the ioserver property is
	 * set to any value. A bind failure, already logged by the starter, only leaves _isListening
	 * false.
	 */
	protected void startListener() {
		try {
			if (_threadPerConnection == true || System.getProperty("ioserver")!=null) {
				startIOListener();
			} else {
				startNIOListener();
			}
			_isListening = true;
		} catch(IOException e) {
			_isListening = false;
		}
	}

	protected void startIOListener() throws IOException {
	    try {
			// A backlog of 0 selects the implementation default, and a null address binds all
			// local addresses.
			_serverSocket = new ServerSocket(_listenPort, 0,
					_listenHost == null || "".equals(_listenHost) ? null : InetAddress.getByName(_listenHost));
		} catch (IOException e) {
			logger.log(Level.SEVERE,"An error occurred starting listener",e);
			throw e;
		}
	}

	protected void startNIOListener() throws IOException {
		/*
         * Open a non blocking server channel and bind it
         */
	    try {
			_serverChannel = ServerSocketChannel.open();
	        _serverChannel.configureBlocking(false);
	
	        ServerSocket socket = _serverChannel.socket();
	        // Reuse must be set before bind to take effect.
	        socket.setReuseAddress(true);
	        if (_listenHost == null || "".equals(_listenHost)) {
	        	socket.bind(new InetSocketAddress(_listenPort));
	        } else {
	        	InetAddress address = InetAddress.getByName(_listenHost);
	        	socket.bind(new InetSocketAddress(address,_listenPort));
	        }
	
	        /*
	         * Register the ServerSocketChannel with the Selector
	         */
	        _selector = SelectorProvider.provider().openSelector();
			// Only OP_ACCEPT is registered here; each client channel registers for OP_READ in
			// doAccept.
			_serverChannel.register(_selector, SelectionKey.OP_ACCEPT);
	
		} catch (ClosedChannelException e) {
			logger.log(Level.SEVERE,"An error occurred starting listener",e);
			throw e;
		} catch (IOException e) {
			logger.log(Level.SEVERE,"An error occurred starting listener",e);
			throw e;
		}
	}
	
	/**
	 * The Work stop hook. It ends the loop the same way setRunning(false) does.
	 */
	public void release() {
		setRunning(false);
		if (_selector != null)
			_selector.wakeup();
	}
	
	/**
	 * Repeats the mode test from startListener, so the ioserver property must not change between
	 * construction and run.
	 */
	public void run() {
		setRunning(true);
		
		if (_threadPerConnection == true || System.getProperty("ioserver")!=null) {
			logger.info("RequestListenerService(IO) accepting connections on [" + 
					((_listenHost == null || "".equals(_listenHost)) ? "*" : _listenHost) +
					"]:["+_listenPort+"]");
			runSocketServer();
		} else {
			logger.info("RequestListenerService(NIO) accepting connections on [" + 
					((_listenHost == null || "".equals(_listenHost)) ? "*" : _listenHost) +
					"]:["+_listenPort+"]");
			runNIOServer();
		}
	}
	
	private void runSocketServer() {
		try {
			while (isRunning()) {
				Socket socket = null;
				// Accept connections and process requests concurrently
				try {
					// When setRunning(false) closes the server socket, accept throws, and that
					// exception ends the loop.
					socket = _serverSocket.accept();
					socket.setReceiveBufferSize(_defaultReceiveBufferSize);
					socket.setSendBufferSize(_defaultSendBufferSize);
				} catch(IOException e) {
					// this may be socket closed which should stop thread
					throw e;
				}
				
				logger.fine("Creating request handler");
				RequestHandler handler = _requestProcessingFactory.createRequestHandler(this);
				RequestListenerThread thread = new RequestListenerThread(this,handler,socket);
				// Without a WorkManager each connection gets a plain thread; otherwise the
				// WorkManager schedules it.
				if (_workManager == null)
					thread.start();
				else {
					try {
						_workManager.scheduleWork(thread);
					} catch (WorkException e) {
						logger.log(Level.SEVERE,"Work instance to service new client connection failed to start",e);
					}
				}
				incrementActiveConnections(); 
			}
		} catch(IOException e) {
	        // A closed socket means a requested stop, so only failures on an open socket are
	        // logged as fatal.
	        if (_serverSocket != null && _serverSocket.isClosed() == false)
				logger.log(Level.SEVERE,"Fatal error occurred, acceptor loop stopped", e);
		} finally {
			// Clearing the field keeps a later setRunning(false) from closing this socket a second
			// time.
			_serverSocket = null;
			_isRunning = false;
		}
	}
	
	private void runNIOServer() {
		try {
			while (isRunning()) {
				try {
					// Process any pending changes
					synchronized (_pendingChanges) {
						// Interest changes are applied here on the selector thread, before select
						// blocks, which is why send wakes the selector after queueing one.
						for (PendingChange ch : _pendingChanges) {
							switch (ch.getType()) {
								case PendingChange.CHANGEOPS:
									SelectionKey key = ch.getChannel().keyFor(_selector);
									key.interestOps(ch.getOps());
									break;
							}
						}
						_pendingChanges.clear();
					}
			
					// Wait for an event one of the registered channels
					int numChan = _selector.select();
					if (logger.isLoggable(Level.FINEST))
						logger.log(Level.FINEST,"Keys available " + numChan);
			
					// Iterate over the set of keys for which events are available
					Set<SelectionKey> selectedKeys = _selector.selectedKeys();
					// Iterates over a copy so that keys can be removed from the live set during
					// the loop; the selector never removes selected keys itself, so without the
					// removal the same key would be handled again.
					Iterator<SelectionKey> it = new HashSet<SelectionKey>(selectedKeys).iterator();
					while (it.hasNext()) {
						SelectionKey key = it.next();
						selectedKeys.remove(key);
		
						// invalid keys are closed as well
						boolean keepChannel = false;
						if (key.isValid()) {
							if (key.isAcceptable()) {
								keepChannel = doAccept(key);
							} else if (key.isReadable()) {
								keepChannel = doRead(key);
							} else if (key.isWritable()) {
								keepChannel = doWrite(key);
							} else {
								logger.warning("Unhandled key selected");
								keepChannel = false;
							}
						}
						
						// An invalid key or any handler returning false closes the connection
						// through doClose.
						if (!keepChannel) {
							doClose(key);
						}
					}
				} catch (IOException ie) {
					// The loop keeps running after logging, as long as isRunning is still true.
					logger.log(Level.SEVERE,"Fatal error occurred, main selector loop stopped",ie);
				}
			}
		} finally {
			// The selector is closed before the server channel, and the server socket is closed
			// before its channel.
			_isRunning = false;
			try {
				_selector.close();
				_selector = null;
				if (_serverChannel != null) {
					_serverChannel.socket().close();
					_serverChannel.close();
				}
				logger.info("RequestListenerService stopped accepting connections [" + 
							((_listenHost == null) ? "localhost" : _listenHost) +
							"]:["+_listenPort+"]");
			} catch(IOException e) {
				logger.log(Level.WARNING,"An error occurred while wrapping up service",e);
			}
		}
	}
	
	protected boolean doAccept(SelectionKey key) {
        /*
         * Accept the new connection
         */
		try {
	    	logger.fine("Accepting client connection");
	        ServerSocketChannel sc = (ServerSocketChannel) key.channel();
	        SocketChannel sChannel = sc.accept();
	        
	        // A non-blocking accept returns null when no connection is waiting. The false result
	        // reaches doClose, which leaves the server's key open.
	        if (sChannel == null) {
	        	logger.fine("Channel not accepted");
	        	return false;
	        }

	        logger.fine("Accepted channel " + sChannel.hashCode());
	        sChannel.socket().setReceiveBufferSize(_defaultReceiveBufferSize);
	        sChannel.socket().setSendBufferSize(_defaultSendBufferSize);
        	
	        if (getRequestHandler() == null) {
	        	logger.fine("Creating request handler");
	        	_handler = _requestProcessingFactory.createRequestHandler(this);
	        }
	
	        sChannel.configureBlocking(false);
	        // The new channel starts out waiting for a request; doWrite switches it back to
	        // OP_READ after each response is sent.
	        sChannel.register(_selector, SelectionKey.OP_READ);
		} catch(IOException e) {
        	logger.log(Level.WARNING,"Connection not accepted successfully",e);
        	return false;
		}
    
        incrementActiveConnections();
        return true;
	}
	
	/**
	 * Assembles one request from a 4-byte length prefix followed by that many bytes, across as
	 * many calls as the data needs, keeping partial state in _pendingReads and _pendingLengths. It
	 * returns true to keep the channel and false to close it.
	 */
	protected boolean doRead(SelectionKey key) {
		try {
			SocketChannel channel = (SocketChannel) key.channel();
			ByteBuffer inBuffer = null;
			int toRead = -1;
			
			// Check to see if anything has already been read for this channel
			inBuffer = _pendingReads.get(channel);
			if (inBuffer == null) {
				// Read the length (integer) of the received bytes
				_intBuffer.rewind();
				int numRead = channel.read(_intBuffer);
				if (numRead == -1) {
					// connection closed?
					return false;
				}
				// A partial prefix is copied with its position left after the bytes read so far,
				// so the next read appends to it.
				if (_intBuffer.hasRemaining()) {
					// add a copy to pending buffer, as _intBuffer is shared by every connection
					inBuffer = ByteBuffer.allocate(4);
					inBuffer.put(_intBuffer.array(), 0, _intBuffer.position());
					_pendingReads.put(channel,inBuffer);
					return true;
				}
				_intBuffer.flip();
				// ByteBuffer reads big-endian by default, so the bytes 00 00 01 00 give 256.
				toRead = _intBuffer.getInt();
				if (toRead < 0) {
					logger.warning("Invalid request length " + toRead);
					return false;
				}
			} else {
				// A payload of exactly 4 bytes also has capacity 4, but it has a recorded length,
				// so it skips this branch with toRead still -1 and reading continues into it.
				if (inBuffer.capacity() == 4 && !_pendingLengths.containsKey(channel)) {
					// this was part of a length read
					int numRead = channel.read(inBuffer);
					if (numRead == -1) {
						// connection closed?
						return false;
					}
					if (inBuffer.hasRemaining()) {
						return true;
					}
					inBuffer.flip();

					toRead = inBuffer.getInt();
					if (toRead < 0) {
						logger.warning("Invalid request length " + toRead);
						return false;
					}
				}
			}
			
			// Now allocate memory for the bytes to be received, growing as data arrives
			if (toRead >= 0) {
				try {
					// With the 1 MiB default, a 200-byte request gets 200 bytes, while a
					// 3,000,000-byte request starts at 1,048,576 and grows later. Math.max keeps a
					// zero or negative setting from producing an empty buffer for a non-empty
					// request.
					inBuffer = ByteBuffer.allocate(Math.min(toRead, Math.max(_defaultReceiveBufferSize, 1)));
				} catch(OutOfMemoryError err) {
					logger.log(Level.SEVERE,"Not enough room for the request, size = " + toRead,err);
					return false;
				}
				_pendingLengths.put(channel, toRead);
			}
			
			// Read the actual data
			int numRead = channel.read(inBuffer);
			if (numRead == -1) {
				// connection closed?
				return false;
			}
			// The buffer grows only when it is full and still smaller than the announced length.
			// The grown buffer has room left, so it is stored as pending and filled on the next
			// readable event.
			if (!inBuffer.hasRemaining()) {
				Integer expected = _pendingLengths.get(channel);
				if (expected != null && inBuffer.capacity() < expected.intValue()) {
					try {
						inBuffer = expandBuffer(inBuffer, expected.intValue());
					} catch(OutOfMemoryError err) {
						logger.log(Level.SEVERE,"Not enough room for the request, size = " + expected,err);
						return false;
					}
				}
			}
			if (inBuffer.hasRemaining()) {
				// add to pending reads buffer
				_pendingReads.put(channel,inBuffer);
				return true;
			}
			// Both entries are cleared so the next bytes on this channel are read as a new length
			// prefix.
			_pendingReads.remove(channel);
			_pendingLengths.remove(channel);
			
			// The finished buffer's capacity equals the announced length, so the whole backing
			// array is exactly the request.
			byte[] data = inBuffer.array();
			if (data == null) {
				// no backing array, copy the bytes out
				inBuffer.flip();
				data = new byte[inBuffer.limit()];
				inBuffer.get(data);
			}
			
			byte[] response = getRequestHandler().handleRequest(new ClientHandle(channel),data);
			// Send queues the handler's response bytes as they are, without adding a length
			// prefix.
			if (response == null) {
				// request did not produce any response bytes to send back
				return false;
			}
			
			// queue the response for writing
			send(channel, response);
		} catch(RequestHandlerException e) {
			logger.log(Level.SEVERE,"An unexpected error occurred while handling request",e);
			return false;
		} catch(IOException e) {
			logger.log(Level.WARNING,"Client forcibly closed the connection",e);
			return false;
		}
		return true;
	}
	
	/**
	 * Doubles the capacity, capped at the full length, using long arithmetic so the doubling
	 * cannot overflow. For example, 1,048,576 toward 3,000,000 becomes 2,097,152 and then
	 * 3,000,000. Flipping the old buffer and putting it leaves the new buffer's position after the
	 * copied bytes, ready for more reads.
	 */
	private static ByteBuffer expandBuffer(ByteBuffer buffer, int length) {
		int capacity = (int) Math.min((long) length, (long) buffer.capacity() * 2);
		ByteBuffer expanded = ByteBuffer.allocate(capacity);
		buffer.flip();
		expanded.put(buffer);
		return expanded;
	}
	
	protected boolean doWrite(SelectionKey key) {
		try {
			SocketChannel channel = (SocketChannel) key.channel();
			// Holding this lock keeps send from adding to the queue while it is being drained.
			synchronized (_pendingWrites) {
				// Write until there's not more data ...
				List<ByteBuffer> queue = _pendingWrites.get(channel);
				// Buffers go out in the order they were queued; a partly written head buffer stays
				// first and is resumed on the next OP_WRITE event.
				while (!queue.isEmpty()) {
					ByteBuffer buf = (ByteBuffer) queue.get(0);
					channel.write(buf);
					if (buf.remaining() > 0) {
						// ... or the socket's buffer filled up
						break;
					}
					queue.remove(0);
				}

				if (queue.isEmpty()) {
					// We wrote away all data, so we're no longer interested
					// in writing on this socket. Switch back to waiting for
					// data.
					key.interestOps(SelectionKey.OP_READ);
				}
			}
			
		} catch(IOException e) {
			logger.log(Level.WARNING,"Client forcibly closed the connection",e);
			return false;
		}
		
		return true;
	}
	
	protected void doClose(SelectionKey key) {
		if (!(key.channel() instanceof SocketChannel)) {
			// a failed accept leaves the server's own key open
			return;
		}
		SocketChannel channel = (SocketChannel) key.channel();
		ClientHandle handle = new ClientHandle(channel);
		
		logger.fine("Cancel key and close channel " + handle.getSessionId());
		try {
			// The handler is told about the close before any per-channel state is dropped.
			getRequestHandler().handleClose(handle);
			
			synchronized (_pendingChanges) {
				// Removes queued changes for this channel, so the next loop does not apply them to
				// a key that has been cancelled.
				List<PendingChange> remove = new ArrayList<PendingChange>(); 
				for (PendingChange pendingChg : _pendingChanges) {
					if (pendingChg.getChannel() == channel) {
						// mark pending change for removal
						remove.add(pendingChg);
					}
				} 
				_pendingChanges.removeAll(remove);
			}
			
			synchronized(_pendingReads) {
				_pendingReads.remove(channel);
				_pendingLengths.remove(channel);
			}
			synchronized(_pendingWrites) {
				_pendingWrites.remove(channel);
			}
			
			// The key is cancelled before the channel is closed, so the selector stops reporting
			// it.
			key.cancel();
			key.channel().close();
		} catch (IOException e) {
			logger.log(Level.WARNING,
					"An error occurred while closing connection " + handle.getSessionId(),e);
		}
		
		// Runs even when closing throws an IOException, so every connection counted in doAccept is
		// counted down again.
		decrementActiveConnections();
	}
	
	public void send(SocketChannel channel, byte[] data) {
		if (channel.isOpen() == false) {
			logger.log(Level.WARNING,
					"An error occurred while sending response, channel has been closed [" + 
					Integer.toString(channel.hashCode()) + "]");
			return;
		}
		
		// And queue the data we want written
		synchronized (_pendingChanges) {
			// This nests _pendingWrites inside _pendingChanges; any other code that nests the two
			// should take them in the same order.
			_pendingChanges.add(new PendingChange(channel, PendingChange.CHANGEOPS, SelectionKey.OP_WRITE));

			synchronized (_pendingWrites) {
				List<ByteBuffer> queue = (List<ByteBuffer>) _pendingWrites.get(channel);
				if (queue == null) {
					queue = new ArrayList<ByteBuffer>();
					_pendingWrites.put(channel, queue);
				}
				// ByteBuffer.wrap does not copy, so the caller's array is written as it stands
				// when doWrite runs.
				queue.add(ByteBuffer.wrap(data));
			}
		}

		// Finally, wake up our selecting thread so it can make the required changes
		_selector.wakeup();
	}
	
	public void incrementActiveConnections() {
		_activeConnections.incrementAndGet();
	}
	
	public void decrementActiveConnections() {
		_activeConnections.decrementAndGet();
	}

	public int getActiveConnections() {
		return _activeConnections.intValue();
	}

	/**
	 * Applies to connections accepted later and to payload buffers allocated later.
	 */
	public void setDefaultReceiveBufferSize(int size) {
		_defaultReceiveBufferSize = size;
	}

	public int getDefaultReceiveBufferSize() {
		return _defaultReceiveBufferSize;
	}
	
	public void setDefaultSendBufferSize(int size) {
		_defaultSendBufferSize = size;
	}
	
	public int getDefaultSendBufferSize() {
		return _defaultSendBufferSize;
	}
	
	/**
	 * The number of execution contexts currently stored by transaction id.
	 */
	public int getActiveTransactions() {
		return _executionContexts.size();
	}
	
	public long getTotalActivations() {
		return _totalActivations.get();
	}
	
	/**
	 * Divides all activations so far by elapsed minutes. For example, 90 activations over 45
	 * seconds gives 90 / 0.75 = 120. Under 0.005 minutes the elapsed time rounds to 0, and the
	 * double division gives Infinity, which the int cast turns into Integer.MAX_VALUE.
	 */
	public int getActivationsPerMinute() { 
		if (_statisticsStarted == null) {
			return 0;
		}
		double elapsed = getElapsedMinutes(_statisticsStarted.getTime());
		
		return (int)((double)_totalActivations.intValue() / elapsed);
	}
	
	/**
	 * Whole minutes plus the fraction of a minute, rounded half-up to two places. For example,
	 * 150,000 ms gives 2 + 30,000 / 60,000 = 2.5.
	 */
	protected double getElapsedMinutes(long fromTime) {
		long nowTime = getNowTime();
		
		double wholeElapsed = (double) ((int)((nowTime - fromTime) / MILLI_MINUTE));
		double partElapsed = (double)((nowTime - fromTime) % MILLI_MINUTE) / (double)MILLI_MINUTE;

		return (new BigDecimal(wholeElapsed + partElapsed)).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	
	protected long getNowTime() {
		Date date = new Date(); 
		return date.getTime();
	}
	

	/**
	 * Counts queued counters from the last minute whose id matches current.
	 */
	public int getActivationsProcessedInLastMinute(StatisticsCounter current) {
		if (_statisticsStarted == null || current == null) {
			return 0;
		}
				
		Calendar nowCal = Calendar.getInstance();
		
		nowCal.add(Calendar.MINUTE, -1);
		
		
		
		List<StatisticsCounter> list = new ArrayList<StatisticsCounter>(_nonBlockingStatisticsList);
		
		// Newest first, so the scan can stop at the first counter older than one minute; this
		// depends on counters being queued in time order.
		Collections.reverse(list);
		Date sd = null;
		
		Collection c2 = new ArrayList<StatisticsCounter>();
		for (StatisticsCounter sc : list) {
			sd = sc.getDate();
			if (sd.after(nowCal.getTime())) {
				if (sc.getId() == current.getId()) {
					c2.add(sc);
				}
			}
			else {
				break;
			}
		}
		return c2.size();		
	}
		
	/**
	 * The total always grows, but a counter is queued for per-minute counts only while statistics
	 * are on and the counter is not null.
	 */
	public void incrementActivationCount(StatisticsCounter counter) {
		_totalActivations.incrementAndGet();
		
		if (_statisticsStarted != null && counter != null) {
			_nonBlockingStatisticsList.add(counter);
		}
	}
	
	/**
	 * Clears the queued counters but leaves the running total, which getActivationsPerMinute
	 * divides by the time since this start.
	 */
	public void startStatistics() {
		DateFormat df = SimpleDateFormat.getDateTimeInstance((int) SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM);
		Date now = new Date();
		logger.log(Level.INFO,"Statistics started " + df.format(now));
		
		_statisticsStarted = now;
		_nonBlockingStatisticsList.clear();
	}
	
	public void stopStatistics() {
		DateFormat df = SimpleDateFormat.getDateTimeInstance((int) SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM);
		Date now = new Date();
		logger.log(Level.INFO,"Statistics stopped " + df.format(now));
		
		if (_statisticsStarted != null) {
			synchronized (_nonBlockingStatisticsList) {
				_statisticsStarted = null;
			}
		}
		_nonBlockingStatisticsList.clear();
	}
}
