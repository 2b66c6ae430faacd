/*
 * Assembles a form submission as a query string of key=value pairs joined by &. buildRequest first
 * takes the public params list, then the HtmlView.items elements whose positions were recorded
 * with addParamIndex, reading each one's current value according to its type. Empty values are
 * left out and spaces become %20. The result is a three-slot array: a "1" marker, the URL, and for
 * non-GET methods the query as a separate body.
 */
package unnamed;

import java.util.Vector;

import com.quavovia.Roshan.UiGraphics;

final class HttpRequest
{

    HttpRequest(String method, String url)
    {
        paramIndices = new Vector(1);
        params = new Vector(1);
        this.method = method;
        this.url = url;
    }

    public final void addParamIndex(int index)
    {
        // Only the position is stored; the element at that position of HtmlView.items is looked up
        // when buildRequest runs.
        paramIndices.addElement(new Integer(index));
    }

    public final String[] buildRequest()
    {
        String result[] = new String[3];
        String query = "";
        // For example, params a=1, b="" and c="x y" give "a=1&c=x y", which becomes "a=1&c=x%20y"
        // after the space replacement.
        for(int i = 0; i < this.params.size(); i++)
        {
            StringPair p = (StringPair)this.params.elementAt(i);
            if(p.value != null && p.value.length() > 0)
            {
                if(query.length() != 0)
                    query += "&";
                query += p.key;
                query += "=";
                query += p.value;
            }
        }

        for(int i = 0; i < paramIndices.size(); i++)
        {
            int index = ((Integer)paramIndices.elementAt(i)).intValue();
            FormElement fe = (FormElement)HtmlView.items.elementAt(index);
            // Type 4 reads an input, 6 a select, 3 a checkbox, 8 a text area and 2 a button; any
            // other type adds nothing.
            int type = fe.type;
            if(type == 4)
            {
                LabeledEntry le = fe.input;
                if(le.value != null && le.value.length() > 0)
                {
                    if(query.length() != 0)
                        query += "&";
                    query += le.key;
                    query += "=";
                    query += le.value;
                }
            } else
            if(type == 6)
            {
                ScrollableList list = fe.select;
                // The value sent is the entry at the list's cursor, not its highlighted row.
                KeyValue kv = (KeyValue)list.entries.elementAt(list.cursor);
                if(kv.value != null && kv.value.length() > 0)
                {
                    if(query.length() != 0)
                        query += "&";
                    query += list.name;
                    query += "=";
                    query += kv.value;
                }
            } else
            if(type == 3)
            {
                NamedFlag flag = fe.checkbox;
                // An unchecked box adds no pair at all; a checked one sends its label with the
                // value on.
                if(flag.checked)
                {
                    if(query.length() != 0)
                        query += "&";
                    query += flag.label;
                    query += "=on";
                }
            } else
            if(type == 8)
            {
                NamedValue nv = fe.textArea;
                if(nv.value != null && nv.value.length() > 0)
                {
                    if(query.length() != 0)
                        query += "&";
                    query += nv.name;
                    query += "=";
                    query += nv.value;
                }
            } else
            if(type == 2)
            {
                TabHeader th = fe.button;
                if(th.key != null && th.key.length() > 0 && th.label != null && th.label.length() > 0)
                {
                    if(query.length() != 0)
                        query += "&";
                    query += th.key;
                    query += "=";
                    query += th.label;
                }
            }
        }

        // Only spaces are escaped; other characters in keys and values pass through as they are.
        query = UiGraphics.replaceAll(query, " ", "%20");
        result[0] = "1";
        // The comparison is case-sensitive. With no query, a GET url still ends in "?".
        if(method.equals("get"))
            result[1] = url + "?" + query;
        else
        {
            // result[2] is set only here, so for GET it stays null.
            result[1] = url;
            result[2] = query;
        }
        return result;
    }

    private String method;
    private String url;
    private Vector paramIndices;
    public Vector params;
}
