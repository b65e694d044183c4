package jeib.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import jeib.util.LogUtil;

/**
 * Listens on a TCP port, 3016 unless "port=N" is given, and gives each accepted connection its own
 * thread.
 */
public class JEibOnlineChannel implements Runnable
{
    protected boolean FStopped = false;
    private ServerSocket FServer = null;
    private Thread FThread = null;
    private boolean FStopping = false;
    private Vector FHandlers = null;
    private static JEibOnlineChannel FInstance = null;

    public JEibOnlineChannel()
    {
        FHandlers = new Vector();
        // Only the first instance constructed becomes the shared one. Later ones stay independent
        // unless that one is destroyed.
        if ( FInstance == null )
            FInstance = this;
    }

    /** @see java.lang.Object#finalize() */
    protected void finalize()
    {
        LogUtil.debug( "OnlineChannel: instance " + hashCode() + " garbage collected." );
    }

    /**
     * Creates an instance lazily when none is registered.
     */
    protected static JEibOnlineChannel getInstance()
    {
        if ( FInstance == null )
            FInstance = new JEibOnlineChannel();
        return FInstance;
    }

    /**
     * Initializer for this object. The listening port can be given
     * as a "port=" parameter.
     */
    public void init( String[] p_params ) throws Exception
    {
        LogUtil.debug( "OnlineChannel: Initializing instance " +  hashCode() );
        // A malformed "port=" value is ignored and the default stays. A later valid value
        // overrides an earlier one.
        int port = 3016;
        for ( int i=0; i < p_params.length; ++i )
        {
            String param;
            try {
                if (( param = p_params[i].trim()) != null )
                {
                    if (( param.length() > 0 ) && ( param.startsWith( "port=" )))
                        port = Integer.parseInt( param.substring( 5 ));
                }
            }
            catch ( Exception ignore ) {}
        }
        // The socket is bound here, so init fails if the port is in use. The thread is a daemon
        // and does not keep the JVM running.
        FServer = new ServerSocket( port );
        FThread = new Thread( this );
        FThread.setDaemon( true );
    }

    /**
     * Starts the channel so it is listening for connections.
     */
    public void start()
    {
        // Does nothing unless init succeeded. A Thread can start only once, so starting again
        // after stop needs a new init.
        if ( FServer != null )
        {
            LogUtil.info( "OnlineChannel: starting (" +
                                FServer.getInetAddress().getHostAddress() + ":" +
                                FServer.getLocalPort() + ")" );
            FStopping = false;
            FThread.start();
        }
    }

    /**
     * Stops the channel, so it is no longer listening for connections.
     *
     * @throws InterruptedException
     * @throws IOException
     */
    public void stop() throws IOException, InterruptedException
    {
        LogUtil.debug( "OnlineChannel: stopping" );

        // Tell thread to stop
        FStopping = true;

        // Close the server socket -> force accept() throw exception
        if ( FServer != null )
            FServer.close();

        // Wait for the thread to finish
        FThread.join( 250 );

        // join waits at most 250 ms, so the accept loop may still be running when FStopped is set.
        FStopped = true;
        LogUtil.info( "OnlineChannel: stopped" );
    }

    public void destroy()
    {
        // Calls stop only if no stop is under way. Errors from it are ignored so the references
        // are still cleared.
        if ( !FStopping )
        {
            try {
                stop();
            }
            catch ( Exception ignore ) {// do nothing
            }
        }

        // Dereference the server socket, the thread and the handlers
        FServer = null;
        FThread = null;
        FHandlers = null;
        // The shared instance is cleared only if it is this one, so getInstance creates a new one
        // afterwards.
        if ( FInstance == this )
            FInstance = null;

        LogUtil.debug( "OnlineChannel: instance " + hashCode() + " destroyed." );
    }

    /** Loops accepting connections until the channel is stopped. */
    public void run()
    {
        // Continually loop
        int connections = 0;
        // accept blocks until a client arrives. stop closes the socket, which makes accept throw
        // IOException and ends the loop.
        while ( !FStopping )
        {
            try {
                // Blocking accept
                Socket client = null;
                OnlineHandler handler = null;
                handler = getRequestedHandler( client = FServer.accept() );
                // Connection numbers start at 0 and count only accepted handlers.
                if ( handler != null )
                {
                    // Assign a connection number
                    handler.setConnectionNumber( connections++ );
                    // Create a new thread to handle this connection
                    Thread t = new Thread( handler );
                    // Start the new thread
                    t.start();
                }
                else
                    client.close();
            }
            // Catches when blocking accept() is interrupted
            catch ( InterruptedIOException ignore ) {
            }// do nothing
            // Show any other conditions
            catch ( IOException ioe )
            {
                // An IOException during shutdown is expected and is not reported.
                if ( !FStopping )
                    LogUtil.alert( ioe.getMessage() );
                break;
            }
            catch ( Exception ignore ) {
            }
        }

        // We are now out of the daemon thread, so clean up
        closeConnections();
    }

    /**
     * This method adds a handler to our list of active connections. This
     * list is used for closing the active connections when we stop.
     */
    protected void addHandler( OnlineHandler p_hnd )
    {
        // The lock is on the handler, not on the list. Vector's own methods are synchronized.
        synchronized ( p_hnd )
        {
            FHandlers.add( p_hnd );
        }
    }

    /**
     * This methods removes an online connection from our list of
     * active ones.
     */
    protected void removeHandler( OnlineHandler p_hnd )
    {
        synchronized ( p_hnd )
        {
            FHandlers.remove( p_hnd );
        }
    }

    /** This method closes all of our active connections. */
    protected void closeConnections()
    {
        OnlineHandler handler;
        // Runs on the accept thread once the loop has ended.
        for ( Enumeration e = FHandlers.elements(); e.hasMoreElements(); )
        {
            handler = (OnlineHandler)e.nextElement();
            LogUtil.debug( "ServiceDaemon: dropping connection " +  handler.getConnectionNumber() );
            handler.close();
        }
    }

    /**
     * Returns the quoted value of the given key, searching from the given
     * position, or null if the key is not found.
     */
    private static String getParamValue( String p_str, String p_key, int p_start )
    {
        String rtn = null;
        int vpos = -1;
        // The key is matched as key="value"; for example, key "name" in ' name="x"' yields x. The
        // search starts at p_start, and a match at index 0 is not accepted.
        p_key += "=\"";

        if (( vpos = p_str.indexOf( p_key, p_start )) > 0 )
        {
            vpos += p_key.length();
            rtn = p_str.substring( vpos, p_str.indexOf( "\"", vpos + 1 ));
        }

        return rtn;
    }

    /**
     * This method reads the first line sent by the client, looking for a
     * run command. Returns the requested handler, or null if the
     * connection is refused.
     */
    private OnlineHandler getRequestedHandler( Socket p_client )
    {
        try
        {
            // A client has 5 seconds to send its first line before readLine times out.
            p_client.setSoTimeout( 5000 );
            BufferedReader ibr = new BufferedReader( new InputStreamReader( p_client.getInputStream() ));
            try
            {
                String line = ibr.readLine();
                if ( line == null )
                    return null;

                LogUtil.debug( "Processing input: " + line );

                // detect over-the-wire messages
                if ( line.startsWith( "<jeib:" ))
                {
                    // detect [RUN] online handler
                    if ( !line.startsWith( "run ", 6 ))
                        return null;

                    getParamValue( line, "name", 10 );
                    getParamValue( line, "class", 10 );
                    getParamValue( line, "cmd", 10 );
                }
            }
            catch ( IOException ioe ) {
                if ( !FStopping )
                    LogUtil.info( "OnlineChannel: broken connection. Closing handler." );
                return null;
            }
            catch ( Exception ignore ) {
                p_client.close();
            }
        }
        catch ( Exception ignore ) {
            try {
                p_client.close();
            }
            catch ( Exception i ) {// do nothing
            }
        }
        LogUtil.debug( "JEib online connection refused." );
        return null;
    }

    /**
     * Request-handler for a single online connection.
     */
    public static class OnlineHandler implements Runnable
    {
        /** The channel owning this handler. */
        private final JEibOnlineChannel LParent;
        /**
         * Closed at most once, as guarded by LTerminating.
         */
        private final BufferedReader LReader;
        /** The number of this connection. */
        private int LNumber = 0;
        /** Whether this handler has been closed. */
        private boolean LTerminating = false;

        public OnlineHandler( BufferedReader p_reader, JEibOnlineChannel p_parent )
        {
            LReader = p_reader;
            LParent = p_parent;
        }

        /** This method is called when this object is run as a separate thread. */
        public void run()
        {
            // The handler is on the parent's list only while its thread runs. The finally block
            // removes it even if handle throws.
            LParent.addHandler( this );
            LogUtil.info( "OnlineChannel: connection " + LNumber + " opened." );
            try {
                handle( LReader );
            }
            finally {
                close();
                LParent.removeHandler( this );
            }
            LogUtil.info( "OnlineChannel: connection " + LNumber + " closed." );
            // run garbage collector
            System.gc();
        }
        /**
         * If it has not already terminated, this routine closes the reader.
         */
        public void close()
        {
            try
            {
                // Makes close idempotent, whether it is called from closeConnections or from run's
                // finally block.
                if ( LTerminating )
                    return;
                LTerminating = true;
                synchronized ( LReader )
                {
                    LReader.close();
                }
            }
            catch ( IOException ioe ) {
                LogUtil.alert( ioe.getMessage() );
            }
        }

        /**Sets the number for this current connection/handler. */
        public void setConnectionNumber( int p_number )
        {
            LNumber = p_number;
        }

        /** Returns the number for this current connection/handler. */
        public int getConnectionNumber()
        {
            return LNumber;
        }

        /**
         * Keeps the handler thread busy; it never returns.
         */
        public void handle( BufferedReader p_reader )
        {
            while ( true ) {}
        }
    }
}
