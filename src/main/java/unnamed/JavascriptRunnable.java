/*
 * Evaluates a script in the owner's web view, discarding any result because no callback is passed.
 */
package unnamed;

/**
 * Runnable class to execute javascript code
 */
public final class JavascriptRunnable implements Runnable {
	public final int type;
	public final ScriptHost owner;
	public final String script;

	public JavascriptRunnable(ScriptHost owner, String script, int type) {
		this.type = type;
		this.owner = owner;
		this.script = script;
	}

	@Override
	public final void run() {
		// Both branches make the same call, so type does not change what run does; WebView
		// requires this call on its UI thread.
		switch (type) {
			case 0:
				owner.container.webView.evaluateJavascript(script, null);
				return;
			default:
				owner.container.webView.evaluateJavascript(script, null);
				return;
		}
	}
}
