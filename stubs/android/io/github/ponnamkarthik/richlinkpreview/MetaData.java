// Stand-in for the link-preview library's result (io.github.ponnamkarthik.richlinkpreview.MetaData):
// the title, description, image URL and site name RichPreview read from a page; null when absent.
package io.github.ponnamkarthik.richlinkpreview;

public class MetaData {

	private String title;
	private String description;
	private String imageurl;
	private String sitename;

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImageurl() {
		return imageurl;
	}

	public String getSitename() {
		return sitename;
	}

	void setTitle(String title) {
		this.title = title;
	}

	void setDescription(String description) {
		this.description = description;
	}

	void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}

	void setSitename(String sitename) {
		this.sitename = sitename;
	}
}
