/*
 * Shows one document in AWT windows. main makes a StormBase, may switch its controls to Swing,
 * installs a callback that gives every top-level viewport its own Frame, then renders the first
 * argument. The callback's frames table ties each viewport to its Frame, so title messages and
 * disposal find the right window, and the program ends once no frame is left.
 */
import ice.storm.CallbackAdapter;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;

/**
 * The host's part, and no more: shows a page in a window.
 * Run: xvfb-run -a java -cp target/classes examples/Browse.java <file or URL> [swing]
 */
public class Browse {

	public static void main(String[] args) {
		final StormBase base = new StormBase();
		// A second argument of exactly "swing" selects the Swing toolkit; anything else keeps the
		// default.
		if (args.length > 1 && args[1].equals("swing"))
			base.setComponentToolkitName("swing");
		base.setViewportCallback(new CallbackAdapter() {
			Hashtable frames = new Hashtable();

			/** A Frame for each top-level viewport; closing it closes the viewport. */
			public Container createTopLevelContainer(final Viewport v) {
				Frame f = new Frame(v.getName());
				f.setSize(800, 600);
				f.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						base.closeViewport(v.getId());
					}
				});
				frames.put(v, f);
				f.setVisible(true);
				return f;
			}

			public void disposeTopLevelContainer(Viewport v) {
				Frame f = (Frame)frames.remove(v);
				if (f != null) f.dispose();
				// Exits after the last top-level frame has been disposed.
				if (frames.isEmpty()) System.exit(0);
			}

			public void processViewportMessage(Viewport v, String name, Object oldValue, Object newValue) {
				System.out.println(v.getId() + " " + name + " " + oldValue + " " + newValue);
				Frame f = (Frame)frames.get(v);
				if (f != null && name.equals("title")) f.setTitle(String.valueOf(newValue));
			}
		});
		String location = args[0];
		// A path that exists on disk becomes a file: URI; anything else is passed on as given, as
		// a URL.
		if (new File(location).exists()) location = new File(location).toURI().toString();
		base.renderContent(location, null, "main");
	}
}
