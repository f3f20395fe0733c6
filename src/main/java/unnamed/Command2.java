package unnamed;

import javax.microedition.lcdui.Command;

/** A MIDP Command carrying the code the screens switch on (-1 for plain soft keys). */
public final class Command2 extends Command {

    public final int code;

    public Command2(String label, short code) {
        super(label, Command.SCREEN, 1);
        this.code = code;
    }

    public Command2(String label, short code, int type, int priority) {
        super(label, type, priority);
        this.code = code;
    }
}
