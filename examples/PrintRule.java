import java.io.PrintStream;

import cn.com.xy.sms.sdk.Iservice.ParseEmail01003005;

/**
 * Prints the email-parsing rule to standard output as UTF-8, whatever the locale.
 */
public class PrintRule {
    /**
     * Writes the text of {@link ParseEmail01003005#getRecerJson()} and a line break.
     */
    public static void main(String[] args) throws Exception {
        // Autoflush pushes each println out immediately; UTF-8 keeps the Chinese keywords intact.
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        out.println(ParseEmail01003005.getRecerJson());
    }
}
