/*
 * Holds one queued change for a socket channel: a type code and interest-op bits, fixed at
 * construction; the listener applies CHANGEOPS entries on its selector thread.
 */
package com.belrevan.framework.io.inflow;

import java.nio.channels.SocketChannel;

public class PendingChange
{
    public static final int REGISTER = 1;

    public static final int CHANGEOPS = 2;
      
    private SocketChannel _channel;

    private int _type;

    /**
     * SelectionKey interest bits, such as OP_WRITE, passed to interestOps.
     */
    private int _ops;

    public PendingChange(SocketChannel channel, int type, int ops)
    {
        _channel = channel;
        _type = type;
        _ops = ops;
    }

    public int getType()
    {
        return _type;
    }

    public int getOps()
    {
        return _ops;
    }

    public SocketChannel getChannel()
    {
        return _channel;
    }
}
