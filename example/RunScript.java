import java.io.File;

import org.apache.commons.jelly.JellyContext;
import org.apache.commons.jelly.XMLOutput;

import com.elmerel.jelly.JellyInvoker;

/**
 * Runs a Jelly script file with JellyInvoker and writes its output to System.out.
 * Usage: RunScript SCRIPT [name=value ...]; each name=value becomes a variable.
 */
public class RunScript {

    public static void main(String[] args) throws Exception {
        JellyContext context = new JellyContext();
        // Index 0 is the script path, so variables start at index 1.
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // An argument without '=' makes indexOf return -1, and substring then throws.
            context.setVariable(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        XMLOutput output = XMLOutput.createXMLOutput(System.out);
        new JellyInvoker().processScript(new File(args[0]).toURI().toURL(), output, context);
        output.flush();
        System.out.println();
    }
}
