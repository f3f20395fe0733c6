package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * The implicit List the main screen shows for choices. Choosing an item fires List.SELECT_COMMAND,
 * which BrowserScreen.commandAction turns into selectCommand: the first command added, the
 * list's confirm command.
 */
public final class ChoiceList extends List {

    public final int choiceType = List.IMPLICIT;

    public Command selectCommand = null;

    public ChoiceList(String title) {
        super(title, List.IMPLICIT);
    }

    public void addCommand(Command command) {
        super.addCommand(command);
        if (this.selectCommand == null) {
            this.selectCommand = command;
        }
    }
}
