/*
 * Picks a command processor from the first argument, strips that argument, and passes the rest to
 * the processor's run method.
 */
package com.obdelio.xml.xmltool;

/**
 * The main xmltool class.
 * Not thread safe.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        Processor processor = null;

        if (args.length > 0) {
            String command = args[0];

            if ("validate".equals(command)) {
                processor = new Validate();
            } else if ("indent".equals(command)) {
                processor = new Indent();
            } else if ("schemadoc".equals(command)) {
                processor = new SchemaDoc();
            } else if ("schematron".equals(command)) {
                processor = new Schematron();
            }
        }

        // A missing or unrecognised command prints the top-level usage and exits with status 1, so
        // an empty args array never reaches the copy below.
        if (processor == null) {
            System.err.println("usage: xmltool" +
                               " validate|indent|schemadoc|schematron" +
                               " ?options? arguments");
            System.exit(1);
        }

        // For example, 'indent -o out a.xml' yields {-o, out, a.xml}.
        String[] commandArgs = new String[args.length - 1];
        System.arraycopy(args, 1, commandArgs, 0, commandArgs.length);

        processor.run(commandArgs);
    }
}
