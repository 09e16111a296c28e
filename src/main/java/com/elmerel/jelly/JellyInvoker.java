package com.elmerel.jelly;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.collections.LRUMap;
import org.apache.commons.jelly.Jelly;
import org.apache.commons.jelly.JellyContext;
import org.apache.commons.jelly.JellyException;
import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.Script;
import org.apache.commons.jelly.XMLOutput;
import org.xml.sax.ContentHandler;

/**
 * Helper class used for invoking jelly scripts.  A JellyInvoker
 * object wraps up the complexity of invoking and caching compiled
 * jelly scripts as well as dealing with interaction with an existing
 * jelly context and output stream.
 */
public class JellyInvoker {

    /**
     * Explicitly set the default namespace as requested.
     */
    public void setDefaultNamespaceURI(String namespace) {
        _namespace = namespace;
    }

    /**
     * Invoke a jelly script with the given jelly context.  The URL must be the
     * full URL to the jelly script to invoke.  The context should have any tags
     * already defined in it or null if no tags need to be defined.
     */
    public void processScript(URL scriptURL, JellyContext variables)
        throws JellyException {
        // The dummy output discards any XML the script writes.
        processScript(scriptURL,XMLOutput.createDummyXMLOutput(),variables);
    }
    
    /**
     * Invoke a jelly script with the given jelly context, within the given
     * output stream.  The URL must be the full URL to the jelly script to
     * invoke.  The context should have any tags already defined in it or null
     * if no tags need to be defined.
     * @exception JellyException if an error occurs running Jelly
     * @exception JellyTagException if an error occurs running a Jelly tag
     */
    public void processScript(URL scriptURL, ContentHandler handler, JellyContext variables)
        throws JellyException {
        processScript(scriptURL,new XMLOutput(handler),variables);
    }

    /**
     * Invoke a jelly script with the given jelly context, within the given
     * output stream.  The URL must be the full URL to the jelly script to
     * invoke.  The context should have any tags already defined in it or null
     * if no tags need to be defined.
     * @exception JellyException if an error occurs running Jelly
     * @exception JellyTagException if an error occurs running a Jelly tag
     */
    public void processScript(URL scriptURL, XMLOutput output, JellyContext variables)
        throws JellyException {

        // A null context is replaced by an empty one.
        if (variables == null) { variables = new JellyContext(); }

        try {

            // set appropriate url
            String url = scriptURL.toExternalForm();
            // The base URL is everything up to and including the last slash, e.g.
            // "file:/a/b/s.jelly" gives "file:/a/b/". Setting it lets relative references in the
            // script resolve against the script's directory.
            int lastSlash = url.lastIndexOf( "/" );
            URL baseurl = new URL( url.substring( 0, lastSlash + 1 ) );
            variables.setCurrentURL( baseurl );

            Script script = getScriptForURL(scriptURL);

            RunnableScriptProcessor processor = new RunnableScriptProcessor(script,variables,output);
            // Compiling and running each happen on a new thread that is joined before continuing,
            // so the call stays synchronous. The runnable stores any failure, and it is rethrown
            // here on the calling thread because run cannot throw checked exceptions.
            joinThread(processor);
            processor.throwExceptionIfAny();

        } catch (JellyException e) {
            // Rethrown as is so it is not wrapped twice. Anything else, such as a malformed base
            // URL or an interrupted join, is wrapped in a JellyException.
            throw e;
        } catch (Exception e) {
            throw new JellyException(e);
        }
    }

    /**
     * Compile a jelly script, returning the compiled script instance.
     */
    protected Script getScriptForURL(URL scriptURL) throws Exception {
        // Compiled scripts are cached by URL. The map holds at most 100 and drops the least
        // recently used.
        Script script = (Script) _cache.get(scriptURL);
        if (null == script) {
            RunnableScriptCompiler compiler = new RunnableScriptCompiler(_namespace,scriptURL);
            joinThread(compiler);
            compiler.throwExceptionIfAny();
            script = compiler.getScript(); 
            // Reached only after a successful compile, so a failing script is compiled again on
            // every call.
            _cache.put(scriptURL,script);
        }
        return script;
    
    }

    /**
     * Resolves the script relative to the package of klass unless it starts with a slash. A
     * missing script is reported as an IOException instead of null.
     */
    public static URL getClasspathURL(Class klass, String script)
        throws IOException {
        // look the script up relative to the given class
        URL url = klass.getResource(script);
        if (url == null) {
            throw new IOException("Could not find Jelly script: "+script+
                                  " in package of class: "+
                                  klass.getName());
        }
        return url;
    }

    /**
     * Run the given operation in a new Thread and wait for it to finish.
     */
    private void joinThread(Runnable runnable)
        throws InterruptedException {
        Thread t = new Thread(runnable);
        t.start();
        // After join, the runnable's writes to its fields are visible to this thread.
        t.join();
    }

    //
    // utility classes
    //

    static class RunnableScriptCompiler implements Runnable {

        public RunnableScriptCompiler(String namespace, URL scriptURL) {
            _namespace = namespace;
            _scriptURL = scriptURL;
        }

        public Script getScript() {
            return _script;
        }

        public void throwExceptionIfAny() throws JellyException {
            if (null != _exception) {
                throw _exception;
            }
        }

        //
        // Runnable interface
        //

        public void run() {
            Jelly jelly = new Jelly();
            jelly.setUrl(_scriptURL);
            // With no namespace set, Jelly's own default applies.
            if (_namespace != null) {
                jelly.setDefaultNamespaceURI(_namespace);
            }
            try {
                _script = jelly.compileScript();
            } catch (JellyException e) {
                _exception = e;
            } catch (RuntimeException e) {
                // Runtime failures are wrapped so that callers only ever see JellyException.
                _exception = new JellyException(e);
            }
        }

        //
        // attributes
        //

        private URL _scriptURL;
        private String _namespace;
        private Script _script;
        private JellyException _exception;
    }

    static class RunnableScriptProcessor implements Runnable {

        public RunnableScriptProcessor(Script script, JellyContext variables, XMLOutput output) {
            _script = script;
            _variables = variables;
            _output = output;
        }

        public void throwExceptionIfAny() throws JellyException {
            if (null != _exception) {
                throw _exception;
            }
        }

        //
        // Runnable interface
        //

        public void run() {
            try {
                _script.run(_variables,_output);
            } catch (JellyTagException e) {
                _exception = e;
            } catch (RuntimeException e) {
                // Runtime failures are wrapped as JellyTagException, which is itself a
                // JellyException.
                _exception = new JellyTagException(e);
            }
        }

        //
        // attributes
        //

        private XMLOutput _output;
        private JellyContext _variables;
        private Script _script;
        private JellyException _exception;
    }

    //
    // attributes
    //

    private LRUMap _cache = new LRUMap(100); 

    /**
     * The defaultNamespaceURI to use for scripts instantiated via
     * this invoker.
     * @see org.apache.commons.jelly.Jelly.setDefaultNamespaceURI()
     */
    private String _namespace = null;
}
