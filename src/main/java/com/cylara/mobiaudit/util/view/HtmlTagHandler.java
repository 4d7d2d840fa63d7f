package com.cylara.mobiaudit.util.view;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Tags that Html.fromHtml leaves out: block tags end their line, table cells are spaced apart.
 */
public class HtmlTagHandler implements Html.TagHandler {

	private static final String BLOCK_TAGS = ",tr,hr,dt,dd,center,pre,table,";

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		String name = "," + tag.toLowerCase() + ",";
		if (opening) {
			return;
		}
		if (BLOCK_TAGS.contains(name)) {
			if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
				output.append('\n');
			}
		} else if (name.equals(",td,") || name.equals(",th,")) {
			output.append(' ');
		}
	}
}
