// Stand-in for the link-preview library's callback (io.github.ponnamkarthik.richlinkpreview.ResponseListener):
// RichPreview calls onData with the page's metadata, or onError, on the main thread.
package io.github.ponnamkarthik.richlinkpreview;

public interface ResponseListener {

	void onData(MetaData metaData);

	void onError(Exception e);
}
