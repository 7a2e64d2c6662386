/*
 * Builds a Console from the command-line arguments through ConsoleFactory and runs it, which
 * executes every registered action in turn with the stored argument list.
 */
package gg;

import com.pelvofen.atg.testutil.ConsoleFactory;
import com.pelvofen.atg.testutil.ConsoleFactory.ConsoleAction;
import com.pelvofen.atg.util.Convert;

import java.util.ArrayList;
import java.util.List;

import org.kohsuke.args4j.CmdLineException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Console {
    private static final Logger logger = LoggerFactory.getLogger(Console.class);

    /**
     * Actions run in the order they were added, and one added twice runs twice.
     */
    private List<ConsoleAction> actionList = new ArrayList<>();

    private List<String> arguments = new ArrayList<>();


    public void addAction(ConsoleAction action) {
        this.actionList.add(action);
    }

    public List<ConsoleAction> getActionList() {
        return this.actionList;
    }

    public int getActionCount() {
        return actionList.size();
    }

    public void setArgs(List<String> arguments) {
        this.arguments = arguments;
    }

    /**
     * Each action receives its own array built from the list given to setArgs, or an empty array
     * if setArgs was never called.
     */
    public void run(String[] args) {
        for (ConsoleAction action : this.actionList) {
            action.execute(arguments.toArray(new String[0]));
        }
    }

    public static void main(String[] args) throws CmdLineException {
        logger.debug("Running 'Console.main' with args: " + Convert.arrayToString(args));

        ConsoleFactory consoleFact = new ConsoleFactory(args);

        Console c = consoleFact.getConsole();
        c.run(args);
    }
}
