/*
 * Keeps the ordered list of controls a form owns and turns them into a submission. submit walks
 * that list and collects parallel name and value vectors under the successful-control rules. It
 * resolves the action against the document base, then either asks the pilot to render a GET URL
 * with a query, or builds a POST body (url-encoded, or multipart with file bytes read from disk)
 * in a ContentLoader. reset hands off to each control type's own reset, and addHackElement gives
 * inputs the back-link that DInputElement.setChecked uses to find radio siblings.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * FORM: the controls made while it was open (DOMBuilder hands each one over, so a form the fixer
 * closed early still owns the controls after it), submit and reset.
 */
public class DFormElement extends DElement {

	/** INPUT, BUTTON, SELECT and TEXTAREA elements of this form in document order. */
	Vector elements = new Vector();

	DFormElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}

	public void addHackElement(DElement e) {
		// Insertion order is document order and becomes submission order; only a DInputElement
		// gets a link back to the form.
		elements.addElement(e);
		if (e instanceof DInputElement) ((DInputElement)e).form = this;
	}

	/** Enter in a text field submits the form; true when it did. */
	public boolean submitUsingSubmitkey() {
		// Submits with no submitter, so no submit or image button appears in the data.
		submit(null, 0, 0);
		return true;
	}

	public void reset() {
		for (int i = 0; i < elements.size(); i++) {
			Object e = elements.elementAt(i);
			if (e instanceof DInputElement) ((DInputElement)e).reset();
			else if (e instanceof DSelectElement) ((DSelectElement)e).reset();
			else if (e instanceof DTextAreaElement) ((DTextAreaElement)e).reset();
		}
	}

	/**
	 * Sends the successful controls (named, enabled; checked boxes; selected options; only the
	 * submit button that was pressed, and x/y for an image one) to the action: GET as a query,
	 * POST as the body of a loader, url-encoded or multipart/form-data with the files' bytes.
	 */
	void submit(DInputElement submitter, int x, int y) {
		// The two vectors are parallel: entry i of each belongs together, and a value is a String
		// or, for a file field, a File.
		Vector names = new Vector(), values = new Vector();
		for (int i = 0; i < elements.size(); i++) {
			DElement e = (DElement)elements.elementAt(i);
			String name = e.getAttribute("name");
			// Unnamed or disabled controls never submit; disabled is tested for presence, so any
			// value, even an empty one, disables the control.
			if (name == null || e.getAttribute("disabled") != null) continue;
			if (e instanceof DInputElement) {
				DInputElement in = (DInputElement)e;
				String t = in.getType().toLowerCase(), v = in.getValue();
				if (t.equals("checkbox") || t.equals("radio")) {
					if (!in.getChecked()) continue;
					// An unchecked box is skipped, and a checked one with no value attribute
					// submits "on".
					if (v == null) v = "on";
				} else if (t.equals("reset") || t.equals("button")) continue;
				else if (t.equals("submit") || t.equals("image")) {
					// Only the button passed in as submitter counts; other submit and image
					// buttons are skipped.
					if (in != submitter) continue;
					if (t.equals("image")) {
						// An image button sends only the click point: name "go" clicked at 10,20
						// gives go.x=10 and go.y=20, and no value of its own.
						add(names, values, name + ".x", "" + x);
						add(names, values, name + ".y", "" + y);
						continue;
					}
				} else if (t.equals("file") && v != null && v.length() > 0) {
					// A file field with a path stores a File so that multipart can read its bytes;
					// an empty file field falls through and submits an empty string.
					names.addElement(name);
					values.addElement(new File(v));
					continue;
				}
				add(names, values, name, v);
			} else if (e instanceof DSelectElement) {
				DSelectElement s = (DSelectElement)e;
				int sel = s.getSelectedIndex(), n = 0;
				// n counts options along the same walk getSelectedIndex uses, so a single select
				// submits only the option at that index, which can be a drop-down's default first
				// option.
				for (DOptionElement o = s.firstDOption(); o != null; o = s.nextDOption(o), n++)
					if (s.getMultiple() ? o.getSelected() : n == sel) add(names, values, name, o.getValue());
			} else if (e instanceof DTextAreaElement)
				add(names, values, name, ((DTextAreaElement)e).getValue());
		}
		String action = getAttribute("action");
		// A missing action resolves the empty string, which gives the base URL itself.
		String loc = doc.resolveURL(action == null ? "" : action).toExternalForm();
		int cut = loc.indexOf('#');
		// Any fragment is cut off before a query or body is attached.
		if (cut >= 0) loc = loc.substring(0, cut);
		String target = getAttribute("target");
		// A missing or empty target falls back to BASE's target, or "_self" when there is none.
		if (target == null || target.length() == 0) target = doc.getBaseTarget();
		try {
			String method = getAttribute("method");
			// Any method other than post, compared without case and including a missing method,
			// sends a GET.
			if (method == null || !method.equalsIgnoreCase("post")) {
				cut = loc.indexOf('?');
				// An existing query on the action is replaced, not merged: "/s?a=1" with the field
				// q=x becomes "/s?q=x".
				if (cut >= 0) loc = loc.substring(0, cut);
				doc.pilot.renderContent(loc + "?" + encode(names, values), null, target);
				return;
			}
			String type = "application/x-www-form-urlencoded";
			byte[] data;
			if ("multipart/form-data".equalsIgnoreCase(getAttribute("enctype"))) {
				// The boundary is ten dashes followed by the current time in milliseconds.
				String b = "----------" + System.currentTimeMillis();
				type = "multipart/form-data; boundary=" + b;
				data = multipart(names, values, b);
			} else
				data = encode(names, values).getBytes("US-ASCII");
			ContentLoader cl = new ContentLoader(null, loc, null);
			cl.setPostData(data, type);
			doc.pilot.renderContent(cl, target);
		} catch (IOException ex) {
		}
	}

	private static void add(Vector names, Vector values, String name, String value) {
		names.addElement(name);
		// A missing value becomes the empty string, so the values vector never holds null.
		values.addElement(value == null ? "" : value);
	}

	/** name=value&... in UTF-8; a file gives its path. */
	private static String encode(Vector names, Vector values) throws IOException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < names.size(); i++) {
			if (i > 0) sb.append('&');
			// A File's toString is its path, so in GET or in a url-encoded POST a file field sends
			// the path, not the file's contents.
			sb.append(URLEncoder.encode((String)names.elementAt(i), "UTF-8")).append('=')
				.append(URLEncoder.encode(values.elementAt(i).toString(), "UTF-8"));
		}
		return sb.toString();
	}

	private static byte[] multipart(Vector names, Vector values, String b) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < names.size(); i++) {
			Object v = values.elementAt(i);
			// Each part opens with "--" and the boundary, then its Content-Disposition header;
			// file parts add a filename and an octet-stream type.
			String head = "--" + b + "\r\nContent-Disposition: form-data; name=\"" + names.elementAt(i) + "\"";
			if (v instanceof File) {
				File f = (File)v;
				head += "; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream";
			}
			out.write((head + "\r\n\r\n").getBytes("UTF-8"));
			if (v instanceof File) {
				InputStream in = new FileInputStream((File)v);
				byte[] buf = new byte[4096];
				// Copies the file in 4096-byte chunks; read returns -1 at the end of the file,
				// which ends the loop.
				for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
				in.close();
			} else
				out.write(((String)v).getBytes("UTF-8"));
			// A CRLF ends each part's data before the next boundary line.
			out.write("\r\n".getBytes("US-ASCII"));
		}
		// The closing delimiter is the boundary with two more dashes after it.
		out.write(("--" + b + "--\r\n").getBytes("US-ASCII"));
		return out.toByteArray();
	}
}
