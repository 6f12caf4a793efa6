/*
 * Adapts a ResponseDelegate to ResponseCallback, passing each response's URL, status, error, body
 * and headers through unchanged.
 */
package unnamed;

import java.util.List;
import java.util.Map;

public final class ResponseForwarder implements ResponseCallback {
  public final ResponseDelegate delegate;

  public ResponseForwarder(ResponseDelegate delegate) {
    this.delegate = delegate;
  }

  @Override
  public final void onResponse( String strUrl,  int statusCode,  Throwable throwable,  byte[] bytes,  Map<String, List<String>> headers) {
    delegate.handleResponse(strUrl, statusCode, throwable, bytes, headers);
  }
}
