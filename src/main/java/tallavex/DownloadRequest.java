/*
 * Bundles one HTTP download's connection, stream, length, response code, URL and done flag.
 */
package tallavex;

import java.io.InputStream;

import javax.microedition.io.HttpConnection;

class DownloadRequest {

	HttpConnection connection;
	InputStream stream;
	int contentLength;

	int responseCode;
	String url;
	boolean done;
}
