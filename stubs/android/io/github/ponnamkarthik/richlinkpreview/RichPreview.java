// Stand-in for the link-preview library's loader (io.github.ponnamkarthik.richlinkpreview.RichPreview),
// which no registry here serves. A small working replacement: getPreview(url) fetches the page in an
// AsyncTask with HttpURLConnection, reads og:title / <title>, og:description / description, og:image and
// og:site_name with jsoup, and calls the listener's onData (or onError) on the main thread.
package io.github.ponnamkarthik.richlinkpreview;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class RichPreview {

	private final ResponseListener responseListener;

	public RichPreview(ResponseListener responseListener) {
		this.responseListener = responseListener;
	}

	public void getPreview(String url) {
		new FetchTask().execute(url);
	}

	private class FetchTask extends AsyncTask<String, Void, MetaData> {
		private Exception error;

		@Override
		protected MetaData doInBackground(String... params) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
				conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				Document doc;
				try (InputStream in = conn.getInputStream()) {
					doc = Jsoup.parse(in, null, conn.getURL().toString());
				} finally {
					conn.disconnect();
				}

				MetaData metaData = new MetaData();
				String title = meta(doc, "og:title");
				metaData.setTitle(title != null ? title : doc.title());
				String description = meta(doc, "og:description");
				metaData.setDescription(description != null ? description : meta(doc, "description"));
				Element image = doc.selectFirst("meta[property=og:image], meta[name=og:image]");
				if (image != null) {
					metaData.setImageurl(image.absUrl("content"));
				}
				metaData.setSitename(meta(doc, "og:site_name"));
				return metaData;
			} catch (Exception e) {
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(MetaData metaData) {
			if (metaData != null) {
				responseListener.onData(metaData);
			} else {
				responseListener.onError(error);
			}
		}
	}

	/** The content of <meta property=name> or <meta name=name>, or null. */
	private static String meta(Document doc, String name) {
		Element element = doc.selectFirst("meta[property=" + name + "], meta[name=" + name + "]");
		return element == null ? null : element.attr("content");
	}
}
