/*
 * Pretty-prints JSON text by adding line breaks and tab indents around brackets and commas,
 * keeping every other character as it is.
 */
package com.evrarel.fancytext.util;

/**
 * Json formatter
 *
 */
public class JsonFormatter {

    private static String indent(int number)
    {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < number; i++)
            result.append("\t");
        return result.toString();
    }

    /**
     * number is the current depth: { and [ break the line and go one level deeper; } and ] break,
     * step back and indent; commas break. Tabs go in before the first character after a break.
     * {"a":[1,2]} becomes six lines: {, \t"a":[, \t\t1,, \t\t2, \t], }.
     */
    public static String format(String jsonStr)
    {
        StringBuffer result = new StringBuffer();
        int number = 0;
        char key = 0;
        for(int i = 0; i< jsonStr.length(); i++)
        {
            key = jsonStr.charAt(i);

            // Depth is at least 1 here, so result is non-empty and charAt stays in range.
            if ((number > 0)
                    && ('\n' == result.charAt(result.length() - 1)))
            {
                result.append(indent(number));
            }

            switch (key)
            {
                case '[':
                    result.append(key + "\n");
                    number++;
                    break;

                case ']':
                    result.append("\n");
                    number--;
                    result.append(indent(number));
                    result.append(key);
                    break;

                case '{':
                    result.append(key + "\n");
                    number++;
                    break;

                case '}':
                    result.append("\n");
                    number--;
                    result.append(indent(number));
                    result.append(key);
                    break;

                case ',':
                    result.append(key + "\n");
                    break;

                default:
                    result.append(key);
                    break;
            }
        }

        return result.toString();
    }
}
