/*
 * Shows a system text box as soon as it is constructed, titled with QuizCanvas.langStrings[41] and
 * limited to 60 characters of any kind. When one of its two commands fires, it stores the trimmed
 * text for OK, tells the owner the result, and returns the display to the game canvas.
 */
package app.quiz;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import z.playw.template.Mid;

/**
 * Full-screen MIDP text entry ({@code TextBox}) that reports OK or Cancel to
 * its owner and then switches the display back to the game canvas.
 */
public final class TextInputScreen implements CommandListener {

    private String okLabel = "OK";
    private String cancelLabel = "Cancel";
    private QuizCanvas owner;

    private Command okCommand;
    private Command cancelCommand;
    private TextBox textBox;

    private String title = "title";
    public String text = "default content";

    public TextInputScreen(Display display, QuizCanvas owner,
                           String defaultContent) {
        this.owner = owner;
        title = QuizCanvas.langStrings[41];
        text = defaultContent;

        okCommand = new Command(okLabel, Command.OK, 1);
        cancelCommand = new Command(cancelLabel, Command.CANCEL, 1);

        textBox = new TextBox(title, text, 60, TextField.ANY);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);

        // The box becomes current straight away, so no separate show call is needed.
        display.setCurrent(textBox);
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        String label = command.getLabel();
        boolean ok;

        // Commands are told apart by their labels, so okLabel and cancelLabel must stay different.
        if (label.equals(okLabel)) {
            // Stored before the callback so the owner can read text in onInputDone; Cancel leaves
            // the initial default content in place.
            text = textBox.getString().trim();
            ok = true;
        } else if (label.equals(cancelLabel)) {
            ok = false;
        } else {
            return;
        }

        owner.onInputDone(ok);
        // Runs after the owner callback, so the game canvas is shown again whatever the owner
        // does.
        Display.getDisplay(Mid.instance).setCurrent(Mid.gameCanvas);
    }
}
