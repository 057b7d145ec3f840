/* Stand-in for android-json-rpc: the checked exception of a failed JSON-RPC call (error member, I/O or bad JSON). */
package org.alexd.jsonrpc;

public class JSONRPCException extends Exception {

    public JSONRPCException(String message) {
        super(message);
    }

    public JSONRPCException(String message, Throwable cause) {
        super(message, cause);
    }
}
