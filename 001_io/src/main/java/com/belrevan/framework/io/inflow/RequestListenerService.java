package com.belrevan.framework.io.inflow;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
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

/**
 * This class provides a SocketChannel and Socket based service for accepting
 * requests on behalf of a J2EE connector. The listener will accept incoming
 * requests and handoff the processing of those requests to a user-supplied
 * handler that is implementing the RequestHandler interface. It will then send
 * back an optional response. The service takes advantage of non-blocking IO and
 * socket channels, so as to obtain a more scalable solution.
 * <p>
 * For testing and compatibility, the service can alternatively use block IO and
 * ordinary Sockets.
 * 
 * @see com.belrevan.framework.io.inflow.RequestHandler
 * @see com.belrevan.framework.io.inflow.RequestHandlerException
 */
public class RequestListenerService extends Thread implements
        RequestListenerServiceMBean, Work
{
    private static final Logger logger = Logger
            .getLogger(RequestListenerService.class.getName());
    private WorkManager _workManager = null;

    private XATerminator _xaTerminator = null;

    /**
     * Keyed by ClientHandle session id; accessed while holding the map's own lock.
     */
    private Map<String, ExecutionContext> _executionContexts = new HashMap<String, ExecutionContext>();

    private RequestProcessingAbstractFactory _requestProcessingFactory;

    /**
     * One handler, created on the first accepted NIO connection and shared by every NIO
     * connection. The blocking path creates one handler per socket instead.
     */
    private RequestHandler _handler = null;

    private ServerSocketChannel _serverChannel = null;

    private Selector _selector = null;

    private boolean _isListening = false;

    private boolean _isRunning = false;

    /**
     * Selector registration changes queued from any thread, guarded by the list's own lock.
     * Interest ops are applied only on the selector thread, at the top of each loop pass.
     */
    private List<PendingChange> _pendingChanges = new LinkedList<PendingChange>();

    /**
     * A partly read request body or size prefix for each channel, kept between read events.
     */
    private Map<SocketChannel, ByteBuffer> _pendingReads = new HashMap<SocketChannel, ByteBuffer>();

    /**
     * Responses waiting to be written for each channel, in send order; guarded by the map's own
     * lock.
     */
    private Map<SocketChannel, List<ByteBuffer>> _pendingWrites = new HashMap<SocketChannel, List<ByteBuffer>>();

    /**
     * Scratch buffer for the 4-byte size prefix, reused by every connection. Bytes must be copied
     * out before doRead returns.
     */
    private ByteBuffer _intBuffer = ByteBuffer.allocate(4);

    // channels whose pending read buffer holds a partly read request size
    private Set<SocketChannel> _pendingLengths = new HashSet<SocketChannel>();

    private ServerSocket _serverSocket = null;

    private String _listenHost = null;

    private int _listenPort = -1;

    private boolean _threadPerConnection = false;

    /**
     * 1024 * 1024 = 1048576 bytes. Applied to each socket when it is accepted.
     */
    private int _defaultReceiveBufferSize = 1024 * 1024;

    private int _defaultSendBufferSize = 1024 * 1024;

    // largest request size accepted; a larger one closes the connection
    private int _maxRequestSize = 64 * 1024 * 1024;

    /**
     * 1000 * 60 = 60000 ms in one minute; turns elapsed milliseconds into minutes.
     */
    private static long MILLI_MINUTE = 1000 * 60;
    
    // currently open client connections
    private AtomicLong _activeConnections = new AtomicLong(0);
    
    /**
     * Counts every incrementActivationCount call, even while statistics are stopped.
     */
    private AtomicLong _totalActivations = new AtomicLong(0);
        
    /**
     * Null while statistics are stopped. The per-minute figures then return 0, and no per-type
     * entries are queued.
     */
    private Date _statisticsStarted = null;
    
    // thread safe with FIFO semantics
    private Queue<StatisticsCounter> _nonBlockingStatisticsList = new ConcurrentLinkedQueue<StatisticsCounter>();

    /**
     * Determines if the listener is currently listening for requests.
     */
    public  synchronized boolean isRunning()
    {
        return _isRunning;
    }

    /**
     * Determines if the listener has been started successfully.
     */
    public boolean isListening()
    {
        return _isListening;
    }

    /**
     * The request listener service has a main loop and can function as both a
     * thread or as a Work instance that is invoked by the work manager. This
     * loop loops while the service is running, and stops as soon as this
     * attribute is set to false. You can stop the service by calling
     * release(), which will set this attribute to false.
     * 
     * @param running
     *            value is true if the service should be running, and false if
     *            the main processing loop should stop
     */
    public synchronized void setRunning(final Boolean running)
    {
        _isRunning = running;
        // Wakes a blocked select() so the NIO loop rechecks the flag now instead of after the next
        // event.
        if (_selector != null)
        {
            _selector.wakeup();
        }
        // In blocking mode accept() cannot be woken any other way. Closing the socket makes it
        // throw, which ends runSocketServer.
        if (_serverSocket != null && !running)
        {
            try
            {
                _serverSocket.close();
            }
            catch (IOException e)
            {
                logger.log(Level.SEVERE,
                        "An error occurred stopping listener", e);
            }
        }

    }

    /**
     * For subclasses; leaves every field at its default and opens no listener.
     */
    protected RequestListenerService()
    {
    }

    /**
     * Create a new instance of the RequestListenerService class. Once created,
     * the service is ready to start servicing requests. The factory creates
     * the RequestHandler instances, which serve as the callback through which
     * the service will notify the calling application that data has arrived
     * or a client is waiting for a response.
     * 
     * @param factory
     *            The factory that creates the RequestHandler instances called
     *            when requests are received and when responses should be
     *            returned to the client
     * @param xaTerminator
     *            The XA terminator made available to the handlers
     * @param hostname
     *            The host on which to listen and accept requests. If not
     *            specified, connections will be accepted on all IP addresses
     *            assigned to the host
     * @param portnum
     *            The port on which to accept requests
     */
    public RequestListenerService(
            final RequestProcessingAbstractFactory factory, final XATerminator xaTerminator,
            final String hostname, final int portnum)
    {
        // No work manager, and NIO mode. The listening socket is opened here, before run() is
        // called.
        this(factory, xaTerminator, null, hostname, portnum, false);
    }

    protected RequestHandler getRequestHandler()
    {
        return _handler;
    }
    
    public XATerminator getXATerminator() {
    	return _xaTerminator;
    }
    
    public WorkManager getWorkManager() {
    	return _workManager;
    }
    
    public ExecutionContext getExecutionContext(String sessionId) {
    	synchronized (_executionContexts) {
    		return _executionContexts.get(sessionId);
    	}
    }
    
    public ExecutionContext removeExecutionContext(String sessionId) {
    	synchronized (_executionContexts) {
    		return _executionContexts.remove(sessionId);
    	}
    }
    
    public void setExecutionContext(String sessionId, ExecutionContext ec) {
    	synchronized (_executionContexts) {
    		_executionContexts.put(sessionId, ec);
    	}
    }

    /**
     * Opens the listening socket straight away. If that fails, the error is logged, isListening()
     * returns false and no exception reaches the caller.
     */
    public RequestListenerService(
            final RequestProcessingAbstractFactory factory, final XATerminator xaTerminator, final WorkManager workManager,
            final String hostname, final int portnum,
            final boolean threadPerConnection)
    {
        _requestProcessingFactory = factory;
        _xaTerminator = xaTerminator;
        _workManager = workManager;
        _listenHost = hostname;
        _listenPort = portnum;
        _threadPerConnection = threadPerConnection;

        startListener();
    }

    /**
     * Open the listening socket, using blocking IO when a thread per
     * connection is requested or the "ioserver" system property is set, and
     * NIO otherwise.
     */
    protected void startListener()
    {
        try
        {
            // This test must match the one in run(), because each mode creates only its own server
            // object.
            if (_threadPerConnection || System.getProperty("ioserver") != null)
            {
                // start normal IO
                startIOListener();
            }
            else
            {
                // start NIO
                startNIOListener();
            }

            _isListening = true;
        }
        catch (IOException e)
        {
            // swallow it
            _isListening = false;
        }
    }

    protected void startIOListener() throws IOException
    {
        try
        {
            // A backlog of 0 uses the platform default. A null or empty host binds to all local
            // addresses.
            _serverSocket = new ServerSocket(_listenPort, 0,
                    _listenHost == null || "".equals(_listenHost) ? null : InetAddress.getByName(_listenHost));
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, "An error occurred starting listener", e);
            throw e;
        }
    }

    protected void startNIOListener() throws IOException
    {

        try
        {
            // Create a new non-blocking server socket channel
            _serverChannel = ServerSocketChannel.open();
            // Non-blocking mode must be set before registering with a selector; register() throws
            // otherwise.
            _serverChannel.configureBlocking(false);

            // Bind the server socket to the specified address and port
            ServerSocket serverSocket = _serverChannel.socket();
            // allow the address to be reused when the server is restarted
            serverSocket.setReuseAddress(true);

            InetSocketAddress isa = null;
            if (_listenHost != null && !"".equals(_listenHost))
            {
                InetAddress nic = InetAddress.getByName(_listenHost);
                isa = new InetSocketAddress(nic, _listenPort);
            }
            else
            {
                isa = new InetSocketAddress(_listenPort);
            }
            // Address reuse was set above, before this bind, because the option has no effect once
            // the socket is bound.
            serverSocket.bind(isa);

            // Create selector for accepts and reads
            _selector = SelectorProvider.provider().openSelector();

            // Register the server socket channel, indicating an
            // interest in accepting new connections
            _serverChannel.register(_selector, SelectionKey.OP_ACCEPT);
        }
        catch (ClosedChannelException e)
        {
            logger.log(Level.SEVERE, "An error occurred starting listener", e);
            throw e;
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, "An error occurred starting listener", e);
            throw e;
        }

    }
    
    /**
     * Stops either loop: clears the running flag and either wakes the selector or closes the
     * server socket.
     */
    public void release() {
		// stop the listener
		setRunning(false);
		if (_selector != null) {
			_selector.wakeup();
		}
	}

    /**
     * Main server loop which will continue until the service is stopped via the
     * release() method. The setRunning property of this class defines whether
     * this is available to service calls.
     */
    @Override
    public void run()
    {
        // server/acceptor loop
        setRunning(true);
        // Same mode test as startListener, so the loop matches the server object that was opened.
        if (_threadPerConnection || System.getProperty("ioserver") != null)
        {
            // normal IO
            logger.info("RequestListenerService(IO) accepting connections on ["
                    + (_listenHost == null || "".equals(_listenHost) ? "*"
                            : _listenHost) + "]:[" + _listenPort + "]");
            runSocketServer();
        }
        else
        {
            // NIO
            logger.info("RequestListenerService(NIO) accepting connections on ["
                    + (_listenHost == null || "".equals(_listenHost) ? "*"
                            : _listenHost) + "]:[" + _listenPort + "]");
            runNIOServer();
        }
    }

    private void runSocketServer()
    {
        try
        {
            // Ends when setRunning(false) closes the server socket: accept() throws and the catch
            // below leaves the loop.
            while (isRunning())
            {
                // block on accept call
                Socket s = _serverSocket.accept();
                // Sizes are read at accept time, so a changed setting applies only to later
                // connections.
                s.setReceiveBufferSize(_defaultReceiveBufferSize);
                s.setSendBufferSize(_defaultSendBufferSize);
                // use new request handler created from factory
                logger.fine("Creating request handler");
                // Each blocking connection gets its own handler, unlike the single shared NIO
                // handler.
                RequestHandler handler = _requestProcessingFactory
                        .createRequestHandler(this);
                RequestListenerThread rlt = new RequestListenerThread(this,
                        handler, s);
                // run on a new thread, or through the work manager if present
                if (_workManager == null)
                {
                    rlt.start();
                }
                else
                {
                    try
                    {
                        _workManager.scheduleWork(rlt);
                    }
                    catch (WorkException e)
                    {
                        logger
                                .log(
                                        Level.SEVERE,
                                        "Work instance to service new client connection failed to start",
                                        e);
                    }
                }
                incrementActiveConnections();
            }
        }
        catch (IOException e)
        {
            // a cause for concern if the service is running but the
            // socket accept fails
            // not so severe if the service is not running, this was
            // probably an intentional shutdown and accept has been
            // terminated by closing the server socket
            if (_serverSocket != null && !_serverSocket.isClosed())
            {
                logger.log(Level.SEVERE, "Fatal error occurred, acceptor "
                        + "loop stopped", e);
            }
        }
        finally
        {
            // Cleared so that setRunning no longer tries to close a socket whose loop has ended.
            _serverSocket = null;
            // safety net
            _isRunning = false;
        }

    }

    private void runNIOServer()
    {
        // selector loop
        try
        {
            while (isRunning())
            {
                try
                {
                    // Interest ops change only here on the selector thread; other threads queue
                    // changes through send().
                    synchronized (_pendingChanges)
                    {
                        for (PendingChange cr : _pendingChanges)
                        {
                            switch (cr.getType())
                            {
                            case PendingChange.CHANGEOPS:
                                SelectionKey key = cr.getChannel().keyFor(
                                        _selector);
                                key.interestOps(cr.getOps());
                            }
                        }
                        // Cleared under the same lock as the loop above. A change added by send()
                        // is either applied in this pass or kept for the next.
                        _pendingChanges.clear();
                    }

                    // block for new events on registered client connections
                    int keysCnt = _selector.select();

                    logger.finest("Keys available " + keysCnt);

                    Set<SelectionKey> keys = _selector.selectedKeys();

                    // keep a copy and clear contents
                    // must not add to keys after this otherwise we get
                    // concurrentmodificationexception
                    Set<SelectionKey> readyKeys = new HashSet<SelectionKey>(
                            keys);
                    for (SelectionKey sk : readyKeys)
                    {
                        // The selector never removes keys from its selected set. A key left in the
                        // set would be reported again on the next pass.
                        keys.remove(sk);
                        boolean connectionValid = false;

                        if (sk.isValid())
                        {
                            // Only one operation is handled per key per pass. Any other ready
                            // operation is reported again by the next select.
                            if (sk.isAcceptable())
                            {
                                // run on selector thread
                                connectionValid = doAccept(sk);
                            }
                            else if (sk.isReadable())
                            {
                                connectionValid = doRead(sk);
                            }
                            else if (sk.isWritable())
                            {
                                connectionValid = doWrite(sk);
                            }
                            else
                            {
                                logger.warning("Unhandled key selected");
                                connectionValid = false;
                            }
                        }
                        // An invalid key, a failed read or write, or an unhandled readiness all
                        // close the connection.
                        if (!connectionValid)
                        {
                            doClose(sk);
                        }
                    }
                }
                catch (IOException e)
                {
                    logger.log(Level.SEVERE, "Fatal error occurred, main "
                            + "selector loop stopped", e);
                }
            }
        }
        finally
        {
            // safety net
            _isRunning = false;
            try
            {
                // close channel and close underlying sockets
                _selector.close();
                _selector = null;
                if (_serverChannel != null)
                {
                    _serverChannel.socket().close();
                    _serverChannel.close();
                }

                logger.info("RequestListenerService stopped accepting "
                        + "connections ["
                        + (_listenHost == null ? "localhost" : _listenHost)
                        + "]:[" + _listenPort + "]");
            }
            catch (IOException e)
            {
                logger.log(Level.WARNING, "An error occurred while wrapping up"
                        + " service", e);
            }
        }

    }

    /**
     * Runs on the selector thread. Returns false only when no connection was accepted; doClose
     * then leaves the server key open.
     */
    protected boolean doAccept(SelectionKey key)
    {
        try
        {
            // Accept the new connection
            logger.fine("Accepting client connection");
            ServerSocketChannel ready = (ServerSocketChannel) key.channel();
            SocketChannel channel = ready.accept();

            // On a non-blocking server channel, accept() returns null when no connection is
            // pending.
            if (channel == null)
            {
                logger.fine("Channel not accepted");
                return false;
            }
            else
            {
                logger.fine("Accepted channel " + channel.hashCode());
                channel.socket().setReceiveBufferSize(_defaultReceiveBufferSize);
                channel.socket().setSendBufferSize(_defaultSendBufferSize);

                // The handler is created lazily, once, and then shared by every NIO connection.
                if (getRequestHandler() == null)
                {
                    logger.fine("Creating request handler");
                    // Let the factory create a request handler
                    _handler = _requestProcessingFactory
                            .createRequestHandler(this);
                }
                // Create a non-blocking socket channel
                channel.configureBlocking(false);

                // Register the new SocketChannel with our Selector,
                // indicating
                // we'd like to be notified when there's data waiting to be read
                channel.register(_selector, SelectionKey.OP_READ);
            }
        }
        catch (IOException e)
        {
            logger.log(Level.WARNING, "Connection not accepted successfully", e);
            return false;
        }
        // Counted only after registration succeeds; doClose decrements it.
        incrementActiveConnections();
        return true;
    }

    /**
     * Reads one frame: a 4-byte big-endian size, then that many bytes. For example, the bytes 00
     * 00 01 00 announce a 256-byte body. Returning false makes the caller close the connection.
     */
    protected boolean doRead(SelectionKey key)
    {
        try
        {
            SocketChannel socketChannel = (SocketChannel) key.channel();
            // Each request is preceded by its size as a 4 byte int
            int requestSize = -1;
            ByteBuffer readBuffer = _pendingReads.get(socketChannel);
            if (readBuffer == null)
            {
                // The limit is always 4 at this point, so rewinding makes the whole buffer
                // available to read into again.
                _intBuffer.rewind();
                // Attempt to read request size information from channel
                // into the buffer.
                int bytesRead = socketChannel.read(_intBuffer);

                if (bytesRead == -1)
                {
                    // do forced close
                    return false;
                }
                else if (_intBuffer.hasRemaining())
                {
                    // Not yet got request size, so come back later
                    // copy the bytes read so far, as _intBuffer is shared
                    // by every connection
                    ByteBuffer readIntBuffer = ByteBuffer.allocate(4);
                    // Only the bytes read so far are copied. The copy's position marks where the
                    // next read continues; for example, after 3 bytes the next read fills only the
                    // last one.
                    readIntBuffer.put(_intBuffer.array(), 0, _intBuffer.position());
                    _pendingReads.put(socketChannel, readIntBuffer);
                    // Marks that this channel's pending buffer still holds size bytes, not body
                    // bytes.
                    _pendingLengths.add(socketChannel);
                    return true;
                }
                else
                {
                    _intBuffer.flip();
                    requestSize = _intBuffer.getInt();
                    // Sizes outside 0 to 64 MiB (67108864 bytes) end the connection before any
                    // buffer is allocated.
                    if (requestSize < 0 || requestSize > _maxRequestSize)
                    {
                        // invalid request size, so disconnect
                        return false;
                    }
                }
            }
            else if (_pendingLengths.contains(socketChannel))
            {
                // Attempt to read request size information from channel
                // into the buffer.
                int bytesRead = socketChannel.read(readBuffer);

                if (bytesRead == -1)
                {
                    // do forced close
                    return false;
                }
                else if (readBuffer.hasRemaining())
                {
                    // Not yet got request size, so come back later
                    return true;
                }
                else
                {
                    // The size is now complete. readBuffer is replaced below by a body buffer of
                    // that size.
                    _pendingLengths.remove(socketChannel);
                    readBuffer.flip();
                    requestSize = readBuffer.getInt();
                    if (requestSize < 0 || requestSize > _maxRequestSize)
                    {
                        // invalid request size, so disconnect
                        return false;
                    }
                }
            }
            // requestSize stays -1 when continuing a partly read body, so the stored body buffer
            // is reused.
            if (requestSize >= 0)
            {
                try
                {
                    // A size of 0 gives an empty buffer. The read below then returns 0, and the
                    // request is handled as an empty array.
                    readBuffer = ByteBuffer.allocate(requestSize);
                }
                catch (OutOfMemoryError e)
                {
                    // Not enough room for the request, so disconnect
                    logger
                            .log(Level.SEVERE,
                                    "Not enough room for the request, size = "
                                            + requestSize, e);
                    // this will forcibly close the socket
                    return false;
                }
            }
            // Attempt to read off the channel into buffer
            int bytesRead = socketChannel.read(readBuffer);

            // if connection closed by client
            if (bytesRead == -1)
            {
                // do forced close
                return false;
            }
            // If the request has not been fully read, maintain connection
            // to allow for subsequent reads
            else if (readBuffer.hasRemaining())
            {
                _pendingReads.put(socketChannel, readBuffer);
                return true;
            }
            else
            {
                // If the request has been fully read, remove from pending reads
                // list and send it for processing
                _pendingReads.remove(socketChannel);
                // The backing array holds exactly requestSize bytes, because the buffer was
                // allocated with that size.
                byte[] request = readBuffer.array();
                if (request == null)
                {
                    readBuffer.flip();
                    request = new byte[readBuffer.limit()];
                    readBuffer.get(request);
                }
                // give to application
                byte[] response = getRequestHandler().handleRequest(
                        new ClientHandle(socketChannel), request);

                // No response closes the connection
                if (response == null)
                {
                    return false;
                }

                // Only queued here; the bytes are written later by doWrite on the selector thread.
                send(socketChannel, response);
            }
            return true;
        }
        catch (RequestHandlerException rhe)
        {
            // Any error occurred and we're going to terminate the connection
            logger.log(Level.SEVERE,
                    "An unexpected error occurred while handling request", rhe);
            return false;
        }
        catch (IOException e)
        {
            logger.log(Level.WARNING, "Client forcibly closed the connection",
                    e);
            return false;
        }
    }

    /**
     * Writes a channel's queued responses in order until the socket's send buffer fills. Returns
     * false on an IO error so the caller closes the connection.
     */
    protected boolean doWrite(SelectionKey key)
    {
        try
        {
            SocketChannel socketChannel = (SocketChannel) key.channel();

            synchronized (_pendingWrites)
            {
                // A list of remaining buffers to be sent for the current
                // channel
                List<ByteBuffer> queue = _pendingWrites.get(socketChannel);

                // Send the queued buffers in order
                while (!queue.isEmpty())
                {
                    // Take the first byte buffer
                    ByteBuffer buf = queue.get(0);
                    // Attempt to write to the channel
                    socketChannel.write(buf);

                    // If the socket's send buffer is full, leave the
                    // remainder of the buffer in the list and wait until
                    // the channel is writable again
                    if (buf.remaining() > 0)
                    {
                        break;
                    }

                    // Completely sent this byte buffer so remove it and move
                    // down
                    // the list to the next buffer
                    queue.remove(0);
                }

                // Everything has been sent, so stop waiting for the channel
                // to become writable and wait for the next message
                if (queue.isEmpty())
                {
                    // Without this, a socket that stays writable would be selected on every pass
                    // with nothing to send.
                    key.interestOps(SelectionKey.OP_READ);
                }
            }
        }
        catch (IOException e)
        {
            logger.log(Level.WARNING, "Client forcibly closed the connection",
                    e);
            return false;

        }
        return true;
    }

    /**
     * Closes a client connection and drops its queued changes, reads and writes. The handler is
     * notified first.
     */
    protected void doClose(SelectionKey key)
    {
        // After a failed accept the server's own key arrives here; returning keeps the listening
        // channel open.
        if (!(key.channel() instanceof SocketChannel))
        {
            // a failed accept leaves the server's own key open
            return;
        }
        SocketChannel socketChannel = (SocketChannel) key.channel();
        ClientHandle handle = new ClientHandle(socketChannel);

        logger.fine("Cancel key and close channel " + handle.getSessionId());

        try
        {
            // Called before any cleanup, so the handler sees the channel while it is still open.
            getRequestHandler().handleClose(handle);
            synchronized (_pendingChanges)
            {
                // Clean up any pending change requests on this channel
                ArrayList<PendingChange> changesToRemove = new ArrayList<PendingChange>();
                for (PendingChange cr : _pendingChanges)
                {
                    if (cr.getChannel() == socketChannel)
                    {
                        changesToRemove.add(cr);
                    }
                }
                _pendingChanges.removeAll(changesToRemove);
            }

            // synchronisation protects against concurrent access by
            // multiple threads
            // Clean up any pending read buffers on this channel
            synchronized (_pendingReads)
            {
                _pendingReads.remove(socketChannel);
                _pendingLengths.remove(socketChannel);
            }

            // synchronisation protects against concurrent access by
            // multiple threads
            // Clean up any pending write buffers on this channel
            synchronized (_pendingWrites)
            {
                _pendingWrites.remove(socketChannel);
            }

            key.cancel();
            key.channel().close();

        }
        catch (IOException e)
        {
            logger.log(Level.WARNING,
                    "An error occurred while closing connection "
                            + handle.getSessionId(), e);
        }
        // Decremented even if closing threw, balancing the increment in doAccept.
        decrementActiveConnections();

    }

    /**
     * Can be called from any thread. It queues the response and asks the selector thread to switch
     * the channel to write interest. The array is wrapped, not copied, so the caller must leave it
     * unchanged until it has been written.
     */
    public void send(SocketChannel channel, byte[] response)
    {

        if (!channel.isOpen())
        {
            logger
                    .log(
                            Level.WARNING,
                            "An error occurred while sending response, channel has been closed ["
                                    + Integer.toString(channel.hashCode())
                                    + "]");
            return;
        }

        // We want to enqueue the response for delivery to the client so first
        // we need to add this request to the queue of changes to be performed
        // on the main selector thread
        synchronized (_pendingChanges)
        {
            // Locks nest _pendingChanges, then _pendingWrites; any new nesting should keep this
            // order.
            _pendingChanges.add(new PendingChange(channel,
                    PendingChange.CHANGEOPS, SelectionKey.OP_WRITE));

            // For this channel we add the reply to a list so that it can be
            // sent when the channel becomes writable
            // We only append to the list here since the doWrite() method
            // on the selector thread will handle the clearing of all entries
            synchronized (_pendingWrites)
            {
                List<ByteBuffer> queue = _pendingWrites.get(channel);

                if (queue == null)
                {
                    queue = new ArrayList<ByteBuffer>();
                    _pendingWrites.put(channel, queue);
                }
                // Several responses to one channel queue up and are written in call order.
                queue.add(ByteBuffer.wrap(response));
            }
        }
        // Finally the selector is blocked so need to wake it up so as to make
        // it handle the above change requests immediately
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
    
    public void setDefaultReceiveBufferSize(int bytes) {
        _defaultReceiveBufferSize = bytes;
    }
    
    public int getDefaultReceiveBufferSize() {
        return _defaultReceiveBufferSize;
    }
    
    public void setDefaultSendBufferSize(int bytes) {
        _defaultSendBufferSize = bytes;
    }
    
    public int getDefaultSendBufferSize() {
        return _defaultSendBufferSize;
    }
        
    public int getActiveTransactions() {
        return _executionContexts.size();
    }
    
    public long getTotalActivations() {
        return _totalActivations.get();
    }
    
    /**
     * Truncated to an int. For example, 660 activations over 5.5 minutes gives 120.
     */
    public int getActivationsPerMinute() {
    	if (_statisticsStarted == null) {
    		return 0;
    	}
    	long startedTime = _statisticsStarted.getTime();
    	double elapsedMinutes = getElapsedMinutes(startedTime);
    	return (int) (_totalActivations.intValue() / elapsedMinutes);
    }
    
    /**
     * Elapsed minutes rounded half-up to two decimals. For example, 100000 ms is 1 + 40000 / 60000
     * = 1.6667, which becomes 1.67.
     */
    protected double getElapsedMinutes(long startedTime) {
    	long nowTime = getNowTime();
    	
    	// 5 minutes, 30 seconds
    	// 330000 ms / 60000 ms = 5 (floor)
    	// 330000 ms % 60000 ms = 30000ms / 60000ms = 0.5 = 5.50 min 
    	int elapsedMinutes = (int)((nowTime - startedTime) / MILLI_MINUTE);

    	double portionOfMinute = (double)((nowTime - startedTime) % MILLI_MINUTE) / MILLI_MINUTE;
    	BigDecimal bd = new BigDecimal(elapsedMinutes + portionOfMinute);
        bd = bd.setScale(2, RoundingMode.HALF_UP);
        
        return bd.doubleValue();
    }
    
    /**
     * A subclass can override this to supply a fixed clock.
     */
    protected long getNowTime() {
    	return new Date().getTime();
    }

    /**
     * Counts entries with the given id that are newer than one minute ago. This relies on entries
     * being appended in time order.
     */
    public int getActivationsProcessedInLastMinute(StatisticsCounter statisticType) {
    	
    	if (_statisticsStarted == null || statisticType == null) {
    		return 0;
    	}
    	Calendar oneMinuteAgo = Calendar.getInstance();
    	oneMinuteAgo.add(Calendar.MINUTE, -1);
    	
    	// snapshot of the queue, wrapped in a list to allow reversal
    	List<StatisticsCounter> allRequests = new ArrayList<StatisticsCounter>(_nonBlockingStatisticsList);
    	// this is a list in fifo order so reverse it to make sure it's in lifo order
    	Collections.reverse(allRequests);
    	Collection<StatisticsCounter> activationRequests = new ArrayList<StatisticsCounter>();
    	for (StatisticsCounter counter : allRequests) {
    		
    		// stop at the first entry that is not within the last minute
    		if (!counter.getDate().after(oneMinuteAgo.getTime())) {
    			// instantly stop because fifo ensures anything after this is too early
    			break;
    		}
    		// matched type
    		if (counter.getId() == statisticType.getId()) {
    			activationRequests.add(counter);
    		}
    	}
    	return activationRequests.size();
    }
    
    /**
     * The total is counted even when statistics are stopped or the type is null. Only per-type
     * entries need statistics to be running.
     */
    public void incrementActivationCount(StatisticsCounter statisticType) {

    	// update total counter
    	_totalActivations.incrementAndGet();
    	if (_statisticsStarted == null || statisticType == null) {
    		return;
    	}
    	// add specific type
    	_nonBlockingStatisticsList.add(statisticType);
    }
    
    /**
     * Restarting drops all earlier per-type entries; the total activation count is kept.
     */
    public void startStatistics() {
		DateFormat df = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    	
    	Date now = new Date();
        logger.log(Level.INFO, "Statistics started " + df.format(now));
        _statisticsStarted = now;
        _nonBlockingStatisticsList.clear();
    }
    
    /**
     * Per-type entries are dropped; the total activation count is kept.
     */
    public void stopStatistics() {
		DateFormat df = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    	
    	Date now = new Date();
        logger.log(Level.INFO, "Statistics stopped " + df.format(now));
        if (_statisticsStarted != null) {
        	synchronized(_nonBlockingStatisticsList) {
        		_statisticsStarted = null;
        	}
        }
        _nonBlockingStatisticsList.clear();
    }
}
