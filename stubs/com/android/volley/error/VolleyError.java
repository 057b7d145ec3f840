/* Stand-in for VolleyPlus: the error handed to ImageListener.onErrorResponse when a load fails. */
package com.android.volley.error;

public class VolleyError extends Exception {

    public VolleyError(Throwable cause) {
        super(cause);
    }
}
