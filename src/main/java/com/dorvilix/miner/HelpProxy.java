/*
 * Runs as the helper JVM that hosts the help viewer: the constructor builds a HelpActor for the
 * iminer.hs help set, then readingInput takes one command per input line and forwards it to that
 * actor. A StreamTokenizer splits each line into at most three tokens, where text wrapped in '&'
 * is one token. The token count and the first word choose the HelpActor call. End of input or the
 * word exitJh ends the process, and a failure while starting or reading shows an error dialog and
 * exits with status 1.
 */
package com.dorvilix.miner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.net.MalformedURLException;

import javax.help.HelpSetException;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class HelpProxy {
    static final String helpsetName = "iminer.hs";
    static HelpActor jhmanager;
    static boolean jhmanagerActive = false;
    static {
        // A failure here is swallowed, so the viewer keeps the default look and feel.
        try {
            String lafClassName = UIManager
                    .getCrossPlatformLookAndFeelClassName();
            UIManager.setLookAndFeel(lafClassName);
        } catch (Exception ex) {
        }
        String os = (System.getProperty("os.name", "unknown")).toLowerCase();
        if (os.indexOf("windows") < 0 && !os.startsWith("mac")) {
            // unix-like machines
        }
    }

    private BufferedReader input;
    private PrintWriter output;
    private StreamTokenizer tokenizer;
    static Thread xSelect = null;
    private static final String errMsg = "Help System Startup Failed\n\nCheck that your iminer.hs help set has been installed.";
    /**
	 * Constructor reading commands from standard input
	 */
    public HelpProxy() throws HelpSetException, MalformedURLException {
        // Commands arrive on standard input, which is the pipe the launching process writes to.
        this(new BufferedReader(new InputStreamReader(System.in)),
                new PrintWriter(System.out));
    }
    /**
	 * Constructor reading commands from the given reader
	 */
    public HelpProxy(Reader in, Writer out) throws HelpSetException,
            MalformedURLException {
        if (!(in instanceof BufferedReader)) {
            input = new BufferedReader(in);
        } else
            input = (BufferedReader) in;

        if (!(out instanceof PrintWriter)) {
            output = new PrintWriter(out);
        } else
            output = (PrintWriter) out;

        tokenizer = new StreamTokenizer(input);
        // End of line comes back as its own token, so each line is one command. '&' acts as a
        // quote character, so "&a b&" gives the single token "a b", and StreamTokenizer decodes
        // backslash escapes inside it.
        tokenizer.eolIsSignificant(true);
        tokenizer.quoteChar('&');

        // The help set is loaded before any command is read, so a failure surfaces from the
        // constructor and main reports it.
        createJhelp();
    }

    /**
	 * read and parse & execute command
	 */
    public void readingInput() throws HelpSetException, InterruptedException,
            IOException {
        int i = 0;
        boolean finished = false;
        String[] buffer = new String[3];
        int toknum = 0;
        while (!finished) {
            // Cleared on every line so that a short line leaves no tokens from the previous one.
            for (i = 0; i < buffer.length; i++) {
                buffer[i] = "";
            }
            toknum = 0;
            int tokflag;
            // Tokens past the third are read but dropped, so the whole line is still consumed.
            while ((tokflag = tokenizer.nextToken()) != StreamTokenizer.TT_EOL) {
                switch (tokflag) {
                // End of input, as when the launching process closes the pipe, ends this JVM with
                // status 0.
                case StreamTokenizer.TT_EOF:
                    System.exit(0);
                    break;
                case StreamTokenizer.TT_WORD:
                    if (tokenizer.sval.equals("exitJh")) {
                        System.exit(0);
                    } else {
                        if (toknum < buffer.length) {
                            buffer[toknum] = tokenizer.sval;
                            toknum++;
                        }
                    }
                    break;
                // sval holds the quoted text without the '&' marks; "&&" stores an empty string
                // but still counts as a token.
                case '&':
                    if (toknum < buffer.length) {
                        buffer[toknum] = tokenizer.sval;
                        toknum++;
                    }
                    break;
                case StreamTokenizer.TT_NUMBER:
                    if (toknum < buffer.length) {
                        // Numbers are parsed as doubles and the cast keeps only the integer part,
                        // so 2.7 is stored as "2".
                        buffer[toknum] = String.valueOf((int) (tokenizer.nval));
                        toknum++;
                    }
                    break;
                // Any other token, such as an ordinary character or text in another quote
                // character, is reported and not stored.
                default:
                    System.out.print("Unknown command" + buffer[0] + " "
                            + buffer[1] + " " + buffer[2] + "\n");
                    break;
                }
                // Each token adds a 200 ms pause, so a three-token command waits at least 600 ms
                // before it is dispatched.
                Thread.sleep(200);
            }
            processing(toknum, buffer);
        }
    }
    /**
	 * execute command
	 */
    public void processing(int toknum, String[] buffer) throws HelpSetException,
            MalformedURLException {
        // The number of tokens selects the command; an unknown first word or count is ignored
        // without reply. Example: "addHelpset &p& &n&" gives three tokens and calls addHelpSet(p,
        // n), while an empty line gives 0 and does nothing.
        switch (toknum) {
        case 1:
            if (buffer[0].equals("openJhelp")) {
                jhmanager.openJhelp();
            } else if (buffer[0].equals("closeJhelp")) {
                jhmanager.closeJhelp();
            }
            break;
        case 2:
            if (buffer[0].equals("displayJhelp")) {
                jhmanager.displayJhelp(buffer[1]);
            } else if (buffer[0].equals("openJhelp")) {
                jhmanager.openJhelp(buffer[1]);
            } else if (buffer[0].equals("removeHelpset")) {
                jhmanager.removeHelpSet(buffer[1]);
            }
            break;
        case 3:
            if (buffer[0].equals("addHelpset")) {
                jhmanager.addHelpSet(buffer[1], buffer[2]);
            }
            break;
        default:
            break;
        }
    }

    public void createJhelp() throws HelpSetException, MalformedURLException {
        //create HelpActor
        String hostname = System.getProperty("splus.server.host");
        String helplink = System.getProperty("splus.server.helplink");
        // Host and helplink come from -D properties on the launch command line; either is null
        // when it was not given.
        jhmanager = new HelpActor(hostname, helplink);

        // now create jhelp
        jhmanager.createJhelp(helpsetName);
    }

    /**
	 * entry point of the helper process
	 */
    public static void main(String[] args) {
        try {
            HelpProxy butler = new HelpProxy();
            butler.readingInput();
        } catch (Exception e) {
            // Any exception from startup or the read loop ends up here; the dialog title is read
            // from the application's text resources.
            AcceleratorOptionPane
                    .showOKDialog(
                            null,
                            errMsg,
                            MinerApp
            .getText("HelpProxy_msg_helpError"),
                            JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }
}
