// Stand-in for the Facebook SDK's GraphResponse: handed to graph callbacks beside the result
// object, which is all the callers read.
package com.facebook;

public class GraphResponse {
}
