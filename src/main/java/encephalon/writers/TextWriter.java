package main.java.encephalon.writers;

/**
 * Builds a plain text response line by line; like HtmlWriter.writeln, the depth given changes the
 * indentation of the lines that follow.
 */
public class TextWriter {
	protected int indentationDepth = 0;
	protected StringBuilder stringBuilder = new StringBuilder();

	public void writeln(String text, int curDepth) {
		for (int i = 0; i < indentationDepth; i++) {
			stringBuilder.append("\t");
		}
		stringBuilder.append(text + "\r\n");
		// The change applies from the next line on: writeln("}", -1) still writes "}" at the
		// current indentation.
		indentationDepth += curDepth;
	}

	public String getString() {
		return stringBuilder.toString();
	}
}
