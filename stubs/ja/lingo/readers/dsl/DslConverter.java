// Replacement for the outside DSL reader, which can't be had here: a small converter of DSL
// dictionary markup to HTML. "~" becomes the headword; [b], [i], [u], [c] or [c colour] and
// [ref] become HTML, [mN] N em spaces of indent and a new line a line break. Other tags are left
// in place for the caller.
package ja.lingo.readers.dsl;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DslConverter {

    private static final Pattern INDENT = Pattern.compile("\\[m(\\d)\\]");

    public DslConverter(Context context) {
    }

    public String convertBody(String title, String body) {
        String html = body.replace("~", title)
                .replaceAll("\\[(/?[biu])\\]", "<$1>")
                .replace("[c]", "<font color='green'>")
                .replaceAll("\\[c ([^\\]]+)\\]", "<font color='$1'>")
                .replace("[/c]", "</font>")
                .replaceAll("\\[ref\\](.*?)\\[/ref\\]", "<a href='$1'>$1</a>");
        Matcher indent = INDENT.matcher(html);
        StringBuffer result = new StringBuffer();
        while (indent.find()) {
            int count = Integer.parseInt(indent.group(1));
            indent.appendReplacement(result, new String(new char[count]).replace('\0', '\u2003'));
        }
        indent.appendTail(result);
        return result.toString().replace("\n", "<br>");
    }
}
