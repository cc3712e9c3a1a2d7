// Stand-in for a Vertica server (not the product): splitting and classifying the SQL text the driver sends.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** SQL text helpers: statement splitting, leading keywords, command tags, Vertica type names. */
final class Sql
{
    static final Pattern AUTOCOMMIT = Pattern.compile("(?is)set\\s+session\\s+autocommit\\s+to\\s+(on|off)");
    static final Pattern LOCALE = Pattern.compile("(?is)set\\s+locale\\s+to\\s+.*");
    static final Pattern SET_LABEL = Pattern.compile("(?is)select\\s+set_client_label\\s*\\(\\s*'((?:[^']|'')*)'\\s*\\)");
    static final Pattern GET_LABEL = Pattern.compile("(?is)select\\s+get_client_label\\s*\\(\\s*\\)");
    static final Pattern SHOW = Pattern.compile("(?is)show\\s+(\\w+)");
    static final Pattern TIMEZONE = Pattern.compile("(?is)set\\s+timezone\\b.*");
    private static final Pattern END_TXN = Pattern.compile("(?is)commit|rollback");
    private static final Pattern BINARY = Pattern.compile("(?i)\\b(var)?binary\\b(\\s*\\(\\s*\\d+\\s*\\))?");
    private static final Pattern LONG_VARCHAR = Pattern.compile("(?i)\\blong\\s+varchar\\b");
    private static final Set<String> DML = Set.of("INSERT", "UPDATE", "DELETE");
    private static final Set<String> NO_TXN = Set.of("SET", "SHOW", "COMMIT", "ROLLBACK");

    private Sql()
    {
    }

    /** The statements of a query string, split at semicolons outside quotes and comments; empty ones dropped. */
    static List<String> split(String sql)
    {
        List<String> out = new ArrayList<>();
        int start = 0;
        boolean content = false;
        int i = 0;
        int n = sql.length();
        while (i < n)
        {
            char c = sql.charAt(i);
            int end = skip(sql, i);
            if (end > i)
            {
                content |= sql.charAt(i) != '-' && sql.charAt(i) != '/';
                i = end;
            }
            else if (c == ';')
            {
                if (content)
                {
                    out.add(sql.substring(start, i).trim());
                }
                start = ++i;
                content = false;
            }
            else
            {
                content |= !Character.isWhitespace(c);
                i++;
            }
        }
        if (content)
        {
            out.add(sql.substring(start).trim());
        }
        return out;
    }

    /** End of the quoted string, quoted name or comment starting at i; i if none does. */
    private static int skip(String s, int i)
    {
        char c = s.charAt(i);
        int n = s.length();
        if (c == '\'' || c == '"')
        {
            boolean backslash = c == '\'' && i > 0 && Character.toUpperCase(s.charAt(i - 1)) == 'E';
            for (int j = i + 1; j < n; j++)
            {
                char d = s.charAt(j);
                if (backslash && d == '\\')
                {
                    j++;
                }
                else if (d == c)
                {
                    if (j + 1 < n && s.charAt(j + 1) == c)
                    {
                        j++;
                    }
                    else
                    {
                        return j + 1;
                    }
                }
            }
            return n;
        }
        if (c == '-' && s.startsWith("--", i))
        {
            int e = s.indexOf('\n', i);
            return e < 0 ? n : e + 1;
        }
        if (c == '/' && s.startsWith("/*", i))
        {
            int e = s.indexOf("*/", i + 2);
            return e < 0 ? n : e + 2;
        }
        return i;
    }

    /** The statement without leading whitespace and comments, and without a trailing semicolon. */
    static String body(String s)
    {
        int i = 0;
        while (i < s.length())
        {
            if (Character.isWhitespace(s.charAt(i)))
            {
                i++;
            }
            else if (s.startsWith("--", i) || s.startsWith("/*", i))
            {
                i = skip(s, i);
            }
            else
            {
                break;
            }
        }
        String b = s.substring(i).trim();
        return b.endsWith(";") ? b.substring(0, b.length() - 1).trim() : b;
    }

    /** The first word of the statement, upper case; also its CommandComplete tag (the driver reads no tags). */
    static String first(String s)
    {
        return body(s).replaceFirst("^\\(+", "").toUpperCase(Locale.ROOT).split("[\\s(;]+", 2)[0];
    }

    static boolean isDml(String s)
    {
        return DML.contains(first(s));
    }

    /** True if the statement does not open a transaction when autocommit is off. */
    static boolean noTxn(String s)
    {
        return NO_TXN.contains(first(s));
    }

    /** True for a plain COMMIT / ROLLBACK (not ROLLBACK TO). */
    static boolean endsTxn(String s)
    {
        return END_TXN.matcher(body(s)).matches();
    }

    /** Vertica type names PostgreSQL lacks, in CREATE / ALTER statements. */
    static String types(String s)
    {
        String f = first(s);
        if (!f.equals("CREATE") && !f.equals("ALTER"))
        {
            return s;
        }
        return LONG_VARCHAR.matcher(BINARY.matcher(s).replaceAll("bytea")).replaceAll("varchar");
    }
}
