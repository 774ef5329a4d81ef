package main.java.encephalon.writers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

import main.java.encephalon.locale.LocaleBase;
import main.java.encephalon.server.EncephalonServer;

/**
 * Builds one HTML page by appending markup to a buffer, then splicing that buffer into the
 * classpath template at getString. Each *_Start raises the indentation depth and each *_End lowers
 * it, so they must be called in matching pairs.
 */
public class HtmlWriter {
	
	/**
	 * Shared by every instance and rebuilt by generateMenu. Pages created before generateMenu runs
	 * get whatever menu was there then, or none.
	 */
	protected static final StringBuilder loadedMenu;
	/**
	 * Tree of menu path segments. A leaf map holds the item's value as its key, mapped to null, so
	 * a node's children are its real segments plus that marker.
	 */
	protected static final HashMap<String, HashMap> menuMap;
	
	public final String KEYWORD_TITLE = "title";
	public final String KEYWORD_BODY = "body";
	public final String KEYWORD_SCRIPTS = "scripts";
	public final String TEMPLATE_TITLE_PLACEHOLDER = "${title}";
	public final String TEMPLATE_BODY_PLACEHOLDER = "${body}";
	public final String TEMPLATE_SCRIPTS_PLACEHOLDER = "${scripts}";
	protected StringBuilder loadedScript;
	protected int indentationDepth;
	protected final EncephalonServer es;
	
	protected StringBuilder stringBuilder;
	protected BufferedReader template;

	public HtmlWriter(int indentationDepth, EncephalonServer es) {
		loadedScript = new StringBuilder();
		this.es = es;
		this.indentationDepth = indentationDepth;
		stringBuilder = new StringBuilder(4096);
		try {
			// The template reader is opened once per writer and consumed and closed by getString, so
			// a second getString call on the same writer reads nothing more.
			InputStream stream = this.getClass().getClassLoader().getResourceAsStream("main/resource/template.htm");
	        template = new BufferedReader(new InputStreamReader(stream));
	        // The menu is written first, so every page body begins with the shared menu table.
	        table_Start();
		    text(loadedMenu.toString());
		    table_End();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	static {
		menuMap = new HashMap<String, HashMap>();
		loadedMenu = new StringBuilder();
	}
	
	public void writeln(String text, int curDepth) {
		indent(stringBuilder);
		stringBuilder.append(text + "<br/>");
		// Unlike the tag methods, depth changes after writing, by the caller-given amount. Passing
		// a nonzero value shifts the indentation of every later line.
		indentationDepth += curDepth;
	}
	
	/**
	 * Writes canvas tag for generating graphics.
	 * @param id  id of canvas (used in HTML: ...)
	 * @param width  width of canvas
	 * @param height  height of canvas
	 * @param curDepth  unused
	 */
	public void canvas(String id, int width, int height, int curDepth, int verticalOffset, int zPosition) {
		// Values are written unescaped, and top has no unit, so it is used as given.
		stringBuilder.append("<canvas id=\"" + id + "\" width=\"" + width + "\" height=\"" + height + "\" "
		+ "style=\"border:1pt solid #d3d3d3; position:relative; top:" + verticalOffset + "; z-index:" + zPosition + "\">"
		+ "Your browser does not support the HTML5 canvas tag.</canvas>\r\n");
	}
	/**
	 * Writes canvas tag for generating graphics.
	 * @param id  id of canvas (used in HTML: ...)
	 * @param width  width of canvas
	 * @param height  height of canvas
	 * @param curDepth  unused
	 */
	public void canvas(String id, int width, int height, int curDepth, int verticalOffset, int zPosition, String pointerEvent) {
		stringBuilder.append("<canvas id=\"" + id + "\" width=\"" + width + "\" height=\"" + height + "\" "
		+ "style=\"border:1pt solid #d3d3d3; position:relative; top:" + verticalOffset + "; z-index:" + zPosition + "; pointer-events:" + pointerEvent + "\">"
		+ "Your browser does not support the HTML5 canvas tag.</canvas>\r\n");
	}
	/**
	 * Writes canvas tag for generating graphics.
	 * @param id  id of canvas (used in HTML: ...)
	 * @param width  width of canvas
	 * @param height  height of canvas
	 * @param curDepth  unused
	 */
	public void canvas(String id, int width, int height, int curDepth) {
		canvas(id, width, height, curDepth, 0, 0);
	}
	
	public void script_Start() {
		indent(stringBuilder);
		stringBuilder.append("<script>\r\n");
		indentationDepth++;
	}
	
	public void script_Start(String language) {
		indent(stringBuilder);
		stringBuilder.append("<script type=\"" + language + "\">\r\n");
		indentationDepth++;
	}
	
	public void script_End() {
		// Depth drops before indenting, so the closing tag lines up with its opening tag.
		indentationDepth--;
		indent(stringBuilder);
		stringBuilder.append("</script>\r\n");
	}
	
	public void form_Start(String action, String method) {
		indent(stringBuilder);
		stringBuilder.append("<form action=\"" + action + "\" method=\"" + method + "\">\r\n");
		indentationDepth++;
	}
	
	public void form_End() {
		indentationDepth--;
		indent(stringBuilder);
		stringBuilder.append("</form>\r\n");
	}
	
	public void table_Start() {
		table_Start(null, null, null);
	}
	
	public void submit() {
		stringBuilder.append("<input type=\"submit\" value=\"submit\" />\r\n");
	}
	
	public void table_Start(String name, String id, String Class) {
		table_Start(name, id, Class, null, null);
	}
	/**
	 * Start new table.
	 * @param name  name of table (used in HTML: name=".." )
	 * @param id  id of table (used in HTML: id=".." )
	 */
	public void table_Start(String name, String id, String Class, Integer width, Integer height) {
		table_Start(name, id, Class, width, height, "visible");
	}
	/**
	 * Start new table.
	 * @param name  name of table (used in HTML: name=".." )
	 * @param id  id of table (used in HTML: id=".." )
	 * @param width  width of table
	 * @param height  height of table
	 * @param overflow (hidden | visible | auto | scroll | inherit)
	 */
	public void table_Start(String name, String id, String Class, Integer width, Integer height, String overflow) {
		// Null stays null so the attribute is left out; otherwise an Integer such as 300 becomes
		// "300".
		table_Start(name, id, Class, width == null ? null : String.valueOf(width),
				height == null ? null : String.valueOf(height), overflow);
	}
	/**
	 * Start new table.
	 * @param name  name of table (used in HTML: name=".." )
	 * @param id  id of table (used in HTML: id=".." )
	 * @param width  width of table
	 * @param height  height of table
	 * @param overflow (hidden | visible | auto | scroll | inherit)
	 */
	public void table_Start(String name, String id, String Class, String width, String height, String overflow) {
		// Every attribute is optional. A null argument leaves it out, so table_Start() writes a
		// bare <table> with no style.
		indent(stringBuilder);
		stringBuilder.append("<table");
		if (name != null) {
			stringBuilder.append(" name=\"" + name + "\"");
		}
		if (id != null) {
			stringBuilder.append(" id=\"" + id + "\"");
		}
		if (Class != null) {
			stringBuilder.append(" class=\"" + Class + "\"");
		}
		if (width != null) {
			stringBuilder.append(" width=\"" + width + "\"");
		}
		if (height != null) {
			stringBuilder.append(" height=\"" + height + "\"");
		}
		if (overflow != null) {
			stringBuilder.append(" style=\"overflow: " + overflow + "\"");
		}
		stringBuilder.append(">\r\n");
		indentationDepth++;
	}
	
	public void table_End() {
		indentationDepth--;
		indent(stringBuilder);
		stringBuilder.append("</table>\r\n");
	}
	
	public void text(String text) {
		stringBuilder.append(text);
	}
	
	public void tr_Start() {
		indent(stringBuilder);
		stringBuilder.append("<tr>\r\n");
		indentationDepth++;
	}
	
	public void tr_End() {
		indentationDepth--;
		indent(stringBuilder);
		stringBuilder.append("</tr>\r\n");
	}
	
	public void th(String text) {
		indent(stringBuilder);
		stringBuilder.append("<th>" + text + "</th>\r\n");
	}
	
	public void th(String text, String attributes) {
		indent(stringBuilder);
		stringBuilder.append("<th " + attributes + ">" + text + "</th>\r\n");
	}
	
	public void td_Start(int normalizerWidthThroughColspan) {
		indent(stringBuilder);
		// Zero or a negative value leaves out colspan.
		if(normalizerWidthThroughColspan > 0) {
			stringBuilder.append("<td colspan=\"" + normalizerWidthThroughColspan + "\">\r\n");
		} else {
			stringBuilder.append("<td>\r\n");			
		}
		indentationDepth++;
	}
	
	public void td_Start(int normalizerWidthThroughColspan, int width, int height) {
		indent(stringBuilder);
		if(normalizerWidthThroughColspan > 0) {
			stringBuilder.append("<td width=\"" + width + "\" height=\"" + height + "\" colspan=\"" + normalizerWidthThroughColspan + "\">\r\n");
		} else {
			stringBuilder.append("<td width=\"" + width + "\" height=\"" + height + "\">\r\n");			
		}
		indentationDepth++;
	}
	
	public void td_Start(String Class) {
		indent(stringBuilder);
		stringBuilder.append("<td class=\"" + Class + "\">\r\n");
		indentationDepth++;
	}
	
	public void td_Start() {
		td_Start(0);
	}
	
	public void td_End() {
		indentationDepth--;
		indent(stringBuilder);
		stringBuilder.append("</td>\r\n");
	}
	
	/**
	 * Adds a table cell containing the given html.
	 * @param html
	 */
	public void td(String html) {
		td(html, null, null, null, 0);
	}

	/**
	 * Adds a table cell containing the given html.
	 * @param html
	 * @param normalizerWidthThroughColspan
	 */	
	public void td(String html, int normalizerWidthThroughColspan) {
		td(html, null, null, null, normalizerWidthThroughColspan);
	}
	
	/**
	 * A single-line cell that does not change the depth, so it needs no td_End.
	 */
	public void td (String html, String name, String Class, String style, int normalizerWidthThroughColspan) {
		indent(stringBuilder);
		stringBuilder.append("<td");
		if(name != null) {
			stringBuilder.append(" name=\"" + name +"\"");
		}
		if(Class != null) {
			stringBuilder.append(" class=\"" + Class + "\"");
		}
		if(style != null) {
			stringBuilder.append(" style=\"" + style + "\"");
		}
		if(normalizerWidthThroughColspan > 0) {
			stringBuilder.append(" colspan=\"" + normalizerWidthThroughColspan + "\"");
		}
		stringBuilder.append(">"+ html + "</td>\r\n");
	}
	
	public void textArea(String name) {
		stringBuilder.append("<textarea name=\"" + name + "\"></textarea>\r\n");
	}
	
	public void tHead_Start() {
		// Unlike tr and table, these sections raise the depth before writing the opening tag and
		// lower it before the closing one. So the contents sit at the same depth as the tags.
		indentationDepth++;
		indent(stringBuilder);
		stringBuilder.append("<thead>\r\n");
	}
	
	public void tHead_End() {
		indentationDepth--;
		indent(stringBuilder);
		stringBuilder.append("</thead>\r\n");
	}
	
	public void tBody_Start() {
		indentationDepth++;
		indent(stringBuilder);
		stringBuilder.append("<tbody>\r\n");
	}
	
	public void tBody_End() {
		indentationDepth--;
		indent(stringBuilder);
		stringBuilder.append("</tbody>\r\n");
	}
	
	public void tFoot_Start() {
		indentationDepth++;
		indent(stringBuilder);
		stringBuilder.append("<tfoot>\r\n");
	}
	
	public void tFoot_End() {
		indentationDepth--;
		indent(stringBuilder);
		stringBuilder.append("</tfoot>\r\n");
	}
	
	public void div_Start(String style) {
		// The depth rises before indenting, so the opening tag is indented one level deeper than
		// its surroundings.
		indentationDepth++;
		indent(stringBuilder);
		stringBuilder.append("<div");
		if (style != null) {
			stringBuilder.append(" style=\"" + style + "\"");
		}
		stringBuilder.append(">\r\n");
	}
	
	public void div_End() {
		indentationDepth--;
		indent(stringBuilder);
		stringBuilder.append("</div>\r\n");
	}
	
	public void h1(String text) {
		stringBuilder.append("<h1>" + text + "</h1>");
	}
	
	public String getString() throws Exception {
		return getString(es.getLocale("en-us"));
	}
	
	public String getString(String locale) throws Exception {
		LocaleBase localeClass = es.getLocale(locale);
		return getString(localeClass);
	}
	
	/**
	 * Only lines that equal a placeholder exactly are replaced. A placeholder with other text on
	 * its line is copied through unchanged.
	 */
	public String getString(LocaleBase locale) {
		String s;
		StringBuilder sb = new StringBuilder();
		
		try {
			// An IO error stops the copy and is only printed, so the result may be a partial page.
			while ((s = template.readLine()) != null) {				
				switch (s) {
				case TEMPLATE_TITLE_PLACEHOLDER:
					sb.append(locale.SERVER_TITLE + "\r\n");
					break;
				case TEMPLATE_BODY_PLACEHOLDER:
					sb.append(stringBuilder + "\r\n");
					break;
				case TEMPLATE_SCRIPTS_PLACEHOLDER:
					sb.append(loadedScript + "\r\n");
					break;
				default:
					sb.append(s + "\r\n");
				}
			}
			template.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
				
		return sb.toString();
	}

	
	private void indent(StringBuilder sb) {
		for (int i = 0; i < indentationDepth; i++) {
			// Writes to the instance buffer and ignores the sb argument.
			stringBuilder.append("\t");
		}
	}
	
	/**
	 * Each key is a "/"-separated path, and its value is stored as a leaf under the last segment.
	 * For example "A/B" -> "/x" gives menuMap {A:{B:{"/x":null}}}. Entries accumulate across calls
	 * because menuMap is never cleared, while the HTML is rebuilt from scratch.
	 */
	public static void generateMenu(SortedMap<String, String> menu) {
		for (String itemset : menu.keySet()) {
			String[] stringset = itemset.split("/");
			HashMap<String, HashMap> currentMap = menuMap;
			for (String itm : stringset) {
				// Segments already present are reused, so paths sharing a prefix merge into one
				// branch.
				if (!currentMap.containsKey(itm)) {
					currentMap.put(itm, new HashMap());
				}
				currentMap = currentMap.get(itm);
			}
			
			currentMap.put(menu.get(itemset), null);
			
		}
		
		loadedMenu.setLength(0);
		finalizeMenu(menuMap, "root", 0);
	}
	
	private static void finalizeMenu(HashMap<String, HashMap> map, String name, int depth) {
		
		Iterator<Map.Entry<String, HashMap>> iter = map.entrySet().iterator();
		// Element ids come from the segment name and depth only. Two submenus with the same name
		// at the same depth share an id.
		String menuItemName = "menu_" + name + "_"+depth;
		
		// The top level is a visible one-row bar. Deeper levels are hidden, absolutely positioned
		// popups that hover on the parent cell shows.
		if(depth == 0) {
			loadedMenu.append("<table class=\"menu\" height=\"20px\" style=\"overflow: hidden\">");
		} else {
			loadedMenu.append("<table class=\"menu\" id=\"" + menuItemName + "\" onmouseout=\"document.getElementById('" + menuItemName
			                  +"').style.visibility = 'hidden'\"" +
		                      " style=\"visibility: hidden; position: absolute; margin-left: 30pt; background-color: #FFFFFF; overflow: hidden; z-index: 100\">");
		}
		
		while (iter.hasNext()) {
			Map.Entry<String, HashMap> entry = iter.next();
			// Null values are the leaf markers. They produce no cell themselves and are only read
			// by the parent as its link.
			if (entry.getValue() != null) {
				if (depth > 0) {
					loadedMenu.append("<tr>");
				}
				int d = depth+1;
				String subMenuName = "menu_" + entry.getKey() + "_" + d;
				loadedMenu.append("<td class=\"menuStyle\" style=\"min-width: 75pt\" onmouseover=\"document.getElementById('"+ subMenuName + "').style.visibility = 'visible'\""
				                  + " onmouseout=\"document.getElementById('"+ subMenuName + "').style.visibility = 'hidden'\">");
				HashMap<String, HashMap> children = entry.getValue();
				// The node's own leaf marker, the key that begins with "/", becomes the link; a node
				// without one has no link.
				String url = children.keySet().stream().filter(k -> k.indexOf("/") == 0).findFirst().orElse("");
				if (url.indexOf("/") == 0) 
				{
					loadedMenu.append("<a href=\"" + url + "\">" + entry.getKey() + "</a>");
				}
				else 
				{
					loadedMenu.append(entry.getKey());
				}
				
				// More than one key means this node has children beyond its own leaf marker, so an
				// arrow shows that a submenu follows.
				if (entry.getValue().entrySet().size() > 1) {
					loadedMenu.append("&nbsp;&nbsp;&gt;");
				}
				// Always recurses, which writes a popup table even for a leaf with no children.
				// Its hidden id matches the subMenuName used in the hover handlers above.
				finalizeMenu(entry.getValue(), entry.getKey(), d);
				loadedMenu.append("</td>");
				if (depth > 0) {
					loadedMenu.append("</tr>");
				}
			}
		}
		loadedMenu.append("</table>");
	}
}
