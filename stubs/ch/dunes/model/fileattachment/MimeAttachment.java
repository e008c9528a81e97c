// Stand-in for the orchestration server's SDK class of the same name (the server is not here).
package ch.dunes.model.fileattachment;

/**
 * A file handed to or from a workflow script: its name, mime type and bytes.
 */
public class MimeAttachment {

	private String name;
	private String mimeType;
	private byte[] content;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
