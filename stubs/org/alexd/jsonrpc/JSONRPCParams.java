/* Stand-in for android-json-rpc: the protocol version chosen in JSONRPCClient.create. */
package org.alexd.jsonrpc;

public class JSONRPCParams {

    public enum Versions {
        VERSION_2
    }
}
